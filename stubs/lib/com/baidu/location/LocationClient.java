// Stand-in for the Baidu location SDK's LocationClient, a location service that no registry serves:
// it reports the fixes that Android's LocationManager gives (the last known one first), passing the
// coordinates on as the platform gives them.
package com.baidu.location;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class LocationClient {
    private final Context context;
    private final List<BDAbstractLocationListener> listeners = new ArrayList<>();
    private LocationClientOption option = new LocationClientOption();
    private final LocationListener platformListener = this::report;

    public LocationClient(Context context) {
        this.context = context;
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        listeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        this.option = option;
    }

    @SuppressLint("MissingPermission")
    public void start() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> providers = new ArrayList<>();
        if (option.openGps || option.mode == LocationClientOption.LocationMode.Device_Sensors) {
            providers.add(LocationManager.GPS_PROVIDER);
        }
        if (option.mode != LocationClientOption.LocationMode.Device_Sensors) {
            providers.add(LocationManager.NETWORK_PROVIDER);
        }
        for (String provider : providers) {
            // With no provider enabled no listener is ever called, where Baidu's client reports a
            // failed fix with an error type.
            if (!lm.isProviderEnabled(provider)) continue;
            Location last = lm.getLastKnownLocation(provider);
            if (last != null) report(last);
            // A span of 0 keeps updates coming, where Baidu's client locates just once for a span
            // under 1000 ms.
            lm.requestLocationUpdates(provider, Math.max(option.scanSpan, 0), 0f, platformListener, Looper.getMainLooper());
        }
    }

    public void stop() {
        ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(platformListener);
    }

    private void report(Location location) {
        int type = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        BDLocation bdLocation = new BDLocation(type, location.getLatitude(), location.getLongitude(), location.getAccuracy());
        for (BDAbstractLocationListener listener : listeners) {
            listener.onReceiveLocation(bdLocation);
        }
    }
}

// Stand-in for the Baidu location SDK's BDLocation: a fix as Android's LocationManager and Geocoder give it.
package com.baidu.location;

import android.location.Address;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final float radius;
    private final Address address;

    BDLocation(int locType, double latitude, double longitude, float radius, Address address) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
        this.address = address;
    }

    public int getLocType() { return locType; }
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public String getAddrStr() { return address == null ? null : address.getAddressLine(0); }
    public String getCountry() { return address == null ? null : address.getCountryName(); }
    public String getProvince() { return address == null ? null : address.getAdminArea(); }
    public String getCity() { return address == null ? null : address.getLocality(); }
    public String getDistrict() { return address == null ? null : address.getSubLocality(); }
    public String getStreet() { return address == null ? null : address.getThoroughfare(); }
    public String getAdCode() { return address == null ? null : address.getPostalCode(); }
    public String getTown() { return address == null ? null : address.getSubAdminArea(); }
    public String getLocationDescribe() { return address == null ? null : address.getFeatureName(); }
}

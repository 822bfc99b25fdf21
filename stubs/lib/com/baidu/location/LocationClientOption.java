// Stand-in for the Baidu location SDK's LocationClientOption: the setters this app calls; the
// stand-in client uses the mode, GPS and scan settings.
package com.baidu.location;

public class LocationClientOption {
    public enum LocationMode { Hight_Accuracy, Battery_Saving, Device_Sensors }

    LocationMode mode = LocationMode.Hight_Accuracy;
    boolean openGps;
    int scanSpan;

    public void setLocationMode(LocationMode mode) { this.mode = mode; }
    public void setOpenGps(boolean openGps) { this.openGps = openGps; }
    public void setScanSpan(int scanSpan) { this.scanSpan = scanSpan; }

    // Settings of the real SDK that the platform's LocationManager has no use for.
    public void setCoorType(String coorType) { }
    public void setIsNeedAddress(boolean need) { }
    public void setNeedNewVersionRgc(boolean need) { }
    public void setIsNeedLocationDescribe(boolean need) { }
    public void setNeedDeviceDirect(boolean need) { }
    public void setLocationNotify(boolean notify) { }
    public void setIgnoreKillProcess(boolean ignore) { }
    public void setIsNeedLocationPoiList(boolean need) { }
    public void SetIgnoreCacheException(boolean ignore) { }
    public void setIsNeedAltitude(boolean need) { }
    public void setOpenAutoNotifyMode() { }
    public void setOpenAutoNotifyMode(int minTimeInterval, int minDistance, int trigger) { }
}

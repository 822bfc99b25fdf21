// Stand-in for the Baidu location SDK's BDLocation: a fix as Android's LocationManager gives it,
// without the address details that only Baidu's service knows.
package com.baidu.location;

public class BDLocation {
    public static final int TypeGpsLocation = 61;
    public static final int TypeNetWorkLocation = 161;

    private final int locType;
    private final double latitude;
    private final double longitude;
    private final float radius;

    BDLocation(int locType, double latitude, double longitude, float radius) {
        this.locType = locType;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    public int getLocType() { return locType; }
    /**
     * In the platform's WGS-84 degrees whatever setCoorType asked, where Baidu's SDK converts to
     * the requested coordinate type.
     */
    public double getLatitude() { return latitude; }
    public double getLongitude() { return longitude; }
    public float getRadius() { return radius; }
    public String getAddrStr() { return null; }
    public String getCountry() { return null; }
    public String getProvince() { return null; }
    public String getCity() { return null; }
    public String getDistrict() { return null; }
    public String getStreet() { return null; }
    public String getAdCode() { return null; }
    public String getTown() { return null; }
    public String getLocationDescribe() { return null; }
}

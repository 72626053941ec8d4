// Stand-in for AMap's search SDK (com.amap.api:search), whose reverse geocoding asks AMap's own web
// service, which can't be had here (see GeocodeSearch): a point's latitude and longitude.
package com.amap.api.services.core;

public class LatLonPoint {
    private final double mLatitude;
    private final double mLongitude;

    public LatLonPoint(double latitude, double longitude) {
        mLatitude = latitude;
        mLongitude = longitude;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }
}

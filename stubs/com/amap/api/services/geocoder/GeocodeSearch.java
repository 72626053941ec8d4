// Stand-in for AMap's search SDK (com.amap.api:search), whose reverse geocoding asks AMap's own web
// service, which can't be had here. getFromLocation answers at once with an address text made from
// the query's point: its latitude and longitude with their hemispheres, e.g. "39.90000N, 116.40000E".
package com.amap.api.services.geocoder;

import android.content.Context;

import com.amap.api.services.core.LatLonPoint;

import java.util.Locale;

public class GeocodeSearch {
    public static final String AMAP = "amap";

    public GeocodeSearch(Context context) {
    }

    /**
     * Declares no AMapException, which AMap's getFromLocation throws when its web query fails.
     */
    public RegeocodeAddress getFromLocation(RegeocodeQuery query) {
        LatLonPoint point = query.getPoint();
        return new RegeocodeAddress(String.format(Locale.US, "%.5f%s, %.5f%s",
                Math.abs(point.getLatitude()), point.getLatitude() < 0 ? "S" : "N",
                Math.abs(point.getLongitude()), point.getLongitude() < 0 ? "W" : "E"));
    }
}

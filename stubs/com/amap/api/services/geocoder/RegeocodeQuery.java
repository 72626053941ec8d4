// Stand-in for AMap's search SDK (com.amap.api:search): a reverse geocoding query for one point.
// The radius and coordinate type are taken but play no part in the stand-in's answer.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
    private final LatLonPoint mPoint;

    public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
        mPoint = point;
    }

    public LatLonPoint getPoint() {
        return mPoint;
    }
}

/*
 * Plain holder of one track point in public mutable fields. getLatLng builds a fresh AMap LatLng
 * on every call, so later changes to the fields never reach a LatLng already handed out.
 */
package dravidor.client.android.hardware.library.bean;

import com.amap.api.maps.model.LatLng;

/**
 * One point of a track: latitude and longitude in degrees and the time it was recorded.
 */
public class TrackLocationBean {

    public double latitude;
    public double longitude;
    public long time;

    public TrackLocationBean(double latitude, double longitude, long time) {
        this.latitude = latitude;
        this.longitude = longitude;
        this.time = time;
    }

    public LatLng getLatLng() {
        return new LatLng(latitude, longitude);
    }
}

/*
 * Wraps an AMap MapView found in an Activity's layout by id. The constructor forwards the saved
 * state to the view's onCreate, gets the map and hides the location dot, location button, zoom
 * controls and compass. Helpers then add markers, polylines and circles, or clear the map.
 * getMapView lets the caller drive the view's remaining lifecycle calls.
 */
package dravidor.client.android.hardware.ui.location.utils;

import android.app.Activity;
import android.os.Bundle;

import com.amap.api.maps.AMap;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;

public class AmapUtils {
    private int resId;
    private Activity activity;
    private Bundle savedInstanceState;

    private MapView mAMapView;
    private AMap mAMap;

    public AmapUtils(Activity activity, Bundle savedInstanceState, int resId) {
        this.resId = resId;
        this.activity = activity;
        this.savedInstanceState = savedInstanceState;

        init();
    }

    private void init(){
        mAMapView = (MapView) activity.findViewById(resId);
        // Saved state is handed to the map view before the map is fetched from it.
        mAMapView.onCreate(savedInstanceState);

        if (mAMap == null) {
            //使用getMap()方法获取AMap类的实例
            mAMap = mAMapView.getMap();
            // Map settings are applied only if a map was returned; addPolyLine, addCircle and
            // clear require a non-null map because they do not check.
            if (mAMap != null) {
                initMap();
            }
        }
    }

    private void initMap() {
        //隐藏定位蓝点
        mAMap.setMyLocationEnabled(false);
        //隐藏定位按钮
        mAMap.getUiSettings().setMyLocationButtonEnabled(false);
        //隐藏缩放控制按钮
        mAMap.getUiSettings().setZoomControlsEnabled(false);
        //隐藏指南针
        mAMap.getUiSettings().setCompassEnabled(false);
        mAMap.setMyLocationType(AMap.LOCATION_TYPE_LOCATE);
    }

    public AMap getMap(){
        return mAMap;
    }

    public MapView getMapView(){
        return mAMapView;
    }

    /**
     * Does nothing when no map is available.
     */
    public void addMarker(String title, double latitude, double longitude, BitmapDescriptor bitmapDescriptor) {
        if (mAMap != null) {
            MarkerOptions locationMarkerOptions = new MarkerOptions();
            locationMarkerOptions.icon(bitmapDescriptor);
            locationMarkerOptions.position(new LatLng(latitude, longitude));
            // Anchor (0.5, 0.5) centres the icon on the coordinate.
            locationMarkerOptions.anchor(0.5f, 0.5f);
            locationMarkerOptions.title(title);
            mAMap.addMarker(locationMarkerOptions);
        }
    }

    /**
     * Width, geodesic flag and colour are applied to the caller's options through the builder
     * before the line is added.
     */
    public Polyline addPolyLine(PolylineOptions polylineOptions, float width, boolean isGonedesic, int color){
        Polyline mPolyline = mAMap.addPolyline(polylineOptions.width(width)
                .geodesic(isGonedesic).color(color));
        if(mPolyline == null){
            mPolyline = null;
        }

        return mPolyline;
    }

    /**
     * The centre is taken in degrees of latitude and longitude; radius, colours and stroke width
     * go straight to CircleOptions.
     */
    public Circle addCircle(double lat, double lon, double radius, int strokeColor, int fillColor, float strokeWidth){
        Circle mCircle = null;
        mCircle = mAMap.addCircle(new CircleOptions()
                .center(new LatLng(lat, lon))
                .radius(radius)
                .strokeColor(strokeColor)
                .fillColor(fillColor)
                .strokeWidth(strokeWidth));

        if(mCircle ==null){
            mCircle = null;
        }

        return mCircle;
    }

    /**
     * Removes everything drawn on the map, including overlays not added through these helpers.
     */
    public void clear(){
        mAMap.clear();
    }
}

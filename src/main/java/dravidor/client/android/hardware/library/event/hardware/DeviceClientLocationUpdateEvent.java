/*
 * Event carrying the client's own latitude and longitude as a ClientLatLng, set once at
 * construction.
 */
package dravidor.client.android.hardware.library.event.hardware;

import dravidor.client.android.hardware.library.location.ClientLatLng;

/**
 * 客户端位置更新事件
 */
public class DeviceClientLocationUpdateEvent {
    /** 经纬度 */
    public ClientLatLng clientLatLng;

    public DeviceClientLocationUpdateEvent(ClientLatLng clientLatLng) {
        this.clientLatLng = clientLatLng;
    }
}

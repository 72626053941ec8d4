/*
 * Same shape as the info update event: it carries every pet's location list. The constructor
 * leaves clientLatLng null until a caller sets the public field directly.
 */
package dravidor.client.android.hardware.library.event.hardware;

import dravidor.client.android.hardware.library.http.bean.PetLocationListBean;
import dravidor.client.android.hardware.library.location.ClientLatLng;

/**
 * 设备位置更新事件
 */
public class DevicesLocationUpdateEvent {
    /** 全部宠物位置属性信息 */
    public PetLocationListBean petLocationListBean;
    /** 经纬度 */
    public ClientLatLng clientLatLng;

    public DevicesLocationUpdateEvent(PetLocationListBean petLocationListBean) {
        this.petLocationListBean = petLocationListBean;
    }
}

/*
 * Event for a Bluetooth disconnect, carrying the address plus flags for whether to send a
 * notification and whether it timed out.
 */
package dravidor.client.android.hardware.library.event.hardware;

/**
 * 设备蓝牙连接断开事件
 */
public class DeviceBluetoothDisConnectEvent {
    /** 蓝牙连接地址 */
    public String address;
    /** 是否发送通知 */
    public boolean isNotify;
    /** 是否超时 */
    public boolean isTimeOut;

    public DeviceBluetoothDisConnectEvent(String address, boolean isNotify, boolean isTimeOut) {
        this.address = address;
        this.isNotify = isNotify;
        this.isTimeOut = isTimeOut;
    }
}

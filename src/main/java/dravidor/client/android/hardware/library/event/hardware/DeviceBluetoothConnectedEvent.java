/*
 * Event holding the Bluetooth address of a device that just connected.
 */
package dravidor.client.android.hardware.library.event.hardware;

/**
 * 设备蓝牙连接事件
 */
public class DeviceBluetoothConnectedEvent {
    /** 蓝牙地址 */
    public String address;

    public DeviceBluetoothConnectedEvent(String address) {
        this.address = address;
    }
}

/*
 * Device descriptor that adds fixed Bluetooth UUIDs to BaseHardwareBean; only its service UUID
 * differs from BowlHardwareBean's.
 */
package dravidor.client.android.hardware.library.ble.bean;

import java.util.UUID;

public class LiuliuHardwareBean extends BaseHardwareBean {

    /**
     * This service UUID is what sets this device type apart from the bowl; the characteristic and
     * descriptor UUIDs match the bowl's.
     */
    public final static UUID SERVICE_UUID = UUID.fromString("205CA5C5-DE02-5B52-A9FF-FA69270BB9E5".toUpperCase());
    public final static UUID CHARACTERISTIC_UUID = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb".toUpperCase());
    public final static UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb".toUpperCase());

    public LiuliuHardwareBean(String name) {
        super(name);
    }

    public LiuliuHardwareBean(String name,String mac) {
        super(name,mac);
    }
}

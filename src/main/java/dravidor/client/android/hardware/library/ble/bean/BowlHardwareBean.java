/*
 * Bowl device descriptor that adds fixed Bluetooth service, characteristic and descriptor UUIDs to
 * BaseHardwareBean.
 */
package dravidor.client.android.hardware.library.ble.bean;

import java.util.UUID;

public class BowlHardwareBean extends BaseHardwareBean {

    public final static UUID SERVICE_UUID = UUID.fromString("204ca5c5-de02-4b43-a9ff-fa69270bb9e5".toUpperCase());
    public final static UUID CHARACTERISTIC_UUID = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb".toUpperCase());
    /**
     * 00002902 is the standard Bluetooth Client Characteristic Configuration descriptor, which is
     * written to turn notifications on.
     */
    public final static UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb".toUpperCase());

    public BowlHardwareBean(String name) {
        super(name);
    }

    public BowlHardwareBean(String name,String mac) {
        super(name,mac);
    }
}

/*
 * Holds the Bluetooth LE service, characteristic and notification descriptor UUIDs used for the
 * bowl, plus per-device state that callers fill in and read: a MAC address, a name fixed at
 * construction, and synced and timeout flags.
 */
package dravidor.client.android.hardware.ui.bowl.runnable;

import java.util.UUID;

public class BowlHardware {

    public final static UUID SERVICE_UUID = UUID.fromString("204ca5c5-de02-4b43-a9ff-fa69270bb9e5".toUpperCase());
    public final static UUID CHARACTERISTIC_UUID = UUID.fromString("0000FF02-0000-1000-8000-00805f9b34fb".toUpperCase());
    /**
     * 0x2902 is the standard Client Characteristic Configuration Descriptor, which is written to
     * switch notifications on for a characteristic.
     */
    public final static UUID DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb".toUpperCase());

    private String mac;
    private String name;
    private boolean isSynced;
    private boolean isTimeout;

    public BowlHardware(String name) {
        this.name = name;
    }

    public String getMac() {
        return mac;
    }

    public String getFormatMac() {
        // mac starts null, so setMac must run before this; colons are stripped, e.g. "AA:BB:CC"
        // gives "AABBCC".
        return mac.replaceAll(":", "");
    }

    public void setMac(String mac) {
        this.mac = mac;
    }

    public String getName() {
        return name;
    }

    public boolean isSynced() {
        return isSynced;
    }

    public void setSynced(boolean synced) {
        isSynced = synced;
    }

    public boolean isTimeout() {
        return isTimeout;
    }

    public void setTimeout(boolean timeout) {
        isTimeout = timeout;
    }

}

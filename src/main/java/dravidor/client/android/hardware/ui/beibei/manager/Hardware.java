/*
 * Mutable per-device state used by BluetoothWalkRunnable: the address normalised by Helper.getMac,
 * whether the device is near, when it was last seen or first checked, and whether a disconnect was
 * already posted for it. Both the loop and the scan callback write these fields without locking.
 */
package dravidor.client.android.hardware.ui.beibei.manager;

import android.text.TextUtils;

import callara.client.android.utils.Helper;

class Hardware {
    private String address;
    private boolean isNear;
    private long lastScanedTime;
    private boolean isNotifiedDisConnect;

    Hardware(String address) {
        // A null or empty address is rejected before it is normalised.
        if (TextUtils.isEmpty(address)) {
            throw new IllegalArgumentException("address is empty");
        }
        this.address = Helper.getMac(address);
    }

    public String getAddress() {
        return address;
    }

    public boolean isNear() {
        return isNear;
    }

    public void setNear(boolean near) {
        isNear = near;
    }

    public void setLastScanedTime(long lastScanedTime) {
        this.lastScanedTime = lastScanedTime;
    }

    public long getLastScanedTime() {
        return lastScanedTime;
    }

    public void setNotifiedDisConnect(boolean notifiedDisConnect) {
        this.isNotifiedDisConnect = notifiedDisConnect;
    }

    public boolean isNotifiedDisConnect() {
        return isNotifiedDisConnect;
    }
}

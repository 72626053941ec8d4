/*
 * Runs a repeating Bluetooth LE scan and reports devices whose lowercased name starts with a
 * prefix the listener supplies, then reports when they stop appearing. The scan callback stores
 * each matching name with the time it was last seen; the first sighting calls newDeviceFind. A
 * runnable posted every CHECK_TIME restarts the scan, drops names not seen for two periods and
 * calls deviceDismiss for each. startLeScan begins this cycle, stopLeScan halts the scan and
 * removes pending posts, and release also clears the manager, so a later startLeScan does nothing.
 * The status is kept in an AtomicInteger that callers can read and overwrite.
 */
package dravidor.client.android.hardware.ui.bowl.runnable;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import callara.client.android.utils.LogUtils;
import callara.client.android.utils.WeakHandler;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class DeviceScanTask {

    public static int BLE_WORK_STATUS_SCANING = 1;
    public static int BLE_WORK_STATUS_STOP = 0;
    public static int BLE_WORK_STATUS_DESTORYED = 2;
    private static final int CHECK_TIME = 3 * 1000;
    /**
     * Keyed by device name, not address, so devices sharing a name share one entry and one
     * timestamp.
     */
    private Map<String, Long> mScanDevicesMap = new HashMap<String, Long>();
    private final AtomicInteger bleWorkStatus = new AtomicInteger(0);
    private Context mContext;
    private DeviceDiscoverListener mDeviceDiscoverListener;
    private WeakHandler mHandler = new WeakHandler();
    /**
     * Each pass stops the scan, purges stale names, restarts the scan and reposts itself, so the
     * loop runs until stopLeScan removes it or release nulls the handler.
     */
    private Runnable mRunnable = new Runnable() {

        @Override
        public synchronized void run() {
            BluetoothAdapter bluetoothAdapter = mBluetoothManager.getAdapter();
            if(bluetoothAdapter != null) {
                bluetoothAdapter.stopLeScan(mLeScanCallback);
            }

            Iterator<Map.Entry<String, Long>> itr = mScanDevicesMap.entrySet().iterator();
            while (itr.hasNext()) {
                Map.Entry<String, Long> element = itr.next();
                // The threshold is 2 × 3000 = 6000 ms; a name last seen at 10000 ms and checked at
                // 16000 ms gives 6000, which is at least 6000, so it is dismissed.
                if ((System.currentTimeMillis() - element.getValue()) >= 2 * CHECK_TIME) {
                    LogUtils.e("wrh", "------设备检测超时-------》" + element.getKey());
                    //超过6秒未检测到设备即认为该设备断线
                    if (mDeviceDiscoverListener != null) {
                        mDeviceDiscoverListener.deviceDismiss(element.getKey());
                    }
                    // Removing through the iterator avoids a ConcurrentModificationException while
                    // walking the map.
                    itr.remove();
                }
            }

            if(bluetoothAdapter != null) {
                bluetoothAdapter.startLeScan(mLeScanCallback);
            }
            if (mHandler != null) {
                mHandler.postDelayed(this, CHECK_TIME);
            }

        }
    };
    protected BluetoothManager mBluetoothManager;
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            LogUtils.e("wrh ", " onLeScan, name : " + device.getName());
            // With no listener the prefix stays empty, and startsWith("") is true, so every
            // non-empty name matches.
            String startsWithName = "";
            if(mDeviceDiscoverListener != null) {
                startsWithName = mDeviceDiscoverListener.getNameStartWith();
            }
            // The name is lowercased before comparison, so a prefix containing uppercase letters
            // never matches.
            if ((device != null) && (!TextUtils.isEmpty(device.getName()) && device.getName().toLowerCase().startsWith(startsWithName))) {
                LogUtils.e("startScan ", " address : " + device.getAddress() + " name : " + device.getName());
                // Only the first sighting notifies the listener; later sightings just refresh the
                // timestamp that the runnable checks.
                if (!mScanDevicesMap.containsKey(device.getName())) {
                    LogUtils.e("startScan add device ");
                    mScanDevicesMap.put(device.getName(), System.currentTimeMillis());
                    if (mDeviceDiscoverListener != null) {
                        mDeviceDiscoverListener.newDeviceFind(device);
                    }
                } else {
                    mScanDevicesMap.put(device.getName(), System.currentTimeMillis());
                }


            }
        }
    };

    /**
     * Only looks up the BluetoothManager; scanning starts when startLeScan is called.
     */
    public DeviceScanTask(Context context, DeviceDiscoverListener deviceDiscoverListener){
        mContext = context;
        mDeviceDiscoverListener = deviceDiscoverListener;
        mBluetoothManager = ((BluetoothManager) mContext.getSystemService(Context.BLUETOOTH_SERVICE));
    }

    public void startLeScan() {
        if (mBluetoothManager != null) {
            // Skipping when already scanning keeps the runnable from being posted twice, which
            // would double the check rate.
            if (bleWorkStatus.get() != BLE_WORK_STATUS_SCANING) {

                BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();

                // If the adapter is missing or off, the status is left unchanged and nothing is
                // posted, so a later call can try again.
                if((mBluetoothAdapter != null && mBluetoothAdapter.isEnabled())) {
                    // Stopping first clears any scan already registered with this callback before
                    // a new one starts.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                    bleWorkStatus.set(BLE_WORK_STATUS_SCANING);

                    if (mHandler != null) {
                        mHandler.postDelayed(mRunnable, CHECK_TIME);
                    }
                }
            }
        }
    }

    public void stopLeScan() {
        // The status is set to stopped even when the manager is null, so startLeScan can run again
        // after this.
        bleWorkStatus.set(BLE_WORK_STATUS_STOP);
        if (mBluetoothManager != null) {
            BluetoothAdapter mBluetoothAdapter = mBluetoothManager.getAdapter();

            if (mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()) {
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
            }
            if (mHandler != null) {
                // Passing null removes every pending post on this handler, including the periodic
                // runnable.
                mHandler.removeCallbacksAndMessages(null);
            }
        }
    }

    public void release() {
        // stopLeScan must run before the fields are nulled, because it needs the manager and
        // handler to stop the scan and cancel the runnable.
        stopLeScan();
        mDeviceDiscoverListener = null;
        mBluetoothManager = null;
        mHandler = null;
        mRunnable = null;
        bleWorkStatus.set(BLE_WORK_STATUS_DESTORYED);
    }

    public int getBleWorkStatus() {
        return bleWorkStatus.get();
    }

    /**
     * Setting BLE_WORK_STATUS_SCANING here makes startLeScan return without scanning.
     */
    public void setBleWorkStatus(int workStatus) {
        bleWorkStatus.set(workStatus);
    }

    /**
     * getNameStartWith is queried again on every scan result, so the prefix can change while
     * scanning.
     */
    public interface DeviceDiscoverListener {
        void deviceDismiss(String deviceName);
        void newDeviceFind(BluetoothDevice bluetoothDevice);
        String getNameStartWith();
    }
}

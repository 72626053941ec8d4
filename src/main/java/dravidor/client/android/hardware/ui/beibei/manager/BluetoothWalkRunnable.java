/*
 * Runs a background loop that watches a set of Bluetooth LE devices and posts connect and
 * disconnect events on the common event bus as they come into or drop out of scan range.
 * HardwareManager creates it, calls start() to hand it to AsyncExecutor, and switches scanning
 * with startScanBluetooth() and stopScanBluetooth(). The addresses to watch are read from the
 * callback on each refresh pass. The loop and the LE scan callback share needConnectHardwares,
 * whose Hardware entries hold the near flag, the last-seen time and whether a disconnect was
 * already posted. A shared lock lets the scan switches wake the loop from its one-second wait, and
 * stop() ends the loop and drops context and callback.
 */
package dravidor.client.android.hardware.ui.beibei.manager;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Build;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.executor.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import dravidor.client.android.hardware.library.event.hardware.DeviceBluetoothConnectedEvent;
import dravidor.client.android.hardware.library.event.hardware.DeviceBluetoothDisConnectEvent;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class BluetoothWalkRunnable implements Runnable {
    /**
     * Static, so every instance waits and notifies on the same monitor; a notify from either scan
     * switch cuts short the one-second wait in run().
     */
    private static final byte[] lock = new byte[0];

    /**
     * Volatile because stop() clears it on the caller's thread while run() reads it on the
     * executor thread; run() exits when it sees null.
     */
    private volatile HardwareManager.HardwareManagerCallback callback;
    private final AtomicBoolean isRunning = new AtomicBoolean(false);
    private final AtomicBoolean isScanBluetooth = new AtomicBoolean(false);

    private Context context;
    /**
     * Time of the last refresh pass. It starts at 0, so the first pass runs as soon as scanning is
     * on, and later passes are spaced more than 6000 ms apart.
     */
    private long mLastUpdateBluetoothTime;
    /**
     * Keyed by the address as supplied by the callback, which the scan callback matches against
     * each scanned device's trimmed MAC; concurrent because the scan callback reads it while the
     * loop adds and removes entries.
     */
    private final Map<String, Hardware> needConnectHardwares = new ConcurrentHashMap<>();

    BluetoothWalkRunnable(Context context, HardwareManager.HardwareManagerCallback callback) {
        if (context == null || callback == null) {
            throw new IllegalArgumentException("context is null or callback is null");
        }
        // Set here rather than in start(), so a runnable stopped before its run() begins exits its
        // loop at once.
        this.isRunning.set(true);
        this.context = context;
        this.callback = callback;
    }

    boolean isScanBluetooth() {
        return isScanBluetooth.get();
    }

    void startScanBluetooth() {
        isScanBluetooth.set(true);
        synchronized (lock) {
            lock.notify();
        }
    }

    void stopScanBluetooth() {
        isScanBluetooth.set(false);
        // Each watched device gets a disconnect event with both flags false before the map is
        // emptied.
        for (Hardware hardware : needConnectHardwares.values()) {
            //连接断开
            EventBusUtil.getInstance().getCommonEventBus().post(new DeviceBluetoothDisConnectEvent(Helper.getTrimMac(hardware.getAddress()), false, false));
        }
        needConnectHardwares.clear();
        // The LE scan is stopped only when the adapter is on and LE is supported; otherwise no
        // adapter is fetched.
        if (BluetoothUtils.isBluetoothOn(context) && BluetoothUtils.isBluetoothLeSupported(context)) {
            BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
        }

        synchronized (lock) {
            lock.notify();
        }
    }

    /**
     * True for an empty map; otherwise true only when each entry is near. A key whose entry is
     * removed by the loop between keySet and get counts as not connected.
     */
    boolean isAllBluetoothConnected() {
        Set<String> hardwareSet = needConnectHardwares.keySet();
        boolean ret = true;
        for (String key : hardwareSet) {
            Hardware hardware = needConnectHardwares.get(key);
            if (hardware != null) {
                if (!hardware.isNear()) {
                    ret = false;
                    break;
                }
            } else {
                ret = false;
                break;
            }
        }
        return ret;
    }

    boolean isConnectedHardwareBluetooth(String bindDevice) {
        if (needConnectHardwares.containsKey(bindDevice)) {
            Hardware hardware = needConnectHardwares.get(bindDevice);
            if (hardware != null) {
                return hardware.isNear();
            }
        }
        return false;
    }

    void start() {
        AsyncExecutor.getInstance().execute(this);
    }

    /**
     * isRunning is cleared first so the woken loop exits; stopScanBluetooth then posts disconnects
     * and halts the scan while context is still set, and only after that are context and callback
     * dropped.
     */
    void stop() {
        isRunning.set(false);
        stopScanBluetooth();
        this.context = null;
        this.callback = null;
    }

    BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice bluetoothDevice, int rssi, byte[] scanRecord) {
            // Results that arrive after scanning is switched off are ignored, and addresses not in
            // the map are skipped.
            if (isScanBluetooth.get() && BluetoothUtils.isBluetoothOn(context) && BluetoothUtils.isBluetoothLeSupported(context)) {
                String bindDevice = Helper.getTrimMac(bluetoothDevice.getAddress());
                Hardware hardware = needConnectHardwares.get(bindDevice);
                if (hardware != null) {
                    // Every sighting refreshes the last-seen time, which run() compares against
                    // its 15000 ms limit.
                    hardware.setLastScanedTime(System.currentTimeMillis());
                    // A connected event is posted only on the change to near. The notified flag is
                    // reset so that a later loss is reported again.
                    if (!hardware.isNear()) {
                        hardware.setNotifiedDisConnect(false);
                        hardware.setNear(true);
                        LogUtils.d("demo", "++++发现未搜索到的有宠贝贝--->" + hardware.getAddress());
                        //重新恢复连接
                        EventBusUtil.getInstance().getCommonEventBus().post(new DeviceBluetoothConnectedEvent(Helper.getTrimMac(hardware.getAddress())));
                    } else {
                        LogUtils.d("demo", "====发现已搜索到的有宠贝贝--->" + hardware.getAddress());
                    }
                }
            }
        }
    };

    @Override
    public void run() {
        while (isRunning.get()) {
            // Read once into a local, so a concurrent stop() cannot make it null partway through
            // the pass.
            final HardwareManager.HardwareManagerCallback callback = this.callback;
            if (callback == null) {
                break;
            }
            // With Bluetooth off, the watched set is cleared with disconnect events; the loop
            // keeps running but stays idle until scanning is switched on again.
            if (!BluetoothUtils.isBluetoothOn(context)) {
                stopScanBluetooth();
            }
            // A pass needs scanning on, more than 6000 ms since the last pass, the adapter on with
            // LE support, and a non-empty address list. For example, after a pass at t=10000 the
            // next starts no earlier than t=16001, checked once a second.
            if (isScanBluetooth.get() && System.currentTimeMillis() - mLastUpdateBluetoothTime > 6000
                    && BluetoothUtils.isBluetoothOn(context) && BluetoothUtils.isBluetoothLeSupported(context)
                    && callback.getScanBluetoothDeviceAddrs() != null && !callback.getScanBluetoothDeviceAddrs().isEmpty()) {
                try {
                    mLastUpdateBluetoothTime = System.currentTimeMillis();

                    // Copied so that the manager refilling its list cannot change it during this
                    // pass.
                    List<String> deviceAddrs = new ArrayList<>(callback.getScanBluetoothDeviceAddrs());

                    //更新需要监听蓝牙的设备
                    List<String> allDevice = new ArrayList<>(needConnectHardwares.keySet());
                    // Addresses dropped from the manager's list leave the map with a disconnect
                    // event. New addresses get a fresh Hardware with lastScanedTime 0 and near
                    // false.
                    for (String addr : allDevice) {
                        if (!deviceAddrs.contains(addr)) {
                            Hardware removeHardware = needConnectHardwares.remove(addr);
                            //连接断开
                            EventBusUtil.getInstance().getCommonEventBus().post(new DeviceBluetoothDisConnectEvent(Helper.getTrimMac(removeHardware.getAddress()), false, false));
                        }
                    }

                    for (String deviceAddr : deviceAddrs) {

                        if (!needConnectHardwares.containsKey(deviceAddr)) {
                            Hardware hardware = new Hardware(deviceAddr);
                            needConnectHardwares.put(deviceAddr, hardware);
                        }
                    }

                    //先停止扫描，检查完各设备状态后再重新开始扫描
                    BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                    BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                    // The scan is halted while entries are checked and restarted at the end, so
                    // each pass begins a new LE scan.
                    mBluetoothAdapter.stopLeScan(mLeScanCallback);

                    Set<String> hardwareSet = needConnectHardwares.keySet();
                    for (String key : hardwareSet) {
                        Hardware hardware = needConnectHardwares.get(key);
                        // A near device not seen for over 15000 ms is marked not near and gets a
                        // disconnect event with flags true, false; the notified flag limits this
                        // to one event.
                        if (hardware.isNear()) {
                            if (System.currentTimeMillis() - hardware.getLastScanedTime() > 15000) {
                                if (!hardware.isNotifiedDisConnect()) {
                                    hardware.setNear(false);
                                    hardware.setNotifiedDisConnect(true);
                                    LogUtils.d("demo", "----有宠贝贝从可搜索范围内消失--->" + hardware.getAddress());
                                    //连接断开
                                    EventBusUtil.getInstance().getCommonEventBus().post(new DeviceBluetoothDisConnectEvent(key, true, false));
                                }
                            } else {
                                LogUtils.d("demo", "====有宠贝贝还在可搜索范围内--->" + hardware.getAddress());
                            }
                        } else {
                            // A time of 0 marks an entry not yet checked, and its timer starts
                            // now. For example, an entry added at t=0 and never seen gets one
                            // disconnect event with flags true, true at t=15001 or later, and no
                            // more until it is seen.
                            if (hardware.getLastScanedTime() == 0) {
                                LogUtils.d("demo", "====开始搜索有宠贝贝--->" + hardware.getAddress());
                                hardware.setLastScanedTime(System.currentTimeMillis());
                            } else {
                                if (System.currentTimeMillis() - hardware.getLastScanedTime() > 15000) {
                                    if (!hardware.isNotifiedDisConnect()) {
                                        LogUtils.d("demo", "----有宠贝贝搜索超时--->" + hardware.getAddress());
                                        hardware.setNotifiedDisConnect(true);
                                        //连接断开
                                        EventBusUtil.getInstance().getCommonEventBus().post(new DeviceBluetoothDisConnectEvent(key, true, true));
                                    }
                                } else {
                                    LogUtils.d("demo", "====有宠贝贝搜索未超时--->" + hardware.getAddress());
                                }
                            }
                        }
                    }

                    // Reached only when nothing earlier in the pass threw; an exception is printed
                    // and the loop goes on to its wait.
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                } catch (ClientException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // With a null or empty list, entries are dropped without disconnect events. When
                // scanning is off or the 6000 ms gap has not passed, the map is kept.
                if (callback.getScanBluetoothDeviceAddrs() == null || callback.getScanBluetoothDeviceAddrs().isEmpty()) {
                    needConnectHardwares.clear();
                }
            }
            synchronized (lock) {
                try {
                    // Waits up to one second, or less if notified. An interrupt is ignored and
                    // isRunning is checked again.
                    lock.wait(1 * 1000);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}

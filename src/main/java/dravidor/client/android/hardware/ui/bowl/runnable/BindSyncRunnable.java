/*
 * Syncs a set of bowl devices over Bluetooth LE, one device at a time. For each device that is
 * neither synced nor timed out, it reuses a cached scan result or starts a scan, then connects
 * GATT and finds the target service and characteristic. It enables notifications, writes a
 * set-time command and then a delete-record command, and counts the delete-record reply as
 * success. start() calls next() to pick a device, and the scan callback, GATT callbacks and
 * delayed CheckRunnable timeouts all lead back into next(). The shared pair
 * mCurrentBowlHardware/mCurrentCheckTimeOutKey identifies the one live timeout, while isStop and
 * isSyncing make late callbacks after a stop do nothing.
 */
package dravidor.client.android.hardware.ui.bowl.runnable;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.code.HexString;
import callara.client.android.utils.executor.AsyncQueueExecutor;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * 同步数据Runnable
 */

@TargetApi(18)
public class BindSyncRunnable {
    /**
     * Static, so one cache of scanned devices by name is shared by every instance and outlives
     * stopAndRelease; a later sync can connect to a device seen earlier without scanning again.
     */
    private static final Map<String, BluetoothDevice> mScanedDevices = new HashMap<String, BluetoothDevice>();
    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    private BluetoothGatt mBluetoothGatt;
    private TextView mLogTextView;
    /**
     * Set by stopAndRelease and cleared by start; callbacks, timeouts and listener calls all check
     * it so events arriving after a stop are dropped.
     */
    private boolean isStop;
    /**
     * True from start until completion, Bluetooth failure or stopAndRelease; a second start while
     * it is true returns immediately.
     */
    private boolean isSyncing;
    /**
     * The device whose timeout is currently armed, set only by checkTimeOut; GATT and scan
     * callbacks whose device name differs from it are ignored.
     */
    private BowlHardware mCurrentBowlHardware;
    /**
     * Holds the System.currentTimeMillis() value passed to the latest checkTimeOut; a
     * CheckRunnable fires only while its key still matches. Example: arm at 1000 for 10 s, then
     * re-arm at 3000; the first check at 11000 sees 3000 != 1000 and does nothing.
     */
    private long mCurrentCheckTimeOutKey;
    private SyncDataListener mSyncDataListener;

    /**
     * 记录需要链接的设备的map
     */
    private Map<String, BowlHardware> mNeedConnectHardwares = new HashMap<>();
    /**
     * Results without an address or name are dropped because devices are matched and cached by
     * name.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device != null
                    && !TextUtils.isEmpty(device.getAddress())
                    && !TextUtils.isEmpty(device.getName())) {
                scanDevice(device);
            }
        }
    };

    /**
     * 该回调运行在Binder线程中
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
        // Target characteristic found by service discovery, reset on each new connection and used
        // as the target of every writeGatt.
        private BluetoothGattCharacteristic mBluetoothGattCharacteristic;

        // Count passed to onSuccess; reset to 0 when the set-time reply arrives.
        private int mRecordCount;

        // Builds the outgoing hex commands and parses replies; readData compares a reply's serial
        // number with its getCurrentSeriaNum() minus one.
        private SyncDataCommand mSyncDataCommand = new SyncDataCommand();
        // Last notification payload; an identical consecutive payload is ignored by readData.
        private byte[] mLastCharacteristicData = null;

        // Only a successful connect moves the protocol on; a failed connect or a disconnect is
        // just logged, and the pending 10 s timeout from scanDevice later marks the device timed
        // out.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            appendLog("onConnectionStateChange--->  " + " status=" + status + "    newState=" + newState);
            final String name = gatt.getDevice().getName();
            // A device without a name cannot be looked up in mNeedConnectHardwares, so the
            // callback is dropped.
            if (name == null) {
                return;
            }
            final BowlHardware hardware = mNeedConnectHardwares.get(name);
            if (hardware == null
                    || hardware.isTimeout()
                    || isStop
                    || mCurrentBowlHardware == null
                    || !name.equals(mCurrentBowlHardware.getName())) {
                // 无效回调
                return;
            }
            if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothGatt.STATE_CONNECTED) {
                appendLog("连接成功,开始扫描服务--->" + name);
                mBluetoothGattCharacteristic = null;
                // Re-arming with a new key supersedes the connect timeout; service discovery and
                // notification setup must finish within these 10 s.
                checkTimeOut(hardware, System.currentTimeMillis(), 10 * 1000);
                // 连接成功 开始扫描服务
                gatt.discoverServices();
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            appendLog("onServicesDiscovered--->" + "    status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                final String name = gatt.getDevice().getName();
                if (name == null
                        || mCurrentBowlHardware == null
                        || !name.equals(mCurrentBowlHardware.getName())) {
                    // 无效回调
                    return;
                }
                final BowlHardware hardware = mNeedConnectHardwares.get(name);
                if (hardware == null
                        || hardware.isTimeout()
                        || isStop) {
                    // 无效回调
                    return;
                }
                List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
                if (bluetoothGattServices != null) {
                    for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
                        // UUIDs are compared as upper-cased strings, so letter case in either
                        // string form does not matter.
                        if (bluetoothGattService.getUuid().toString().toUpperCase().equals(BowlHardware.SERVICE_UUID.toString().toUpperCase())) {
                            appendLog("找到指定服务--->");
                            List<BluetoothGattCharacteristic> bluetoothGattCharacteristics = bluetoothGattService.getCharacteristics();
                            for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattCharacteristics) {
                                if (bluetoothGattCharacteristic.getUuid().toString().toUpperCase().equals(BowlHardware.CHARACTERISTIC_UUID.toString().toUpperCase())) {
                                    appendLog("找到指定特征--->");
                                    mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                    break;
                                } else {
                                    // 不是想要的特征
                                    appendLog("发现特征--->" + bluetoothGattCharacteristic.getUuid().toString());
                                }
                            }
                            // 已找到指定服务,不再继续查找
                            break;
                        } else {
                            // 不是想要的服务
                            appendLog("发现服务--->" + bluetoothGattService.getUuid().toString());
                        }
                    }
                }
                // If the characteristic was not found, nothing is written, and the 10 s timeout
                // armed on connect ends this device as a failure.
                if (mBluetoothGattCharacteristic != null) {
                    // 设置监听
                    mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristic, true);
                    BluetoothGattDescriptor mBluetoothGattDescriptor = mBluetoothGattCharacteristic.getDescriptor(BowlHardware.DESCRIPTOR_UUID);
                    if (mBluetoothGattDescriptor != null) {
                        mBluetoothGattDescriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        mBluetoothGatt.writeDescriptor(mBluetoothGattDescriptor);
                    }
                    // The first command is posted 500 ms after the descriptor write was issued;
                    // the checks inside repeat because the device may have timed out or been
                    // stopped by then.
                    MainThreadExecutor.getInstance().executeDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (hardware.isTimeout() || isStop) {
                                // 无效回调
                                return;
                            }
                            // Arms a 1500 ms timeout with an action instead of a failure: if no
                            // set-time reply comes, it arms a plain 1500 ms timeout and sends
                            // delete-record anyway. A set-time reply arms a new key in readData,
                            // so this fallback then never runs.
                            checkTimeOut(hardware, System.currentTimeMillis(), new Runnable() {
                                @Override
                                public void run() {
                                    checkTimeOut(hardware, System.currentTimeMillis(), 1500);
                                    String command = mSyncDataCommand.getDeleteRecordCommand();
                                    appendLog("发送删除记录命令--->" + command);
                                    writeGatt(mBluetoothGattCharacteristic, command);
                                }
                            }, 1500);
                            // The command is written after the fallback is armed; if it went
                            // first, a fast reply's checkTimeOut in readData could be overwritten
                            // by this later arm.
                            String command = mSyncDataCommand.getSetTimeCommand();
                            appendLog("发送设置时间的命令--->" + command + ",时间为-->" + mSyncDataCommand.getTimeByFormat("yyyy-MM-dd HH:mm:ss"));
                            writeGatt(mBluetoothGattCharacteristic, command);
                        }
                    }, 500);
                }
            }
        }

        // Notification path: the same name, timeout and stop checks as the other callbacks, then
        // the raw bytes go to readData.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            final String name = gatt.getDevice().getName();
            if (name == null
                    || mCurrentBowlHardware == null
                    || !name.equals(mCurrentBowlHardware.getName())) {
                // 无效回调
                return;
            }
            final BowlHardware hardware = mNeedConnectHardwares.get(name);
            if (hardware == null
                    || hardware.isTimeout()
                    || isStop) {
                // 无效回调
                return;
            }
            byte[] data = characteristic.getValue();
            appendLog("onCharacteristicChanged--->" + HexString.bufferToHex(data));
            readData(hardware, data);
        }


        // Only logs; reads play no part in the sync steps.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            appendLog("onCharacteristicRead--->" + status + "   " + "Properties" + characteristic.getProperties() + "   " + "Permissions" + characteristic.getPermissions());
        }

        // Only logs; a finished write does not advance the protocol, only a notified reply does.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            appendLog("onCharacteristicWrite--->" + status + "   " + "Properties" + characteristic.getProperties() + "   " + "Permissions" + characteristic.getPermissions());
        }

        // Drives the two protocol steps from each reply: set-time reply leads to delete-record,
        // delete-record reply marks the device synced and moves on.
        private void readData(BowlHardware hardware, byte[] data) {
            // Arrays.equals compares contents, so a repeated payload with the same bytes is
            // dropped even if it is a new array.
            if (mLastCharacteristicData != null && Arrays.equals(mLastCharacteristicData, data)) {
                return;
            }
            mLastCharacteristicData = data;
            String result = mSyncDataCommand.parserResult(mLastCharacteristicData);
            // A null parse result means the payload was not a recognised reply; it is ignored and
            // the pending timeout decides.
            if (result != null) {
                appendLog("收到数据答复--->" + result);
                // 主消息
                int mainMsg;
                // 子消息
                int subMsg;
                // 协议版本号
                String version;
                int serialNum;
                serialNum = mSyncDataCommand.getSerialNum(result);
                // Example: if getCurrentSeriaNum() returns 5, only replies carrying serial 4 pass;
                // any other value is logged and the reply is dropped.
                if (mSyncDataCommand.getCurrentSeriaNum() - 1 == serialNum) {
                    appendLog("serialNum校验成功--->" + result);
                } else {
                    appendLog("serialNum校验失败--->   " + (mSyncDataCommand.getCurrentSeriaNum() - 1) + " --- " + serialNum);
                    return;
                }
                version = mSyncDataCommand.getVersion(result);
                // Replies whose protocol version differs from getCurrentVersion() are dropped as
                // well.
                if (mSyncDataCommand.getCurrentVersion().equals(version)) {
                    appendLog("version校验成功--->" + result);
                } else {
                    appendLog("version校验失败--->   " + mSyncDataCommand.getCurrentVersion() + " --- " + version);
                    return;
                }
                mainMsg = mSyncDataCommand.getMainMsg(result);
                appendLog("mainMsg--->" + mainMsg);
                subMsg = mSyncDataCommand.getSubMsg(result);
                appendLog("subMsg--->" + subMsg);
                // Only main message 2 is acted on, with sub message 1 as the set-time reply and 4
                // as the delete-record reply; other values are logged and then ignored.
                if (mainMsg == 2) {
                    mSyncDataCommand.getData(result);
                    if (subMsg == 1) {
                        appendLog("收到设置时间答复--->");
                        mRecordCount = 0;
                        // 不超过1500毫秒 进入下一设备
                        checkTimeOut(hardware, System.currentTimeMillis(), 1500);
                        String command = mSyncDataCommand.getDeleteRecordCommand();
                        appendLog("发送删除记录命令--->" + command);
                        writeGatt(mBluetoothGattCharacteristic, command);
                    } else if (subMsg == 4) {
                        appendLog("收到删除命令答复--->");
                        // Synced devices are skipped by next(); next() also clears
                        // mCurrentBowlHardware, so the pending 1500 ms timeout for this device no
                        // longer matches.
                        hardware.setSynced(true);
                        // 该设备同步完成
                        callOnSuccess(hardware, mRecordCount, mSyncDataListener);
                        // 进入下一设备
                        next();
                    }
                }
            }
        }
    };

    /**
     * Timeout and synced flags are reset on each given device, keyed by name, so a later device
     * with the same name replaces an earlier one. A null or empty list leaves the map empty, and
     * start then completes at once with count 0 when Bluetooth is on.
     */
    public BindSyncRunnable(Context context, BluetoothAdapter bluetoothAdapter, List<BowlHardware> bowlHardwares) {
        this.mContext = context;
        this.mBluetoothAdapter = bluetoothAdapter;
        if (bowlHardwares != null && !bowlHardwares.isEmpty()) {
            for (BowlHardware bowlHardware : bowlHardwares) {
                // 超时标记清空
                bowlHardware.setTimeout(false);
                // 同步状态清空
                bowlHardware.setSynced(false);
                mNeedConnectHardwares.put(bowlHardware.getName(), bowlHardware);
            }
        }
    }

    /**
     * Single-device form with the same flag reset; a null device leaves the map empty.
     */
    public BindSyncRunnable(Context context, BluetoothAdapter bluetoothAdapter, BowlHardware bowlHardware) {
        this.mContext = context;
        this.mBluetoothAdapter = bluetoothAdapter;
        if (bowlHardware != null) {
            // 超时标记清空
            bowlHardware.setTimeout(false);
            // 同步状态清空
            bowlHardware.setSynced(false);
            mNeedConnectHardwares.put(bowlHardware.getName(), bowlHardware);
        }
    }


    /**
     * 开始同步数据
     */
    public void start() {
        // Starting resets the stop flag and the timeout pair so leftover CheckRunnables from an
        // earlier run no longer match.
        if (isSyncing) {
            // 正在同步  直接返回
            return;
        } else {
            // 标记为正在同步
            isSyncing = true;
            // 清除标记
            isStop = false;
            mCurrentBowlHardware = null;
            mCurrentCheckTimeOutKey = 0;
        }
        // onStartAll is posted before next() picks the first device.
        callOnStartAll(mSyncDataListener);
        next();
    }

    /**
     * Only acts while syncing. It clears the listener and empties the device map, so calling start
     * again on the same instance finds no devices and completes immediately.
     */
    public void stopAndRelease() {
        if (isSyncing) {
            isSyncing = false;
            isStop = true;
            mCurrentBowlHardware = null;
            mCurrentCheckTimeOutKey = 0;
            mSyncDataListener = null;
            // 停止BLE扫描
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            closeGatt();
            mNeedConnectHardwares.clear();
        }
    }

    public boolean isSyncing() {
        // Reports false once stopped, even if isSyncing was not yet cleared.
        return isSyncing && !isStop;
    }

    public void setSyncDataListener(SyncDataListener syncDataListener) {
        mSyncDataListener = syncDataListener;
    }

    public void setLogTextView(TextView logTextView) {
        mLogTextView = logTextView;
    }

    /**
     * Each step first stops any scan and closes the previous GATT so only one connection is open,
     * then picks a device or finishes.
     */
    private void next() {
        if (isStop) {
            return;
        }
        // 检查蓝牙可用性
        if (BluetoothUtils.isBluetoothOn(mContext) && BluetoothUtils.isBluetoothLeSupported(mContext)) {
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            closeGatt();
            mCurrentBowlHardware = null;
            mCurrentCheckTimeOutKey = 0;
        } else {
            appendLog("蓝牙不可用或不支持BLE--->");
            callOnBluetoothException(new ClientException(PetStringUtil.getString(R.string.pet_text_2128)), mSyncDataListener);
            // 蓝牙不可用直接释放
            stopAndRelease();
            return;
        }
        // 寻找下一个没有超时的未同步的小碗
        BowlHardware bowlHardware = null;
        // Takes the first qualifying device in HashMap iteration order, which is unspecified, so
        // devices are not synced in the order they were given.
        Set<String> keySet = mNeedConnectHardwares.keySet();
        for (String key : keySet) {
            BowlHardware bowlHardwareTemp = mNeedConnectHardwares.get(key);
            if (bowlHardwareTemp != null && !bowlHardwareTemp.isTimeout() && !bowlHardwareTemp.isSynced()) {
                bowlHardware = bowlHardwareTemp;
                appendLog("有未同步的设备--->" + bowlHardware.getName());
                break;
            }
        }
        if (bowlHardware != null) {
            // 有未同步的设备,继续同步
            appendLog("开始扫描未同步的设备--->" + bowlHardware.getName());
            callOnStart(bowlHardware, mSyncDataListener);
            // The 10 s timeout is armed before scanDevice because it sets mCurrentBowlHardware,
            // which next() just cleared and scanDevice needs to match before it connects.
            if (mScanedDevices.containsKey(bowlHardware.getName())) {
                // 已经扫描过该设备
                BluetoothDevice device = mScanedDevices.get(bowlHardware.getName());
                checkTimeOut(bowlHardware, System.currentTimeMillis(), 10 * 1000);
                scanDevice(device);
            } else {
                // Same reason here: scan results only lead to a connection once
                // mCurrentBowlHardware names this device; the 10 s covers finding it.
                checkTimeOut(bowlHardware, System.currentTimeMillis(), 10 * 1000);
                // 开始扫描
                mBluetoothAdapter.startLeScan(mLeScanCallback);
            }
        } else {
            // 没有未同步的设备
            appendLog("没有未同步的设备,同步结束--->");
            // The count is every device in the map, including those that ended by timeout.
            callOnCompleteAll(mNeedConnectHardwares.size(), mSyncDataListener);
            // 所有同步结束、释放资源
            stopAndRelease();
        }
    }

    /**
     * Disconnect and close sit in separate try blocks so close still runs if disconnect throws;
     * exceptions are swallowed.
     */
    private void closeGatt() {
        if (mBluetoothGatt != null) {
            try {
                mBluetoothGatt.disconnect();
            } catch (Exception e) {
            }
            try {
                mBluetoothGatt.close();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Posted to AsyncQueueExecutor with a 10 ms delay. The hex command is turned into bytes, and
     * nothing is written when the GATT or characteristic is null. A write that returns false is
     * only logged, leaving recovery to the pending timeout.
     */
    private void writeGatt(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final String command) {
        AsyncQueueExecutor.getInstance().executeDelayed(new Runnable() {
            @Override
            public void run() {
                if (mBluetoothGatt != null && bluetoothGattCharacteristic != null) {
                    // 重新设置通知
                    mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
                    bluetoothGattCharacteristic.setValue(HexString.hexToBuffer(command));
                    // 写入方式为WRITE_TYPE_DEFAULT
                    bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                    if (mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic)) {
                        appendLog("数据写入成功");
                    } else {
                        appendLog("数据写入失败");
                    }

                }
            }
        }, 10);

    }

    /**
     * Always logs through LogUtils; the TextView is appended on the main thread and checked again
     * there because setLogTextView may have cleared it meanwhile.
     */
    private void appendLog(final String log) {
        LogUtils.d("SyncDataRunnable", log);
        if (mLogTextView != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    if (mLogTextView != null) {
                        mLogTextView.append(log);
                        mLogTextView.append("\n\n");
                    }
                }
            });
        }
    }

    /**
     * Listener events are skipped once stopped and are posted through MainThreadExecutor; the
     * listener is passed in so the posted task keeps the instance current at call time.
     */
    private void callOnStartAll(final SyncDataListener syncDataListener) {
        if (!isStop && syncDataListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    syncDataListener.onStartAll();
                }
            });
        }
    }

    /**
     * Posted when next() picks a device, before scanning or connecting.
     */
    private void callOnStart(final BowlHardware bowlHardware, final SyncDataListener syncDataListener) {
        if (!isStop && syncDataListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    syncDataListener.onStart(bowlHardware);
                }
            });
        }
    }

    /**
     * Posted after the delete-record reply.
     */
    private void callOnSuccess(final BowlHardware bowlHardware, final int recordCount, final SyncDataListener syncDataListener) {
        if (!isStop && syncDataListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    syncDataListener.onSuccess(bowlHardware, recordCount);
                }
            });
        }
    }

    /**
     * Posted when a plain timeout fires, always with isTimeout true.
     */
    private void callOnFail(final BowlHardware bowlHardware, final boolean isTimeout, final SyncDataListener syncDataListener) {
        if (!isStop && syncDataListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    syncDataListener.onFail(bowlHardware, isTimeout);
                }
            });
        }
    }

    /**
     * Resets the flags before notifying so isSyncing() is already false and start can run again;
     * next() had already stopped the scan and closed GATT.
     */
    private void callOnCompleteAll(final int hardwareCount, final SyncDataListener syncDataListener) {
        if (!isStop) {
            // 已经完全结束、复位标志
            isSyncing = false;
            mCurrentBowlHardware = null;
            mCurrentCheckTimeOutKey = 0;

            if (syncDataListener != null) {
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        syncDataListener.onCompleteAll(hardwareCount);
                    }
                });
            }
        }
    }

    /**
     * Same reset as completion, then posts onBluetoothException.
     */
    private void callOnBluetoothException(final ClientException e, final SyncDataListener syncDataListener) {
        if (!isStop) {
            // 已经完全结束、复位标志
            isSyncing = false;
            mCurrentBowlHardware = null;
            mCurrentCheckTimeOutKey = 0;
            if (syncDataListener != null) {
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        syncDataListener.onBluetoothException(e);
                    }
                });
            }
        }
    }


    /**
     * 设置某一个小碗n毫秒后超时(至少1000毫秒)
     *
     * @param runnable 超时后执行的Runnable，不为空时只执行该Runnable，不标记设备超时也不进入下一个设备
     */
    private void checkTimeOut(BowlHardware hardware, long key, Runnable runnable, int time) {
        // Overwriting the shared pair is what invalidates every earlier pending CheckRunnable.
        // Example: time 500 still waits 1000 ms because of Math.max.
        mCurrentBowlHardware = hardware;
        mCurrentCheckTimeOutKey = key;
        // 超时机制
        MainThreadExecutor.getInstance().executeDelayed(new CheckRunnable(hardware, key, runnable), Math.max(time, 1000));
    }

    /**
     * 设置某一个小碗n毫秒后超时(至少1000毫秒),超时后直接进入下一个设备
     * 该方法与checkTimeOut(BowlHardware hardware, long key, Runnable runnable, int time)所不同之处在于不需要手动调用next()方法了
     */
    private void checkTimeOut(BowlHardware hardware, long key, int time) {
        // Same replacement of the live timeout, but expiry marks the device timed out and synced,
        // reports failure and calls next().
        mCurrentBowlHardware = hardware;
        mCurrentCheckTimeOutKey = key;
        // 超时机制
        MainThreadExecutor.getInstance().executeDelayed(new CheckRunnable(hardware, key, null), Math.max(time, 1000));
    }

    private void scanDevice(BluetoothDevice device) {
        // Reached from the scan callback for every result and from next() for a cached device. It
        // caches by name and connects only when the name matches the current device.
        final String name = device.getName();
        // 缓存扫描到的设备
        if (!TextUtils.isEmpty(name)) {
            // The first device seen under a name is kept; later results with the same name do not
            // replace it.
            if (!mScanedDevices.containsKey(name)) {
                appendLog("扫描到设备 name--->" + name);
                mScanedDevices.put(name, device);
            }
            if (mCurrentBowlHardware != null
                    && name.equals(mCurrentBowlHardware.getName())) {
                final BowlHardware hardware = mNeedConnectHardwares.get(name);
                if (hardware == null
                        || hardware.isTimeout()
                        || isStop) {
                    // 无效回调
                    return;
                }
                appendLog("扫描到小碗设备,开始连接--->" + name + " mac: " + device.getAddress());
                // The MAC is copied from the device about to be connected.
                hardware.setMac(device.getAddress());
                // 停止扫描
                mBluetoothAdapter.stopLeScan(mLeScanCallback);
                // A fresh 10 s key covers the connect; onConnectionStateChange re-arms it once
                // connected.
                checkTimeOut(hardware, System.currentTimeMillis(), 10 * 1000);
                // autoConnect is false; the returned GATT is stored because onServicesDiscovered,
                // writeGatt and closeGatt all use mBluetoothGatt.
                mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallback);
            }
        }
    }

    /**
     * Delayed timeout check created by checkTimeOut; it holds the device and key current when it
     * was armed.
     */
    private class CheckRunnable implements Runnable {

        private BowlHardware hardware;
        private long key;
        private Runnable runnable;

        public CheckRunnable(BowlHardware hardware, long key, Runnable runnable) {
            this.hardware = hardware;
            this.key = key;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // Fires only if not stopped and both the device name and the key still match; any
            // later checkTimeOut or next() makes it a no-op.
            if (!isStop && mCurrentBowlHardware != null && mCurrentBowlHardware.getName().equals(hardware.getName()) && key == mCurrentCheckTimeOutKey) {
                // 超时处理
                appendLog("设备--->" + hardware.getName() + "   发生超时--->" + key);
                // Cleared before the action runs so a later run of the same check cannot fire
                // again, while the action's own checkTimeOut can arm a fresh key.
                mCurrentBowlHardware = null;
                mCurrentCheckTimeOutKey = 0;
                // 超时后
                if (runnable != null) {
                    runnable.run();
                } else {
                    // Marked synced as well as timed out, so next() will not pick this device
                    // again in this run.
                    hardware.setTimeout(true);
                    hardware.setSynced(true);
                    callOnFail(hardware, true, mSyncDataListener);
                    next();
                }
            }
        }
    }

    /**
     * Receives sync progress; every method is posted through MainThreadExecutor, and none are
     * called after stopAndRelease.
     */
    public interface SyncDataListener {

        public void onStartAll();

        public void onStart(BowlHardware hardware);

        /**
         * mRecordCount is the count held by the GATT callback when the delete-record reply
         * arrives.
         */
        public void onSuccess(BowlHardware hardware, int mRecordCount);

        /**
         * 单个hardware失败回调
         */
        public void onFail(BowlHardware hardware, boolean isTimeOut);

        /**
         * 所有硬件同步完成
         *
         * @param totalCount 同步的总硬件个数
         */
        public void onCompleteAll(int totalCount);

        /**
         * Called when next() finds Bluetooth off or BLE unsupported; the sync then ends without
         * onCompleteAll.
         */
        public void onBluetoothException(ClientException exception);

    }

}

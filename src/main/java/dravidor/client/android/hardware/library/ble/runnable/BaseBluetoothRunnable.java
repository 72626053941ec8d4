/*
 * Syncs a set of hardware beans with BLE devices one at a time, matching each bean to a device by
 * its advertised name. start() resets state and calls next(), which picks a bean that is neither
 * synced nor timed out. It then connects to a cached device or starts an LE scan that leads to
 * connectDevice. The GATT callback discovers services, finds the subclass's service and
 * characteristic, enables notifications, and hands control to onStartCommand; replies whose serial
 * number matches reach onParseCommand. Subclasses send with writeGatt and call succeed() to
 * advance, while a timer tied to mCurrentBaseHardwareBean and mCurrentCheckTimeOutKey ends the
 * sync if a stage stalls.
 */
package dravidor.client.android.hardware.library.ble.runnable;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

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
import java.util.UUID;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.ble.bean.BaseHardwareBean;
import dravidor.client.android.hardware.library.ble.command.CommandParser;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * API level 18 is where BluetoothGatt and BluetoothAdapter LE scanning were added to Android, and
 * every stage here relies on them.
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BaseBluetoothRunnable {

    private static final String TAG = "BaseBluetoothRunnable";

    private Context mContext;
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * isSyncing is true from start() until stopAndRelease(); isStop makes callbacks and timers
     * that arrive after a stop do nothing. Both are false before the first start(), so isSyncing()
     * reports false.
     */
    private boolean isSyncing;
    private boolean isStop;
    private BluetoothGatt mBluetoothGatt;

    /**
     * Keyed by getName(), which must equal the device's advertised name. Two beans with the same
     * name collapse into one entry, the later replacing the earlier.
     */
    private Map<String, BaseHardwareBean> mNeedConnectHardwares = new HashMap<String, BaseHardwareBean>();

    /**
     * Static, so every instance shares it: once a device name has been seen, later runs connect to
     * it directly without scanning.
     */
    private static final Map<String, BluetoothDevice> mScanedDevices = new HashMap<String, BluetoothDevice>();

    /**
     * Every bean's synced and timeout flags are cleared so all of them are candidates in next(). A
     * null or empty list leaves the map empty, so start() reports onCompleteAll(0) and stops at
     * once.
     */
    public BaseBluetoothRunnable(Context context, BluetoothAdapter bluetoothAdapter, List<BaseHardwareBean> baseHardwareBeenList) {
        mContext = context;
        mBluetoothAdapter = bluetoothAdapter;
        if (baseHardwareBeenList != null && !baseHardwareBeenList.isEmpty()) {
            for (BaseHardwareBean baseHardwareBean : baseHardwareBeenList) {
                baseHardwareBean.setSynced(false);
                baseHardwareBean.setTimeout(false);
                mNeedConnectHardwares.put(baseHardwareBean.getName(), baseHardwareBean);
            }
        }
    }

    /**
     * Single-bean form with the same reset; a null bean also gives an empty map.
     */
    public BaseBluetoothRunnable(Context context, BluetoothAdapter bluetoothAdapter, BaseHardwareBean baseHardwareBean) {
        mContext = context;
        mBluetoothAdapter = bluetoothAdapter;
        if (baseHardwareBean != null) {
            baseHardwareBean.setSynced(false);
            baseHardwareBean.setTimeout(false);
            mNeedConnectHardwares.put(baseHardwareBean.getName(), baseHardwareBean);
        }
    }

    /**
     * Calling start() while a sync is running does nothing. Clearing the current bean and key
     * makes any timer still pending from an earlier run fail its match in CheckRunnable.
     */
    public void start() {
        if (!isSyncing) {
            isSyncing = true;
            isStop = false;
            mCurrentBaseHardwareBean = null;
            mCurrentCheckTimeOutKey = 0;

            onStartAll();
            next();
        }
    }

    /**
     * Called at start and after every success. Each call tears down the previous scan and GATT
     * connection before choosing the next bean, so only one device is handled at a time.
     */
    protected void next() {
        if (!isStop) {
            if (!BluetoothUtils.isBluetoothOn(mContext)
                    || !BluetoothUtils.isBluetoothLeSupported(mContext)) {
                appendLog("蓝牙不可用或不支持BLE--->");
                onBluetoothException(new ClientException(PetStringUtil
                        .getString(R.string.pet_text_2128)));
                stopAndRelease();
                return;
            }

            // 停止扫描
            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            // 停止连接,关闭gatt
            closeGatt();
            // Clearing the current bean here stops the previous bean's pending timer from firing
            // against the next bean.
            mCurrentBaseHardwareBean = null;
            mCurrentCheckTimeOutKey = 0;

            // 遍历未同步的设备
            BaseHardwareBean baseHardwareBean = null;
            // HashMap iteration order is unspecified, so devices are not synced in the order the
            // beans were given.
            Set<String> keySet = mNeedConnectHardwares.keySet();
            for (String key : keySet) {
                BaseHardwareBean bean = mNeedConnectHardwares.get(key);
                if (bean != null && !bean.isSynced() && !bean.isTimeout()) {
                    baseHardwareBean = bean;
                    appendLog("有未同步的设备--->" + bean.getName());
                    break;
                }
            }

            // The count passed is the number of beans in the map, synced or not.
            if (baseHardwareBean == null) {
                appendLog("没有未同步的设备,同步结束--->");
                onCompleteAll(mNeedConnectHardwares.size());
                stopAndRelease();
            } else {
                // 连接到小碗设备
                appendLog("开始扫描未同步的设备--->" + baseHardwareBean.getName());
                onStart(baseHardwareBean);
                if (mScanedDevices.containsKey(baseHardwareBean.getName())) {
                    BluetoothDevice device = mScanedDevices.get(baseHardwareBean.getName());
                    // The 1000 ms timer is short-lived: connectDevice below replaces it at once
                    // with a 10 s timer under a newer key.
                    checkTimeOut(baseHardwareBean, System.currentTimeMillis(), 1000);
                    connectDevice(device);
                } else {
                    // The device has 10 seconds to show up in a scan; otherwise the timer fails
                    // this bean and ends the whole sync.
                    checkTimeOut(baseHardwareBean, System.currentTimeMillis(), 10000);
                    mBluetoothAdapter.startLeScan(mLeScanCallback);
                }
            }
        }
    }

    public boolean isSyncing() {
        return isSyncing && !isStop;
    }

    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Devices without a name or address are ignored, because the name is the key into both
            // maps.
            if (device != null && !TextUtils.isEmpty(device.getAddress())
                    && !TextUtils.isEmpty(device.getName())) {
                connectDevice(device);
            }
        }
    };

    /**
     * Every named device reaching this point is cached, even one not being synced now; only the
     * current bean's device goes on to connect.
     */
    private void connectDevice(BluetoothDevice device) {
        String name = device.getName();
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(device.getAddress())) {
            mScanedDevices.put(name, device);

            if (mCurrentBaseHardwareBean == null
                    || !name.equals(mCurrentBaseHardwareBean.getName())) {
                return;
            }

            BaseHardwareBean hardware = mNeedConnectHardwares.get(name);
            if (hardware != null && !hardware.isTimeout()
                    && !isStop) {
                hardware.setMac(device.getAddress());

                // 停止扫描
                mBluetoothAdapter.stopLeScan(mLeScanCallback);

                appendLog("扫描到小碗设备,开始连接--->" + name);
                // The key must differ from the one just set in next(), or the earlier 1000 ms
                // timer would still match. Example: next() sets key 5000 at time 5000 and this
                // runs in the same millisecond, giving max(5000, 5001) = 5001, so the short timer
                // no longer matches.
                checkTimeOut(hardware,
                        Math.max(System.currentTimeMillis(), mCurrentCheckTimeOutKey + 1), 10000);
                // autoConnect false asks for a direct connection attempt; results arrive in
                // mBluetoothGattCallback.
                mBluetoothGatt = device.connectGatt(mContext, false, mBluetoothGattCallback);
            }
        }
    }

    /**
     * One callback object serves every connection this instance makes, so its fields carry over
     * from one device to the next unless reset.
     */
    private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {

        // Set during service discovery; readData, onDescriptorWrite and onParseCommand all use it.
        private BluetoothGattCharacteristic mBluetoothGattCharacteristic;

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            super.onConnectionStateChange(gatt, status, newState);
            appendLog("onConnectionStateChange--->   status=" + status + "    newState="
                    + newState);
            String name = gatt.getDevice().getName();
            if (!TextUtils.isEmpty(name)) {
                BaseHardwareBean hardware = mNeedConnectHardwares.get(name);
                if (hardware != null && !hardware.isTimeout()
                        && !isStop) {
                    if (mCurrentBaseHardwareBean != null
                            && name.equals(mCurrentBaseHardwareBean.getName())) {
                        // Only a successful connect moves forward. Disconnects and error statuses
                        // are only logged, so the running timer is what ends such an attempt.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            if (newState == BluetoothProfile.STATE_CONNECTED) {
                                appendLog("连接成功,开始扫描服务--->" + name);
                                mBluetoothGattCharacteristic = null;
                                // This 10 s timer covers discovery, the descriptor write and the
                                // subclass's whole exchange. The subclass must call succeed() or
                                // set a new timer before it expires.
                                checkTimeOut(hardware, System.currentTimeMillis(), 10000);
                                gatt.discoverServices();
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            super.onServicesDiscovered(gatt, status);
            appendLog("onServicesDiscovered--->    status=" + status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                String name = gatt.getDevice().getName();
                if (name == null || mCurrentBaseHardwareBean == null
                        || !name.equals(mCurrentBaseHardwareBean.getName())) {
                    return;
                }

                BaseHardwareBean hardware = mNeedConnectHardwares.get(name);
                if (hardware != null && !hardware.isTimeout()
                        && !isStop) {

                    List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
                    if (bluetoothGattServices != null) {
                        for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
                            // UUIDs are compared through their upper-cased string forms, so letter
                            // case in either UUID does not matter.
                            if (bluetoothGattService.getUuid().toString().toUpperCase()
                                    .equals(getServiceUUID().toString().toUpperCase())) {
                                appendLog("找到指定服务--->");
                                for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService
                                        .getCharacteristics()) {
                                    if (bluetoothGattCharacteristic.getUuid().toString()
                                            .toUpperCase()
                                            .equals(getCharacteristicUUID().toString().toUpperCase())) {
                                        appendLog("找到指定特征--->");
                                        mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
                                        break;
                                    }
                                    appendLog("发现特征--->"
                                            + bluetoothGattCharacteristic.getUuid().toString());
                                }
                                // The search stops at the first matching service. If it lacks the
                                // characteristic, the field stays null, no descriptor is written,
                                // and only the timer ends the attempt.
                                break;
                            }
                            appendLog("发现服务--->" + bluetoothGattService.getUuid().toString());
                        }
                    }

                    if (mBluetoothGattCharacteristic != null) {
                        // Enabling notifications takes two steps: turning them on locally and
                        // writing ENABLE_NOTIFICATION_VALUE to the descriptor. Without the write,
                        // onDescriptorWrite never fires and onStartCommand is never reached.
                        mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristic,
                                true);
                        BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristic
                                .getDescriptor(getDescriptorUUID());
                        if (descriptor != null) {
                            byte[] val = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
                            descriptor.setValue(val);
                            mBluetoothGatt.writeDescriptor(descriptor);
                        }
                    }
                }
            }
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);
            appendLog("onCharacteristicRead--->" + status + "   Properties"
                    + characteristic.getProperties() + "   Permissions"
                    + characteristic.getPermissions());
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicWrite(gatt, characteristic, status);
            appendLog("onCharacteristicWrite--->" + status + "   Properties"
                    + characteristic.getProperties() + "   Permissions"
                    + characteristic.getPermissions());
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt,
                BluetoothGattCharacteristic characteristic) {
            super.onCharacteristicChanged(gatt, characteristic);
            String name = gatt.getDevice().getName();
            if (name ==null || mCurrentBaseHardwareBean == null
                    || !name.equals(mCurrentBaseHardwareBean.getName())) {
                return;
            }

            BaseHardwareBean hardware = mNeedConnectHardwares.get(name);
            if (hardware != null && !hardware.isTimeout()
                    && !isStop) {
                byte[] buff = characteristic.getValue();
                appendLog("onCharacteristicChanged--->" + HexString.bufferToHex(buff));
                readData(hardware, buff);
            }
        }

        // Holds the last payload handled. It is not reset on a new connection, so a first reply
        // identical to the previous device's last one is skipped.
        private byte[] mLastCharacteristicData = null;
        private CommandParser mCommandParser = new CommandParser();

        // A payload equal to the one just handled is dropped as a repeat. A parsed reply is
        // accepted only if its serial number is one less than CommandParser's current number.
        // Example: current 8, so a reply with serial 7 is passed on and one with 6 is only logged.
        private void readData(BaseHardwareBean hardware, byte[] buff) {
            if (mLastCharacteristicData == null
                    || !Arrays.equals(mLastCharacteristicData, buff)) {
                mLastCharacteristicData = buff;
                String result = mCommandParser.parserResult(mLastCharacteristicData);
                if (!TextUtils.isEmpty(result)) {
                    appendLog("收到数据答复--->" + result);
                    int serialNum = CommandParser.getSerialNum(result);
                    if ((CommandParser.getCurrentSeriaNum() - 1) == CommandParser
                            .getSerialNum(result)) {
                        // 序列号与最近发送的命令一致
                        appendLog("serialNum校验成功--->" + result);
                        int mainMsg = CommandParser.getMainMsg(result);
                        appendLog("mainMsg--->" + mainMsg);
                        int subMsg = CommandParser.getSubMsg(result);
                        appendLog("subMsg--->" + subMsg);
                        onParseCommand(mainMsg, subMsg, result, hardware,
                                mBluetoothGattCharacteristic);
                    } else {
                        appendLog("serialNum校验失败--->   "
                                + (CommandParser.getCurrentSeriaNum() - 1) + " --- " + serialNum);
                    }
                }
            }
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor,
                int status) {
            super.onDescriptorWrite(gatt, descriptor, status);
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The descriptor is compared by reference with the notification descriptor, so
                // only that write starts the subclass's command exchange.
                if (descriptor == mBluetoothGattCharacteristic
                        .getDescriptor(getDescriptorUUID())) {
                    appendLog("onDescriptorWrite--->");
                    String name = gatt.getDevice().getName();
                    if (!TextUtils.isEmpty(name)) {
                        BaseHardwareBean hardware = mNeedConnectHardwares.get(name);
                        if (hardware != null && !hardware.isTimeout()
                                && !isStop) {
                            onStartCommand(mBluetoothGattCharacteristic, hardware);
                        }
                    }
                }
            }
        }
    };

    /**
     * Returns at once; the write runs through AsyncQueueExecutor after a 10 ms delay. command is a
     * hex string turned into bytes, and the write outcome is only logged, never reported to the
     * caller.
     */
    protected void writeGatt(final BluetoothGattCharacteristic bluetoothGattCharacteristic,
            final String command) {
        AsyncQueueExecutor.getInstance().executeDelayed(new Runnable() {

            @Override
            public void run() {
                // mBluetoothGatt is null until the first connectGatt call, and a write cannot
                // proceed without a characteristic.
                if (mBluetoothGatt == null || bluetoothGattCharacteristic == null) {
                    return;
                }
                mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic,
                        true);

                bluetoothGattCharacteristic.setValue(HexString.hexToBuffer(command));
                // WRITE_TYPE_DEFAULT asks the device to acknowledge the write; the result arrives
                // in onCharacteristicWrite, where it is only logged.
                bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                if (mBluetoothGatt.writeCharacteristic(bluetoothGattCharacteristic)) {
                    appendLog("数据写入成功");
                } else {
                    appendLog("数据写入失败");
                }
            }
        }, 10);

    }

    /**
     * The bean and key of the newest timer. A CheckRunnable acts only while both still match, so
     * each checkTimeOut() or next() call cancels every earlier timer in effect.
     */
    private BaseHardwareBean mCurrentBaseHardwareBean;
    private long mCurrentCheckTimeOutKey;

    /**
     * A delayed timeout check that holds the bean and key it was created with, plus an optional
     * recovery action.
     */
    private class CheckRunnable implements Runnable {

        private BaseHardwareBean hardware;
        private long timeOutKey;
        private Runnable runnable;

        public CheckRunnable(BaseHardwareBean hardware, long timeOutKey, Runnable runnable) {
            this.hardware = hardware;
            this.timeOutKey = timeOutKey;
            this.runnable = runnable;
        }

        @Override
        public void run() {
            // Fires only if the sync is running and neither the bean nor the key has changed since
            // this timer was set.
            if (!isStop && mCurrentBaseHardwareBean != null
                    && mCurrentBaseHardwareBean.getName().equals(hardware.getName())&&timeOutKey==mCurrentCheckTimeOutKey) {
                appendLog("设备--->" + hardware.getName() + "   发生超时--->" + timeOutKey);
                mCurrentBaseHardwareBean = null;
                mCurrentCheckTimeOutKey = 0;
                // With a recovery runnable, the subclass decides what follows and the sync may go
                // on. Without one, the bean is marked timed out and synced, onFail runs, and the
                // whole sync ends, leaving the other beans unsynced.
                if (this.runnable != null) {
                    this.runnable.run();
                } else {
                    hardware.setTimeout(true);
                    hardware.setSynced(true);
                    onFail(hardware);
                    stopAndRelease();
                }
            }
        }
    }

    /**
     * The delay is at least 1000 ms, so 300 becomes 1000. Keys are usually timestamps; two calls
     * in the same millisecond share a key, so the earlier timer would still match. The check runs
     * through MainThreadExecutor.
     */
    protected void checkTimeOut(BaseHardwareBean hardware, long timeOutKey, Runnable runnable,
            int time) {
        mCurrentBaseHardwareBean = hardware;
        mCurrentCheckTimeOutKey = timeOutKey;
        MainThreadExecutor.getInstance().executeDelayed(
                new CheckRunnable(hardware, timeOutKey, runnable), Math.max(time, 1000));
    }

    /**
     * Same as above with no recovery action, so a timeout fails the bean and stops the sync.
     */
    protected void checkTimeOut(BaseHardwareBean hardware, long timeOutKey, int time) {
        mCurrentBaseHardwareBean = hardware;
        mCurrentCheckTimeOutKey = timeOutKey;
        MainThreadExecutor.getInstance().executeDelayed(
                new CheckRunnable(hardware, timeOutKey, null), Math.max(time, 1000));
    }

    /**
     * Subclasses call this when a bean's exchange is done. next() then closes the connection,
     * which supersedes the running timer, and moves to the next bean or completes.
     */
    protected void succeed(BaseHardwareBean baseHardwareBean) {
        baseHardwareBean.setSynced(true);
        onSuccess(baseHardwareBean);

        next();
    }

    /**
     * Runs only while syncing, so repeated calls do nothing. Clearing the map means a later
     * start() on this instance finds no beans and completes with size 0.
     */
    public void stopAndRelease() {
        if (isSyncing) {
            isSyncing = false;
            isStop = true;
            mCurrentBaseHardwareBean = null;
            mCurrentCheckTimeOutKey = 0;

            mBluetoothAdapter.stopLeScan(mLeScanCallback);
            closeGatt();
            mNeedConnectHardwares.clear();
        }
    }

    /**
     * Disconnects and then closes. Each step has its own try block, so an exception from
     * disconnect() does not stop close() from running.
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

    // 开始同步时,父类会调用此方法,去通知 进行UI显示相关
    protected abstract void onStartAll();

    // 蓝牙不可用或不支持BLE时调用，随后父类停止同步。
    protected abstract void onBluetoothException(ClientException exception);

    // 父类调用就意味着，目标设备开始连接，在子类中要通知反馈给用户，哪一个设备，开始进行同步了。
    protected abstract void onStart(BaseHardwareBean currentBaseHardwareBean);

    // 父类中调用，表示设备连接过程超时了。
    // 随后父类停止同步。
    protected abstract void onFail(BaseHardwareBean currentBaseHardwareBean);

    // 父类中调用，表示匹配完成了。认为这个操作是成功的，完全符合整个蓝牙匹配的要求的时候
    protected abstract void onSuccess(BaseHardwareBean baseHardwareBean);

    // 父类中调用，告知子类，可以开始同步具体数据了。
    // 也就是，要通过 characteristic，baseHardwareBean 两个参数，
    // 进行具体数据的发送接收。
    protected abstract void onStartCommand(BluetoothGattCharacteristic characteristic,
            BaseHardwareBean baseHardwareBean);

    // 没有未同步的设备时调用，表示整个同步过程结束了。size 为设备总数
    protected abstract void onCompleteAll(int size);

    // 收到序列号校验通过的回复后调用，需要等同步结束才能处理的数据，可以存储在其对应的bean中
    // 然后等同步结束后，再处理。
    protected abstract void onParseCommand(int mainMsg, int subMsg, String result,
            BaseHardwareBean baseHardwareBean, BluetoothGattCharacteristic characteristic);

    /**
     * Optional extra log sink; when null, messages go only to LogUtils.
     */
    private LogInterface mLogInterface;

    protected void appendLog(String log) {
        LogUtils.d(TAG, log);
        if (mLogInterface != null) {
            mLogInterface.log(log);
        }
    }

    public void setLogInterface(LogInterface logInterface) {
        mLogInterface = logInterface;
    }

    public interface LogInterface {
        void log(String log);
    }

    /**
     * onServicesDiscovered selects the service and, within it, the characteristic by these UUIDs;
     * the descriptor UUID is looked up on that characteristic to enable notifications.
     */
    protected abstract UUID getServiceUUID();

    protected abstract UUID getCharacteristicUUID();

    protected abstract UUID getDescriptorUUID();
}

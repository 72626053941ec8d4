/*
 * Downloads a bowl's stored weight records over BLE: it sets the device clock, reads a power value
 * and the record count, fetches each record by index and saves it to file, then deletes the
 * records on the device. onStartCommand sends the set-time command. onParseCommand then picks the
 * next step from the reply's sub code: 1 is the time reply, 3 the count, 2 a single record and 4
 * the delete reply. It re-arms the timeout before each write. mCurrentRecordIndex and mRecordCount
 * carry state from one reply to the next. Listener callbacks, including batch start and
 * completion, run only while isSyncing() is true and a listener is set, and go through
 * MainThreadExecutor.
 */
package dravidor.client.android.hardware.library.ble.runnable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.code.HexString;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.List;
import java.util.UUID;

import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.ble.bean.BaseHardwareBean;
import dravidor.client.android.hardware.library.ble.bean.BowlHardwareBean;
import dravidor.client.android.hardware.library.ble.command.BowlCommandParser;
import dravidor.client.android.hardware.library.ble.command.CommandParser;
import dravidor.client.android.hardware.library.controller.BowlController;

/**
 * @Description: 碗数据同步
 * @Package: dravidor.client.android.hardware.library.ble.runnable
 * @ClassName: BowlSyncDataRunnable
 */
public class BowlSyncDataRunnable  extends BaseBluetoothRunnable{

    /**
     * Timeout given to checkTimeOut before each command this runnable writes.
     */
    private static final int COMMAND_TIMEOUT = 1500;
    /**
     * Index of the most recently requested record. A record reply is accepted only when its index
     * equals this value, and the value rises by one for each accepted record that is not the last.
     */
    private int mCurrentRecordIndex;
    /**
     * Record count reported by the current device. It is reset to 0 before each count request and
     * is the value passed to onSuccess, so a device that returns no count or zero reports 0.
     */
    private int mRecordCount;
    private BowlSyncDataListener mBowlSyncDataListener;

    public BowlSyncDataRunnable(Context context, BluetoothAdapter bluetoothAdapter, BaseHardwareBean baseHardwareBean) {
        super(context, bluetoothAdapter, baseHardwareBean);
    }

    public BowlSyncDataRunnable(Context context, BluetoothAdapter bluetoothAdapter, List<BaseHardwareBean> baseHardwareBeenList) {
        super(context, bluetoothAdapter, baseHardwareBeenList);
    }

    @Override
    protected void onStartAll() {
        // Unlike the bind runnables, this one forwards the batch start to the listener.
        if(isSyncing()){
            if(mBowlSyncDataListener != null){
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mBowlSyncDataListener.onStartAll();
                    }
                });
            }
        }
    }

    @Override
    protected void onBluetoothException(ClientException e) {
        if(isSyncing()){
            if(mBowlSyncDataListener != null){
                final ClientException exception = e;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mBowlSyncDataListener.onBluetoothException(exception);
                    }
                });
            }
        }
    }

    @Override
    protected void onCompleteAll(int successCount) {
        if(isSyncing()){
            if(mBowlSyncDataListener != null){
                // Copied into a final local because the anonymous Runnable can only capture final
                // variables.
                final int size = successCount;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mBowlSyncDataListener.onCompleteAll(size);
                    }
                });
            }
        }
    }

    @Override
    protected void onStart(BaseHardwareBean baseHardwareBean) {
        if(isSyncing()){
            if(mBowlSyncDataListener != null){
                final BaseHardwareBean hardwareBean = baseHardwareBean;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mBowlSyncDataListener.onStart(hardwareBean);
                    }
                });
            }
        }
    }

    @Override
    protected void onStartCommand(final BluetoothGattCharacteristic gattCharacteristic, final BaseHardwareBean baseHardwareBean) {
        // Registers the step timeout with a runnable that skips the time reply and goes straight
        // to the count request. It clears mRecordCount first, so a count left from an earlier
        // device is not reused.
        checkTimeOut(baseHardwareBean, System.currentTimeMillis(), new Runnable() {
            @Override
            public void run() {
                mRecordCount = 0;
                checkTimeOut(baseHardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                String command = BowlCommandParser.getGetRecordCountCommand();
                appendLog("发送获取数据数量的命令--->");
                writeGatt(gattCharacteristic, command);
            }
        }, COMMAND_TIMEOUT);
        String command = BowlCommandParser.getSetTimeCommand();
        // The log shows the time carried in the command: the first 12 characters of its data
        // section.
        appendLog("发送设置时间的命令--->" + command + ",时间为-->" + CommandParser.getWeightTime(CommandParser.getData(command).substring(0, 12)));
        writeGatt(gattCharacteristic, command);
    }

    @Override
    protected void onFail(BaseHardwareBean baseHardwareBean) {
        if(isSyncing()){
            if(mBowlSyncDataListener != null){
                final BaseHardwareBean hardwareBean = baseHardwareBean;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mBowlSyncDataListener.onFail(hardwareBean);
                    }
                });
            }
        }
    }

    @Override
    protected void onSuccess(BaseHardwareBean baseHardwareBean) {
        if(isSyncing()){
            if(mBowlSyncDataListener != null){
                final BaseHardwareBean hardwareBean = baseHardwareBean;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        // mRecordCount is read when the posted runnable runs, not when onSuccess
                        // is called.
                        mBowlSyncDataListener.onSuccess(hardwareBean, mRecordCount);
                    }
                });
            }
        }
    }

    @Override
    protected void onParseCommand(int mainMsg, int subMsg, String command, final BaseHardwareBean baseHardwareBean, BluetoothGattCharacteristic gattCharacteristic) {
        if(mainMsg == 2){
            // Data section shared by every reply kind; each branch below reads it at fixed
            // character offsets.
            String data = CommandParser.getData(command);
            if(subMsg == 1){
                // 设置时间的答复
                appendLog("收到设置时间答复---");
                // Power is taken as the first element of the buffer decoded from the first two hex
                // characters of the data. It is sent to onGetPower before the count is requested.
                final int power = HexString.hexToBuffer(data.substring(0,2))[0];
                if(isSyncing()){
                    if(mBowlSyncDataListener != null){
                        MainThreadExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                mBowlSyncDataListener.onGetPower(baseHardwareBean, power);
                            }
                        });
                    }
                }
                // Cleared before the request, so a lost count reply leaves 0 rather than the
                // previous device's count.
                mRecordCount = 0;
                checkTimeOut(baseHardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                String getRecordCountCommand = BowlCommandParser.getGetRecordCountCommand();
                appendLog("发送获取数据数量的命令--->" + getRecordCountCommand);
                writeGatt(gattCharacteristic, getRecordCountCommand);
            }else if(subMsg == 3){
                // 数量
                mRecordCount = CommandParser.hexStringToInt(data.substring(0, 4));
                appendLog("收到数量命令答复--->" + "数量：" +  mRecordCount);
                // A count of zero or less ends this device at once: no record is fetched and no
                // delete command is sent.
                if(mRecordCount <= 0){
                    appendLog("数据为空,同步完毕--->");
                    succeed(baseHardwareBean);
                }else{
                    // Fetching starts at index 0; for example, a count of 3 requests indices 0, 1
                    // and 2 in turn.
                    mCurrentRecordIndex = 0;
                    checkTimeOut(baseHardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                    String command2 = BowlCommandParser.getGetRecordCommand(mCurrentRecordIndex);
                    appendLog("发送获取重量命令--->" + command2);
                    writeGatt(gattCharacteristic, command2);
                }
            }else if(subMsg == 2){
                // 重量
                int currentIndex = CommandParser.hexStringToInt(data.substring(0, 4));
                int weight = CommandParser.getWeight(data.substring(16, 20));
                // A reply whose index differs is only logged, and this branch writes no next
                // command, so the fetch does not advance from here.
                if(mCurrentRecordIndex == currentIndex){
                    appendLog("收到重量命令答复--->" + (mCurrentRecordIndex + 1) + "/" + mRecordCount);
                    appendLog("保存重量记录--->" + data + ",时间为-->" + CommandParser.getWeightTime(data.substring(4, 16)) + ",重量-->" +weight);
                    // Stores the raw data section under the login account, along with the device
                    // name, the version read from the full command and the formatted MAC; the last
                    // argument is null.
                    BowlController.getInstance().saveRecordToFile(AccountManager.getInstance().getLoginAccount(), baseHardwareBean.getName(), CommandParser.getVersion(command), baseHardwareBean.getFormatMac(), data, null);
                    if(isSyncing()){
                        if(mBowlSyncDataListener != null){
                            // Progress is reported 1-based: index 0 of a count of 3 is reported as
                            // 1/3, and index 2 as 3/3.
                            final int recordIndex = currentIndex;
                            MainThreadExecutor.getInstance().execute(new Runnable() {
                                @Override
                                public void run() {
                                    mBowlSyncDataListener.onProgress(baseHardwareBean, recordIndex + 1, mRecordCount);
                                }
                            });
                        }
                    }
                    // Last record reached (for example index 2 when the count is 3): the device is
                    // asked to delete its records instead of sending another fetch.
                    if(currentIndex == mRecordCount - 1){
                        checkTimeOut(baseHardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                        String command2 = BowlCommandParser.getDeleteRecordCommand();
                        appendLog("发送删除记录命令--->" + command2);
                        writeGatt(gattCharacteristic, command2);
                    }else{
                        // The index is advanced before the next request is built, so the index
                        // check on the following reply expects the new value.
                        mCurrentRecordIndex++;
                        checkTimeOut(baseHardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                        String command2 = BowlCommandParser.getGetRecordCommand(mCurrentRecordIndex);
                        appendLog("发送获取重量命令--->" + command2);
                        writeGatt(gattCharacteristic, command2);
                    }
                }else{
                    appendLog("重量的顺序数校验失败--> " + mCurrentRecordIndex + " -- " + currentIndex);
                }
            }else if(subMsg == 4){
                // 删除
                appendLog("收到删除命令答复--->命令用时：");
                // The delete acknowledgment ends this device, so succeed is called after all its
                // records have been saved.
                succeed(baseHardwareBean);
            }
        }
    }

    @Override
    protected UUID getServiceUUID() {
        return BowlHardwareBean.SERVICE_UUID;
    }

    @Override
    protected UUID getCharacteristicUUID() {
        return BowlHardwareBean.CHARACTERISTIC_UUID;
    }

    @Override
    protected UUID getDescriptorUUID() {
        return BowlHardwareBean.DESCRIPTOR_UUID;
    }

    /**
     * Queued callbacks read this field when they run, so they reach whichever listener is set at
     * that moment.
     */
    public void setBowlSyncDataListener(BowlSyncDataListener bowlSyncDataListener){
        mBowlSyncDataListener = bowlSyncDataListener;
    }

    /**
     * onProgress receives a 1-based index and the total count; onSuccess receives the device's
     * record count, which is 0 when it had none.
     */
    public interface BowlSyncDataListener{
        void onStartAll();
        void onBluetoothException(ClientException e);
        void onCompleteAll(int successCount);
        void onStart(BaseHardwareBean hardwareBean);
        void onProgress(BaseHardwareBean hardwareBean, int currentIndex, int allCount);
        void onGetPower(BaseHardwareBean hardwareBean, int powerVolume);
        void onSuccess(BaseHardwareBean hardwareBean, int recordCount);
        void onFail(BaseHardwareBean hardwareBean);
    }
}

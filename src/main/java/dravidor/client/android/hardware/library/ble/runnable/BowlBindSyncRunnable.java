/*
 * Binds a bowl device over BLE by setting its clock and then clearing its stored records, and
 * reports each device's outcome to an optional BowlBindSyncListener. onStartCommand writes the
 * set-time command. onParseCommand answers the time reply (main 2, sub 1) by writing the
 * delete-record command, and answers the delete reply (main 2, sub 4) by calling succeed. Each
 * listener callback runs only while isSyncing() is true and a listener is set, and is handed to
 * MainThreadExecutor rather than called directly. Batch start and batch completion are not
 * forwarded.
 */
package dravidor.client.android.hardware.library.ble.runnable;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.executor.MainThreadExecutor;

import java.util.List;
import java.util.UUID;

import dravidor.client.android.hardware.library.ble.bean.BaseHardwareBean;
import dravidor.client.android.hardware.library.ble.bean.BowlHardwareBean;
import dravidor.client.android.hardware.library.ble.command.BowlCommandParser;
import dravidor.client.android.hardware.library.ble.command.CommandParser;

/**
 * 碗绑定同步的Runnable
 * @Package: dravidor.client.android.hardware.library.ble.runnable
 * @ClassName: BowlBindSyncRunnable
 */
public class BowlBindSyncRunnable extends BaseBluetoothRunnable{

    /**
     * Timeout given to checkTimeOut for each step; every command written here is preceded by a
     * checkTimeOut call with this value.
     */
    private static final int COMMAND_TIMEOUT = 1500;
    /**
     * Optional receiver of bind events; while it is null every callback is skipped.
     */
    private BowlBindSyncListener mBowlBindSyncListener;

    public BowlBindSyncRunnable(Context context, BluetoothAdapter bluetoothAdapter, BaseHardwareBean baseHardwareBean) {
        super(context, bluetoothAdapter, baseHardwareBean);
    }

    public BowlBindSyncRunnable(Context context, BluetoothAdapter bluetoothAdapter, List<BaseHardwareBean> baseHardwareBeenList) {
        super(context, bluetoothAdapter, baseHardwareBeenList);
    }

    /**
     * Left empty, so binding emits no batch-level start event; only per-device events reach the
     * listener.
     */
    @Override
    protected void onStartAll() {

    }

    @Override
    protected void onBluetoothException(ClientException clientException) {
        // Forwards nothing unless isSyncing() is true, so events that arrive after syncing stops
        // are dropped.
        if(isSyncing()){
            if(mBowlBindSyncListener != null){
                // Copied into a final local because the anonymous Runnable can only capture final
                // variables.
                final ClientException e = clientException;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mBowlBindSyncListener.onBluetoothException(e);
                    }
                });
            }
        }
    }

    /**
     * Left empty: successCount is ignored and the listener has no completion callback.
     */
    @Override
    protected void onCompleteAll(int successCount) {

    }

    @Override
    protected void onStart(BaseHardwareBean baseHardwareBean) {
        if(isSyncing()){
            if(mBowlBindSyncListener != null){
                final  BaseHardwareBean hardwareBean = baseHardwareBean;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mBowlBindSyncListener.onStart(hardwareBean);
                    }
                });
            }
        }
    }

    @Override
    protected void onStartCommand(final BluetoothGattCharacteristic gattCharacteristic, final BaseHardwareBean baseHardwareBean) {
        // Registers the step timeout together with a runnable that skips straight to the
        // delete-record step, re-arming the timeout before its write. Without a time reply, this
        // runnable is the only other route to the delete command.
        checkTimeOut(baseHardwareBean, System.currentTimeMillis(), new Runnable() {
            @Override
            public void run() {
                checkTimeOut(baseHardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                String command = BowlCommandParser.getDeleteRecordCommand();
                appendLog("发送删除记录命令--->" + command);
                writeGatt(gattCharacteristic, command);
            }
        }, COMMAND_TIMEOUT);
        String command = BowlCommandParser.getSetTimeCommand();
        // The log shows the time carried in the command: the first 12 characters of its data
        // section, formatted by CommandParser.getWeightTime.
        appendLog("发送设置时间的命令--->" + command + ",时间为-->" + CommandParser.getWeightTime(CommandParser.getData(command).substring(0, 12)));
        writeGatt(gattCharacteristic, command);
    }

    @Override
    protected void onFail(BaseHardwareBean baseHardwareBean) {
        if(isSyncing()){
            if(mBowlBindSyncListener != null){
                final  BaseHardwareBean hardwareBean = baseHardwareBean;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mBowlBindSyncListener.onFail(hardwareBean);
                    }
                });
            }
        }
    }

    @Override
    protected void onSuccess(BaseHardwareBean baseHardwareBean) {
        if(isSyncing()){
            if(mBowlBindSyncListener != null){
                final  BaseHardwareBean hardwareBean = baseHardwareBean;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mBowlBindSyncListener.onSuccess(hardwareBean);
                    }
                });
            }
        }
    }

    @Override
    protected void onParseCommand(int mainMsg, int subMsg, String command, final BaseHardwareBean baseHardwareBean, BluetoothGattCharacteristic gattCharacteristic) {
        // Only main type 2 is handled, and within it only sub codes 1 and 4; any other reply is
        // ignored and does not re-arm the timeout.
        if(mainMsg == 2){
            if(subMsg == 1){
                appendLog("收到设置时间答复--->");
                // Re-arms the timeout before writing, so the delete step gets its own
                // COMMAND_TIMEOUT window.
                checkTimeOut(baseHardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                String deleteRecord = BowlCommandParser.getDeleteRecordCommand();
                appendLog("发送删除记录命令--->" + deleteRecord);
                writeGatt(gattCharacteristic, deleteRecord);
            }else if(subMsg == 4){
                appendLog("收到删除命令答复--->");
                // The delete acknowledgment is the final step of a bind, so succeed is called for
                // this device here.
                succeed(baseHardwareBean);
            }
        }
    }

    @Override
    protected UUID getServiceUUID() {
        // The service, characteristic and descriptor UUIDs all come from BowlHardwareBean; the
        // base runnable uses these three getters to reach the bowl's endpoint.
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
     * Queued callbacks read this field when they run, not when they are posted, so they reach
     * whichever listener is set at that moment.
     */
    public void setBowlBindSyncListener(BowlBindSyncListener bowlBindSyncListener){
        mBowlBindSyncListener = bowlBindSyncListener;
    }

    /**
     * Per-device bind events only; there is no progress callback and no batch callback.
     */
    public interface BowlBindSyncListener{
        void onBluetoothException(ClientException e);
        void onStart(BaseHardwareBean hardwareBean);
        void onSuccess(BaseHardwareBean hardwareBean);
        void onFail(BaseHardwareBean hardwareBean);
    }
}

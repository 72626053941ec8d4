/*
 * Binds a Liuliu device over BLE by setting its clock and then clearing its stored records, and
 * reports each device's outcome to an optional LiuliuBindSyncListener. onStartCommand writes the
 * set-time command built by LiuliuCommandParser. onParseCommand answers the time reply (main 2,
 * sub 2) by writing the delete-record command, and answers the delete reply (main 2, sub 5) by
 * calling succeed. Each listener callback runs only while isSyncing() is true and a listener is
 * set, and is handed to MainThreadExecutor. Batch start and batch completion are not forwarded.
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
import dravidor.client.android.hardware.library.ble.bean.LiuliuHardwareBean;
import dravidor.client.android.hardware.library.ble.command.CommandParser;
import dravidor.client.android.hardware.library.ble.command.LiuliuCommandParser;

/**
 * @Description: 六六绑定Runnable
 * @Package: dravidor.client.android.hardware.library.ble.runnable
 * @ClassName: LiuliuBindSyncRunnable
 */
public class LiuliuBindSyncRunnable extends BaseBluetoothRunnable{

    /**
     * Timeout given to checkTimeOut before each command written here, including the write made by
     * the fallback runnable.
     */
    private static final int COMMAND_TIMEOUT = 1500;
    /**
     * Optional receiver of bind events; while it is null every callback is skipped.
     */
    private LiuliuBindSyncListener mLiuliuBindSyncListener;

    public LiuliuBindSyncRunnable(Context context, BluetoothAdapter bluetoothAdapter, BaseHardwareBean baseHardwareBean) {
        super(context, bluetoothAdapter, baseHardwareBean);
    }

    public LiuliuBindSyncRunnable(Context context, BluetoothAdapter bluetoothAdapter, List<BaseHardwareBean> baseHardwareBeenList) {
        super(context, bluetoothAdapter, baseHardwareBeenList);
    }

    /**
     * Left empty, so binding emits no batch-level start event.
     */
    @Override
    protected void onStartAll() {

    }

    @Override
    protected void onBluetoothException(ClientException clientException) {
        // Forwards nothing unless isSyncing() is true, so events that arrive after syncing stops
        // are dropped.
        if(isSyncing()){
            if(mLiuliuBindSyncListener != null){
                // Copied into a final local because the anonymous Runnable can only capture final
                // variables.
                final ClientException exception = clientException;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mLiuliuBindSyncListener.onBluetoothException(exception);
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
            if(mLiuliuBindSyncListener != null){
                final BaseHardwareBean hardwareBean = baseHardwareBean;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mLiuliuBindSyncListener.onStart(hardwareBean);
                    }
                });
            }
        }
    }

    @Override
    protected void onStartCommand(final BluetoothGattCharacteristic gattCharacteristic, final BaseHardwareBean baseHardwareBean) {
        // Registers the step timeout with a runnable that skips straight to the delete-record
        // step, re-arming the timeout before its write. Without a time reply, this runnable is the
        // only other route to the delete command.
        checkTimeOut(baseHardwareBean, System.currentTimeMillis(), new Runnable() {
            @Override
            public void run() {
                checkTimeOut(baseHardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                String command = LiuliuCommandParser.getDeleteRecordCommand();
                appendLog("发送删除记录命令--->" + command);
                writeGatt(gattCharacteristic, command);
            }
        }, COMMAND_TIMEOUT);
        String command = LiuliuCommandParser.getSetTimeCommand();
        // The log shows the time carried in the command, parsed with the shared CommandParser from
        // the first 12 characters of the data section.
        appendLog("发送设置时间的命令--->" + command + ",时间为-->" + CommandParser.getWeightTime(CommandParser.getData(command).substring(0, 12)));
        writeGatt(gattCharacteristic, command);
    }

    @Override
    protected void onFail(BaseHardwareBean baseHardwareBean) {
        if(isSyncing()){
            if(mLiuliuBindSyncListener != null){
                final BaseHardwareBean hardwareBean = baseHardwareBean;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mLiuliuBindSyncListener.onFail(hardwareBean);
                    }
                });
            }
        }
    }

    @Override
    protected void onSuccess(BaseHardwareBean baseHardwareBean) {
        if(isSyncing()){
            if(mLiuliuBindSyncListener != null){
                final BaseHardwareBean hardwareBean = baseHardwareBean;
                MainThreadExecutor.getInstance().execute(new Runnable() {
                    @Override
                    public void run() {
                        mLiuliuBindSyncListener.onSuccess(hardwareBean);
                    }
                });
            }
        }
    }

    @Override
    protected void onParseCommand(int mainMsg, int subMsg, String command, final BaseHardwareBean baseHardwareBean, BluetoothGattCharacteristic gattCharacteristic) {
        // Only main type 2 is handled; any other reply is ignored and does not re-arm the timeout.
        if(mainMsg == 2){
            // This device answers set-time with sub code 2 and delete with sub code 5, not the
            // bowl's 1 and 4. Changing these numbers changes which reply moves the bind forward.
            if(subMsg == 2){
                appendLog("收到设置时间答复--->");
                // Re-arms the timeout before writing, so the delete step gets its own
                // COMMAND_TIMEOUT window.
                checkTimeOut(baseHardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                String deleteRecord = LiuliuCommandParser.getDeleteRecordCommand();
                appendLog("发送删除记录命令--->" + deleteRecord);
                writeGatt(gattCharacteristic, deleteRecord);
            }else if(subMsg == 5){
                appendLog("收到删除命令答复--->");
                // The delete acknowledgment is the final step of a bind, so succeed is called for
                // this device here.
                succeed(baseHardwareBean);
            }
        }
    }

    @Override
    protected UUID getServiceUUID() {
        // The service, characteristic and descriptor UUIDs all come from LiuliuHardwareBean, which
        // selects this device's endpoint instead of the bowl's.
        return LiuliuHardwareBean.SERVICE_UUID;
    }

    @Override
    protected UUID getCharacteristicUUID() {
        return LiuliuHardwareBean.CHARACTERISTIC_UUID;
    }

    @Override
    protected UUID getDescriptorUUID() {
        return LiuliuHardwareBean.DESCRIPTOR_UUID;
    }

    /**
     * Queued callbacks read the field when they run, so they reach whichever listener is set at
     * that moment.
     */
    public void setLiuliuBindSyncListener(LiuliuBindSyncListener LiuliuBindSyncListener){
        mLiuliuBindSyncListener = LiuliuBindSyncListener;
    }

    /**
     * Per-device bind events only, matching the bowl bind listener; there is no progress callback
     * and no batch callback.
     */
    public interface LiuliuBindSyncListener{
        void onBluetoothException(ClientException e);
        void onStart(BaseHardwareBean hardwareBean);
        void onSuccess(BaseHardwareBean hardwareBean);
        void onFail(BaseHardwareBean hardwareBean);
    }
}

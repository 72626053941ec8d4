/*
 * Sends one night-light command to one or more Liuliu devices and passes progress to an optional
 * listener on the main thread. onStartCommand writes a command built from mNightLightType, and
 * onParseCommand calls succeed when the device answers with prefix 0x02 and command 0x01. onStart,
 * onFail, onSuccess and onBluetoothException pass their event to the listener only while
 * isSyncing() is true and a listener is set. Call setNightLightType before onStartCommand runs, or
 * the default "00" is sent.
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
import dravidor.client.android.hardware.library.ble.command.LiuliuCommandParser;

public class LiuliuNightLightRunnable extends BaseBluetoothRunnable {
    /**
     * Wait allowed for the device's reply. It is given to checkTimeOut together with a
     * System.currentTimeMillis() start, so it counts in milliseconds.
     */
    private static final int COMMAND_TIMEOUT = 2000;

    /**
     * Optional receiver of events. While it is null, every event is dropped.
     */
    private LiuliuNightLightListener mLiuliuNightLightListener;

    /**
     * Passed unchanged to LiuliuCommandParser.getFlushLightCommand, so it must be in the form that
     * parser expects.
     */
    private String mNightLightType = "00";

    public LiuliuNightLightRunnable(Context context, BluetoothAdapter bluetoothAdapter, BaseHardwareBean hardwareBean) {
        super(context, bluetoothAdapter, hardwareBean);
    }

    public LiuliuNightLightRunnable(Context context, BluetoothAdapter bluetoothAdapter, List<BaseHardwareBean> hardwareBeenList) {
        super(context, bluetoothAdapter, hardwareBeenList);
    }

    /**
     * Left empty because LiuliuNightLightListener has no batch-start callback.
     */
    @Override
    protected void onStartAll() {

    }

    @Override
    protected void onBluetoothException(final ClientException e) {
        // Posting through MainThreadExecutor lets the listener touch UI. Events raised after
        // isSyncing() turns false are dropped.
        if (isSyncing() && mLiuliuNightLightListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLiuliuNightLightListener.onBluetoothException(e);
                }
            });
        }
    }

    /**
     * Left empty: the listener has no batch-complete callback, so the device count passed in is
     * not reported.
     */
    @Override
    protected void onCompleteAll(int size) {

    }

    @Override
    protected void onStart(final BaseHardwareBean hardwareBean) {
        if (isSyncing() && mLiuliuNightLightListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLiuliuNightLightListener.onStart(hardwareBean);
                }
            });
        }
    }

    @Override
    protected void onStartCommand(final BluetoothGattCharacteristic gattCharacteristic, final BaseHardwareBean hardwareBean) {
        // The timeout check is set before the write, using the time of sending as its start.
        checkTimeOut(hardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);

        // The command is built from the type current at send time, so a later setNightLightType
        // call only affects devices started after it.
        String command = LiuliuCommandParser.getFlushLightCommand(mNightLightType);
        appendLog("发送设置夜光灯--->" + command+",类型-->"+mNightLightType);
        writeGatt(gattCharacteristic, command);
    }

    @Override
    protected void onFail(final BaseHardwareBean hardwareBean) {
        if (isSyncing() && mLiuliuNightLightListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLiuliuNightLightListener.onFail(hardwareBean);
                }
            });
        }
    }

    @Override
    protected void onSuccess(final BaseHardwareBean hardwareBean) {
        if (isSyncing() && mLiuliuNightLightListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLiuliuNightLightListener.onSuccess(hardwareBean);
                }
            });
        }
    }

    @Override
    protected void onParseCommand(int prefix, int command, String commandResult, BaseHardwareBean hardwareBean, BluetoothGattCharacteristic gattCharacteristic) {
        // Only this reply ends the device as successful. Replies with any other prefix or command
        // are ignored.
        if (prefix == 0x02 && command == 0x01) {
            appendLog("收到设置夜光灯答复--->");
            succeed(hardwareBean);
        }
    }

    @Override
    protected UUID getServiceUUID() {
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
     * Set this before the run starts so that no early events are lost.
     */
    public void setLiuliuNightLightListener(LiuliuNightLightListener mLiuliuNightLightListener) {
        this.mLiuliuNightLightListener = mLiuliuNightLightListener;
    }

    public void setNightLightType(String mNightLightType) {
        this.mNightLightType = mNightLightType;
    }

    /**
     * Every callback is delivered on the main thread.
     */
    public interface LiuliuNightLightListener{
        void onBluetoothException(ClientException exception);
        void onStart(BaseHardwareBean hardwareBean);
        void onFail(BaseHardwareBean hardwareBean);
        void onSuccess(BaseHardwareBean hardwareBean);
    }
}

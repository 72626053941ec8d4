/*
 * Pulls stored records from Liuliu devices over Bluetooth GATT as a chain of request and reply
 * steps, saves each record, then asks the device to delete its records. onStartCommand writes a
 * set-time command. In onParseCommand, replies with prefix 0x02 move the chain on: the set-time
 * reply (0x02) reports a power value and asks for the record count, and the count reply (0x04)
 * either finishes at once or requests record 0. Each record reply (0x03) is saved and requests the
 * next one, and the delete reply (0x05) calls succeed. mRecordCount and mCurrentRecordIndex carry
 * the position between replies, and listener events go to the main thread only while isSyncing()
 * is true and a listener is set.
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
import dravidor.client.android.hardware.library.ble.bean.LiuliuHardwareBean;
import dravidor.client.android.hardware.library.ble.command.CommandParser;
import dravidor.client.android.hardware.library.ble.command.LiuliuCommandParser;
import dravidor.client.android.hardware.library.controller.LiuliuController;

public class LiuliuSyncDataRunnable extends BaseBluetoothRunnable {
    /**
     * Wait given to checkTimeOut for each single step of the chain, with a millisecond start time.
     */
    private static final int COMMAND_TIMEOUT = 1500;

    private LiuliuSyncDataListener mLiuliuSyncDataListener;

    /**
     * Total reported by the count reply. It is reset to 0 before each count request so a total
     * from an earlier device is not reused, and it is the total passed to onProgress and
     * onSuccess.
     */
    private int mRecordCount;
    /**
     * Index of the record last requested. Each record reply must carry this same index before it
     * is saved.
     */
    private int mCurrentRecordIndex;

    public LiuliuSyncDataRunnable(Context context, BluetoothAdapter bluetoothAdapter, BaseHardwareBean hardwareBean) {
        super(context, bluetoothAdapter, hardwareBean);
    }

    public LiuliuSyncDataRunnable(Context context, BluetoothAdapter bluetoothAdapter, List<BaseHardwareBean> hardwareBeenList) {
        super(context, bluetoothAdapter, hardwareBeenList);
    }

    @Override
    protected void onStartAll() {
        if (isSyncing() && mLiuliuSyncDataListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLiuliuSyncDataListener.onStartAll();
                }
            });
        }
    }

    @Override
    protected void onBluetoothException(final ClientException e) {
        if (isSyncing() && mLiuliuSyncDataListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLiuliuSyncDataListener.onBluetoothException(e);
                }
            });
        }
    }

    @Override
    protected void onCompleteAll(final int size) {
        if (isSyncing() && mLiuliuSyncDataListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLiuliuSyncDataListener.onCompleteAll(size);
                }
            });
        }
    }

    @Override
    protected void onStart(final BaseHardwareBean hardwareBean) {
        if (isSyncing() && mLiuliuSyncDataListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLiuliuSyncDataListener.onStart(hardwareBean);
                }
            });
        }
    }

    @Override
    protected void onStartCommand(final BluetoothGattCharacteristic gattCharacteristic, final BaseHardwareBean hardwareBean) {

        // If the set-time reply times out, go on with requesting the record count
        checkTimeOut(hardwareBean, System.currentTimeMillis(), new Runnable() {
            @Override
            public void run() {
                // The fallback path resets and requests exactly as the set-time reply handler
                // does, only without an onGetPower event.
                mRecordCount = 0;

                checkTimeOut(hardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                String command = LiuliuCommandParser.getGetRecordCountCommand();
                appendLog("发送获取数据数量的命令--->");
                writeGatt(gattCharacteristic, command);
            }
        }, COMMAND_TIMEOUT);

        // The log shows the time carried in the command by reading the first 12 characters of its
        // data part through getWeightTime.
        String command = LiuliuCommandParser.getSetTimeCommand();
        appendLog("发送设置时间的命令--->" + command + ",时间为-->" + CommandParser.getWeightTime(CommandParser.getData(command).substring(0, 12)));
        writeGatt(gattCharacteristic, command);
    }

    @Override
    protected void onFail(final BaseHardwareBean hardwareBean) {
        if (isSyncing() && mLiuliuSyncDataListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLiuliuSyncDataListener.onFail(hardwareBean);
                }
            });
        }
    }

    @Override
    protected void onSuccess(final BaseHardwareBean hardwareBean) {
        if (isSyncing() && mLiuliuSyncDataListener != null) {
            MainThreadExecutor.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    mLiuliuSyncDataListener.onSuccess(hardwareBean, mRecordCount);
                }
            });
        }
    }

    @Override
    protected void onParseCommand(int prefix, int command, final String commandResult, final BaseHardwareBean hardwareBean, BluetoothGattCharacteristic gattCharacteristic) {
        // Replies with any other prefix are ignored.
        if (prefix == 0x02) {
            // The offsets below index this hex data string, two characters per byte.
            String mData = CommandParser.getData(commandResult);

            if (command == 0x02) {
                appendLog("收到设置时间答复---");

                // The power value is the first byte of the data. A Java byte widened to int keeps
                // its sign, so values run from -128 to 127; for example "64" gives 100.
                final int power = HexString.hexToBuffer(mData.substring(0, 2))[0];
                if (isSyncing() && mLiuliuSyncDataListener != null) {
                    MainThreadExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            mLiuliuSyncDataListener.onGetPower(hardwareBean, power);
                        }
                    });
                }

                // This starts the count request and its own timeout once the set-time reply has
                // arrived.
                mRecordCount = 0;
                checkTimeOut(hardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                String command2 = LiuliuCommandParser.getGetRecordCountCommand();
                appendLog("发送获取数据数量的命令--->" + command2);
                writeGatt(gattCharacteristic, command2);

            } else if (command == 0x04) {
                // The count sits in the first four characters of the data.
                mRecordCount = CommandParser.hexStringToInt(mData.substring(0, 4));
                appendLog("收到数量命令答复--->数量：" + mRecordCount);
                // A count of zero or below ends the device at once, and no delete command is sent.
                if (mRecordCount <= 0) {
                    appendLog("数据为空,同步完毕--->");
                    succeed(hardwareBean);

                } else {

                    // Records are requested one at a time from index 0. For a count of 3, indices
                    // 0, 1 and 2 are requested, and the reply for index 2 (which equals 3 - 1)
                    // sends the delete command.
                    mCurrentRecordIndex = 0;
                    checkTimeOut(hardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                    String command3 = LiuliuCommandParser.getGetRecordCommand(mCurrentRecordIndex);
                    appendLog("发送获取重量命令--->" + command3);
                    writeGatt(gattCharacteristic, command3);
                }


            } else if (command == 0x03) {
                // Record layout: characters 0 to 4 hold the index, 4 to 14 the time, and 14 to 18
                // the value that is logged.
                final int index = CommandParser.hexStringToInt(mData.substring(0, 4));
                final int weight = CommandParser.getWeight(mData.substring(14, 18));

                // When the index does not match, the reply is only logged and no new request is
                // written.
                if (mCurrentRecordIndex == index) {
                    appendLog("收到步数命令答复--->" + (mCurrentRecordIndex + 1) + "/" + mRecordCount);
                    appendLog("保存步数记录--->" + mData + ",时间为-->" + CommandParser.getWeightTime(mData.substring(4, 14)) + ",步数-->" + weight);
                    // Saves the raw data string together with the account, device name, version
                    // read from the full reply, and MAC; the last argument is null.
                    LiuliuController.getInstance().saveRecordToFile(AccountManager.getInstance().getLoginAccount(), hardwareBean.getName(), CommandParser.getVersion(commandResult), hardwareBean.getFormatMac(), mData, null);
                    if (isSyncing() && mLiuliuSyncDataListener != null) {
                        MainThreadExecutor.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                // Progress counts from 1, so the reply for index 0 reports 1 of
                                // mRecordCount.
                                mLiuliuSyncDataListener.onProgress(hardwareBean, index + 1, mRecordCount);
                            }
                        });
                    }

                    // After the last record, the records are deleted from the device instead of
                    // another record being requested.
                    if (index == mRecordCount - 1) {
                        checkTimeOut(hardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                        String command3 = LiuliuCommandParser.getDeleteRecordCommand();
                        appendLog("发送删除记录命令--->" + command3);
                        writeGatt(gattCharacteristic, command3);
                    } else {
                        // Moves to the next index before it is put into the request, so the next
                        // reply is checked against it.
                        mCurrentRecordIndex++;
                        checkTimeOut(hardwareBean, System.currentTimeMillis(), COMMAND_TIMEOUT);
                        String command3 = LiuliuCommandParser.getGetRecordCommand(mCurrentRecordIndex);
                        appendLog("发送获取步数命令--->" + command3);
                        writeGatt(gattCharacteristic, command3);
                    }
                } else {
                    appendLog("步数的顺序数校验失败--> " + mCurrentRecordIndex + " -- " + index);
                }

            } else if (command == 0x05) {
                appendLog("收到删除命令答复--->命令用时：");
                // The delete reply is the only point where a device with records ends as
                // successful.
                succeed(hardwareBean);
            }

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
    public void setLiuliuSyncDataListener(LiuliuSyncDataListener mLiuliuSyncDataListener) {
        this.mLiuliuSyncDataListener = mLiuliuSyncDataListener;
    }

    /**
     * Every callback runs on the main thread. onGetPower fires only when the set-time reply
     * arrives, and onSuccess receives mRecordCount as its total, which is 0 when the device
     * reported no records.
     */
    public interface LiuliuSyncDataListener {
        void onStartAll();

        void onBluetoothException(ClientException exception);

        void onCompleteAll(int total);

        void onStart(BaseHardwareBean hardwareBean);

        void onProgress(BaseHardwareBean hardwareBean, int index, int total);

        void onFail(BaseHardwareBean hardwareBean);

        void onSuccess(BaseHardwareBean hardwareBean, int total);

        void onGetPower(BaseHardwareBean hardwareBean, int power);
    }
}

/*
 * Syncs stored weight records from a set of Bluetooth LE devices, one device at a time. start()
 * calls next(), which picks an entry that has neither timed out nor synced, reuses a cached
 * BluetoothDevice or starts an LE scan, and scanDevice() connects GATT once that name is seen. The
 * GATT callback finds the service, enables notifications, then runs a command/reply exchange (set
 * time, record count, each record by index, delete) whose replies arrive through
 * onCharacteristicChanged, each step arming a fresh timeout. Each finished, failed or empty device
 * calls next() again, until no entry is left and the run ends through onCompleteAll and
 * stopAndRelease(). Listener events are posted to the main thread.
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
import android.bluetooth.BluetoothProfile;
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
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * Every callback matches a GATT device to its hardware entry by device name, and at most one
 * device is being worked on at a time, tracked by mCurrentBowlHardware.
 */
@TargetApi(18)
public class SyncDataRunnable {
	/**
	 * Static, so devices seen by any instance stay cached by name for later runs; only the first
	 * device seen under a name is stored.
	 */
	private static final Map<String, BluetoothDevice> mScanedDevices = new HashMap<String, BluetoothDevice>();
	private Context mContext;
	private BluetoothAdapter mBluetoothAdapter;
	/**
	 * Keyed by hardware name, so two entries with the same name keep only the last one.
	 */
	private Map<String, BowlHardware> mNeedConnectHardwares = new HashMap<String, BowlHardware>();
	/**
	 * Tags the step the pending timeout guards: onFail gets isConnectFail true only when the
	 * timeout fires while this is KEY_CHECK_CONNECT, set just before connectGatt and reset once
	 * connected.
	 */
	private static final int KEY_CHECK_CONNECT = 256;
	private static final int KEY_CHECK_OTHER = -1;
	private int mCurrentCheck = KEY_CHECK_OTHER;
	/**
	 * Together with mCurrentCheckTimeOutKey this names the one live timeout; every checkTimeOut
	 * overwrites both, so any older CheckRunnable finds a different key and does nothing. A key of
	 * zero means none is pending.
	 */
	private BowlHardware mCurrentBowlHardware;
	private long mCurrentCheckTimeOutKey;

	private boolean isSyncing;
	private boolean isStop;
	private SyncDataListener mSyncDataListener;
	private TextView mLogTextView;

	/**
	 * Resets the timeout and synced flags so every given entry is eligible in next(); a null or
	 * empty list leaves the map empty, and start() then ends at once with onCompleteAll(0).
	 */
	public SyncDataRunnable(Context context, BluetoothAdapter bluetoothAdapter, List<BowlHardware> hards) {
		mContext = context;
		mBluetoothAdapter = bluetoothAdapter;
		if (hards != null && !hards.isEmpty()) {
			for (BowlHardware hard : hards) {
				hard.setTimeout(false);
				hard.setSynced(false);
				mNeedConnectHardwares.put(hard.getName(), hard);
			}
		}
	}

	/**
	 * A null hardware leaves the map empty, so the run ends at once with a count of zero.
	 */
	public SyncDataRunnable(Context context, BluetoothAdapter bluetoothAdapter, BowlHardware hard) {
		mContext = context;
		mBluetoothAdapter = bluetoothAdapter;
		if (hard != null) {
			hard.setTimeout(false);
			hard.setSynced(false);
			mNeedConnectHardwares.put(hard.getName(), hard);
		}
	}

	/**
	 * A call while a run is active does nothing; onStartAll is posted before the first device is
	 * chosen.
	 */
	public void start() {
		if (!isSyncing) {
			isSyncing = true;
			isStop = false;
			mCurrentBowlHardware = null;
			mCurrentCheckTimeOutKey = 0;
			callOnStartAll(mSyncDataListener);
			next();
		}
	}

	/**
	 * Setting isStop makes every later GATT callback, pending CheckRunnable and callOn* method
	 * return early. The hardware map is cleared, so a later start() finishes with a count of zero.
	 */
	public void stopAndRelease() {
		if (isSyncing) {
			isSyncing = false;
			isStop = true;
			mCurrentBowlHardware = null;
			mCurrentCheckTimeOutKey = 0;
			mSyncDataListener = null;
			mBluetoothAdapter.stopLeScan(mLeScanCallback);
			closeGatt();
			mNeedConnectHardwares.clear();
		}
	}

	/**
	 * Goes false when a run completes or hits a Bluetooth error, since those paths clear
	 * isSyncing.
	 */
	public boolean isSyncing() {
		return isSyncing && !isStop;
	}

	public void setSyncDataListener(SyncDataListener l) {
		mSyncDataListener = l;
	}

	public void setLogTextView(TextView textView) {
		mLogTextView = textView;
	}

	/**
	 * Only results with both an address and a name are passed on, since scanDevice caches and
	 * matches by name.
	 */
	private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (device != null && !TextUtils.isEmpty(device.getAddress()) && !TextUtils.isEmpty(device.getName())) {
				scanDevice(device);
			}
		}
	};

	/**
	 * One callback object serves every device of the run, so the fields below carry over between
	 * devices; readData resets the record count and index at the steps that use them.
	 */
	private BluetoothGattCallback mBluetoothGattCallback = new BluetoothGattCallback() {
		// Shared for the whole run; readData matches each reply's serial number against this
		// object's counter.
		private SyncDataCommand mSyncDataCommand = new SyncDataCommand();
		private byte[] mLastCharacteristicData = null;
		private BluetoothGattCharacteristic mBluetoothGattCharacteristic;
		private int mRecordCount;
		private int mCurrentRecordIndex;

		// Acts only on a successful connect of the current, not-timed-out device. Failures and
		// disconnects are ignored here, leaving the connect timeout from scanDevice to fail the
		// device. Then a 10 s timeout for service discovery is armed, and mCurrentCheck is
		// switched so a failure from here on is not reported as a connect failure.
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			super.onConnectionStateChange(gatt, status, newState);
			appendLog("onConnectionStateChange--->" + "   status=" + status + "    newState=" + newState);
			String deviceName = gatt.getDevice().getName();
			if (deviceName != null) {
				BowlHardware stateBowlHardware = mNeedConnectHardwares.get(deviceName);
				if (stateBowlHardware != null && !stateBowlHardware.isTimeout() && !isStop) {
					if (mCurrentBowlHardware != null && deviceName.equals(mCurrentBowlHardware.getName())) {
						if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
							final BowlHardware hardware = stateBowlHardware;
							appendLog("连接成功,开始扫描服务--->" + deviceName);
							mBluetoothGattCharacteristic = null;
							checkTimeOut(hardware, System.currentTimeMillis(), 10000);
							mCurrentCheck = KEY_CHECK_OTHER;
							gatt.discoverServices();
						}
					}
				}
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			appendLog("onServicesDiscovered--->" + "    status=" + status);
			if (status == BluetoothGatt.GATT_SUCCESS) {
				String deviceName = gatt.getDevice().getName();
				if (deviceName != null && mCurrentBowlHardware != null && deviceName.equals(mCurrentBowlHardware.getName())) {
					BowlHardware stateBowlHardware = mNeedConnectHardwares.get(deviceName);
					if (stateBowlHardware != null && !stateBowlHardware.isTimeout() && !isStop) {
						final BowlHardware hardware = stateBowlHardware;
						List<BluetoothGattService> bluetoothGattServices = gatt.getServices();
						if (bluetoothGattServices != null) {
							for (BluetoothGattService bluetoothGattService : bluetoothGattServices) {
								if (bluetoothGattService.getUuid().toString().toUpperCase().equals(BowlHardware.SERVICE_UUID.toString().toUpperCase())) {
									appendLog("找到指定服务--->");
									for (BluetoothGattCharacteristic bluetoothGattCharacteristic : bluetoothGattService.getCharacteristics()) {
										if (bluetoothGattCharacteristic.getUuid().toString().toUpperCase()
												.equals(BowlHardware.CHARACTERISTIC_UUID.toString().toUpperCase())) {
											appendLog("找到指定特征--->");
											mBluetoothGattCharacteristic = bluetoothGattCharacteristic;
											break;
										} else {
											appendLog("发现特征--->" + bluetoothGattCharacteristic.getUuid().toString());
										}
									}
									break;
								} else {
									appendLog("发现服务--->" + bluetoothGattService.getUuid().toString());
								}
							}
						}
						if (mBluetoothGattCharacteristic != null) {
							// Enables notifications locally and writes the descriptor so the
							// device sends them; all replies then arrive through
							// onCharacteristicChanged.
							mBluetoothGatt.setCharacteristicNotification(mBluetoothGattCharacteristic, true);
							BluetoothGattDescriptor descriptor = mBluetoothGattCharacteristic.getDescriptor(BowlHardware.DESCRIPTOR_UUID);
							if (descriptor != null) {
								byte[] val = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
								descriptor.setValue(val);
								mBluetoothGatt.writeDescriptor(descriptor);
							}
							// The first command is posted 500 ms later on the main thread, and
							// skipped if the device timed out or the run stopped meanwhile.
							MainThreadExecutor.getInstance().executeDelayed(new Runnable() {

								@Override
								public void run() {
									if (!hardware.isTimeout() && !isStop) {
										// if the set-time reply does not arrive in time, go on with the record count
										checkTimeOut(hardware, System.currentTimeMillis(), new Runnable() {

											@Override
											public void run() {
												mRecordCount = 0;
												// By the time this fallback runs, CheckRunnable has
												// already cleared the current hardware and key; this
												// call sets them again with a new key and a 1.5 s
												// limit.
												checkTimeOut(hardware, System.currentTimeMillis(), 1500);
												String getRecordCountCommand = mSyncDataCommand.getGetRecordCountCommand();
												appendLog("发送获取数据数量的命令--->" + getRecordCountCommand);
												writeGatt(mBluetoothGattCharacteristic, getRecordCountCommand);
											}
										}, 1500);
										// The timeout is armed before the write, so the new
										// timeout that readData arms on the reply replaces it
										// rather than the other way round.
										String setTimeCommand = mSyncDataCommand.getSetTimeCommand();
										appendLog("发送设置时间的命令--->" + setTimeCommand + ",时间为-->"
												+ SyncDataCommand.getWeightTime(mSyncDataCommand.getData(setTimeCommand).substring(0, 12)));
										writeGatt(mBluetoothGattCharacteristic, setTimeCommand);
									}
								}
							}, 500);
						}
					}
				}
			}
		}

		// Only notifications from the current, not-timed-out device reach readData.
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			String deviceName = gatt.getDevice().getName();
			if (deviceName != null && mCurrentBowlHardware != null && deviceName.equals(mCurrentBowlHardware.getName())) {
				BowlHardware stateBowlHardware = mNeedConnectHardwares.get(deviceName);
				if (stateBowlHardware != null && !stateBowlHardware.isTimeout() && !isStop) {
					byte[] result = characteristic.getValue();
					appendLog("onCharacteristicChanged--->" + HexString.bufferToHex(result));
					readData(stateBowlHardware, result);
				}
			}
		};

		// Only logs; reads are not part of the exchange.
		public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicRead(gatt, characteristic, status);
			appendLog("onCharacteristicRead--->" + status + "   Properties" + characteristic.getProperties() + "   Permissions"
					+ characteristic.getPermissions());
		};

		// Only logs; the flow waits for the notification reply, not for the write to complete.
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			super.onCharacteristicWrite(gatt, characteristic, status);
			appendLog("onCharacteristicWrite--->" + status + "   Properties" + characteristic.getProperties() + "   Permissions"
					+ characteristic.getPermissions());
		};

		// Drops a notification whose bytes equal the previous one, then parses it and checks
		// serial number and version; only mainMsg 2 replies act, chosen by subMsg. Each step arms
		// a new 1.5 s timeout before writing the next command, so an unanswered step fails the
		// device through CheckRunnable.
		private void readData(final BowlHardware hardware, byte[] data) {
			if (mLastCharacteristicData == null || !Arrays.equals(mLastCharacteristicData, data)) {
				mLastCharacteristicData = data;
				String characteristicData = mSyncDataCommand.parserResult(mLastCharacteristicData);
				if (characteristicData != null) {
					appendLog("收到数据答复--->" + characteristicData);
					int serialNum = mSyncDataCommand.getSerialNum(characteristicData);
					// If getCurrentSeriaNum() returns 6, only a reply with serial 5 passes; any
					// other reply is only logged.
					if (mSyncDataCommand.getCurrentSeriaNum() - 1 == serialNum) {
						appendLog("serialNum校验成功--->" + characteristicData);
						String version = mSyncDataCommand.getVersion(characteristicData);
						if (mSyncDataCommand.getCurrentVersion().equals(version)) {
							appendLog("version校验成功--->" + characteristicData);
							int mainMsg = mSyncDataCommand.getMainMsg(characteristicData);
							appendLog("mainMsg--->" + mainMsg);
							int subMsg = mSyncDataCommand.getSubMsg(characteristicData);
							appendLog("subMsg--->" + subMsg);
							if (mainMsg == 2) {
								String content = mSyncDataCommand.getData(characteristicData);
								if (subMsg == 1) {
									appendLog("收到设置时间答复--->" + "命令用时：" + (System.currentTimeMillis() - mCurrentCheckTimeOutKey)
											+ "毫秒");
									// Java bytes are signed, so the first two hex digits give a
									// value from -128 to 127; "FF" arrives as -1.
									int power = HexString.hexToBuffer(content.substring(0, 2))[0];
									callOnGetPower(hardware, power, mSyncDataListener);
									mRecordCount = 0;
									checkTimeOut(hardware, System.currentTimeMillis(), 1500);
									String getRecordCountCommand = mSyncDataCommand.getGetRecordCountCommand();
									appendLog("发送获取数据数量的命令--->" + getRecordCountCommand);
									writeGatt(mBluetoothGattCharacteristic, getRecordCountCommand);
								} else if (subMsg == 3) {
									// Taken from the first four characters of the data; the next
									// step depends only on whether it is above zero.
									mRecordCount = SyncDataCommand.hexStringToInt(content.substring(0, 4));
									appendLog("收到数量命令答复--->" + "数量：" + mRecordCount + ",命令用时：" + (System.currentTimeMillis() - mCurrentCheckTimeOutKey)
											+ "毫秒");
									// Zero or below marks the device synced and reports success
									// with a total of 0; no delete command is sent.
									if (mRecordCount <= 0) {
										appendLog("数据为空,同步完毕--->");
										hardware.setSynced(true);
										callOnSuccess(hardware, 0, mSyncDataListener);
										next();
									} else {
										mCurrentRecordIndex = 0;
										checkTimeOut(hardware, System.currentTimeMillis(), 1500);
										String getRecordCommand = mSyncDataCommand.getGetRecordCommand(mCurrentRecordIndex);
										appendLog("发送获取重量命令--->" + getRecordCommand);
										writeGatt(mBluetoothGattCharacteristic, getRecordCommand);
									}
								} else if (subMsg == 2) {
									// Data layout as read here: characters 0-4 the index, 4-16
									// passed to getWeightTime, 16-20 the weight, so content must
									// be at least 20 characters long.
									int recordIndex = SyncDataCommand.hexStringToInt(content.substring(0, 4));
									int weight = SyncDataCommand.getWeight(content.substring(16, 20));
									// A reply for another index is only logged and no new request
									// is sent, so the pending 1.5 s timeout fails the device.
									if (mCurrentRecordIndex == recordIndex) {
										appendLog("收到重量命令答复--->" + (mCurrentRecordIndex + 1) + "/" + mRecordCount + "，命令用时："
												+ (System.currentTimeMillis() - mCurrentCheckTimeOutKey) + "毫秒");
										appendLog("保存重量记录--->" + content + ",时间为-->" + SyncDataCommand.getWeightTime(content.substring(4, 16))
												+ ",重量-->" + weight);
										// The whole content string is saved with the account,
										// name, version and MAC before progress is reported.
										BowlController.getInstance().saveRecordToFile(
												AccountManager.getInstance().getLoginAccount(), hardware.getName(), version, hardware.getFormatMac(),
												content, null);
										callOnProgress(hardware, recordIndex + 1, mRecordCount, mSyncDataListener);
										// With mRecordCount 3, replies for indexes 0 and 1 request
										// the next index, and the reply for index 2 sends the
										// delete command, so the delete is sent only after indexes
										// 0 to 2 were each saved in turn.
										if (recordIndex == mRecordCount - 1) {
											checkTimeOut(hardware, System.currentTimeMillis(), 1500);
											String deleteRecordCommand = mSyncDataCommand.getDeleteRecordCommand();
											appendLog("发送删除记录命令--->" + deleteRecordCommand);
											writeGatt(mBluetoothGattCharacteristic, deleteRecordCommand);
										} else {
											mCurrentRecordIndex++;
											checkTimeOut(hardware, System.currentTimeMillis(), 1500);
											String getRecordCommand = mSyncDataCommand.getGetRecordCommand(mCurrentRecordIndex);
											appendLog("发送获取重量命令--->" + getRecordCommand);
											writeGatt(mBluetoothGattCharacteristic, getRecordCommand);
										}
									} else {
										appendLog("重量顺序数校验失败--->" + mCurrentRecordIndex + "--" + recordIndex);
									}
								} else if (subMsg == 4) {
									// Success reports mRecordCount as the total.
									appendLog("收到删除命令答复--->" + "命令用时：" + (System.currentTimeMillis() - mCurrentCheckTimeOutKey) + "毫秒");
									hardware.setSynced(true);
									callOnSuccess(hardware, mRecordCount, mSyncDataListener);
									next();
								}
							}
						} else {
							appendLog("version校验失败--->" + "   " + mSyncDataCommand.getCurrentVersion() + " --- " + version);
						}
					} else {
						appendLog("serialNum校验失败--->" + "   " + (mSyncDataCommand.getCurrentSeriaNum() - 1) + " --- " + serialNum);
					}
				}
			}
		}
	};

	/**
	 * Closes the previous scan and GATT and clears the timeout first, so pending checks from the
	 * last device do nothing. The next entry is taken in HashMap iteration order, not list order.
	 * Both branches arm a 10 s timeout first, because scanDevice connects only to the name that
	 * checkTimeOut stored in mCurrentBowlHardware.
	 */
	private void next() {
		if (!isStop) {
			if (BluetoothUtils.isBluetoothOn(mContext) && BluetoothUtils.isBluetoothLeSupported(mContext)) {
				mBluetoothAdapter.stopLeScan(mLeScanCallback);
				closeGatt();
				mCurrentBowlHardware = null;
				mCurrentCheckTimeOutKey = 0;
				BowlHardware stateBowlHardware = null;
				Set<String> keys = mNeedConnectHardwares.keySet();
				for (String key : keys) {
					BowlHardware hardware = mNeedConnectHardwares.get(key);
					if (hardware != null && !hardware.isTimeout() && !hardware.isSynced()) {
						stateBowlHardware = hardware;
						appendLog("有未同步的设备--->" + hardware.getName());
						break;
					}
				}
				if (stateBowlHardware != null) {
					final BowlHardware hardware = stateBowlHardware;
					appendLog("开始扫描未同步的设备--->" + hardware.getName());
					callOnStart(hardware, mSyncDataListener);
					// A device cached from an earlier scan is connected directly, without
					// scanning.
					if (mScanedDevices.containsKey(hardware.getName())) {
						BluetoothDevice bluetoothDevice = mScanedDevices.get(hardware.getName());
						checkTimeOut(hardware, System.currentTimeMillis(), 10000);
						scanDevice(bluetoothDevice);
					} else {
						checkTimeOut(hardware, System.currentTimeMillis(), 10000);
						mBluetoothAdapter.startLeScan(mLeScanCallback);
					}
				} else {
					appendLog("没有未同步的设备,同步结束--->");
					// The count is the map size, which includes devices that timed out.
					callOnCompleteAll(mNeedConnectHardwares.size(), mSyncDataListener);
					stopAndRelease();
				}
			} else {
				appendLog("蓝牙不可用或不支持BLE--->");
				// The error text differs between Bluetooth being off and LE being unsupported.
				if (!BluetoothUtils.isBluetoothOn(mContext)) {
					callOnBluetoothException(new ClientException(PetStringUtil.getString(R.string.pet_text_3000)), mSyncDataListener);
				} else {
					callOnBluetoothException(new ClientException(PetStringUtil.getString(R.string.pet_text_2128)), mSyncDataListener);
				}
				stopAndRelease();
			}

		}
	}

	/**
	 * Each call is wrapped on its own, so close() still runs if disconnect() throws; exceptions
	 * are dropped.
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

	private BluetoothGatt mBluetoothGatt;

	/**
	 * Posted to AsyncQueueExecutor with a 10 ms delay and uses whatever mBluetoothGatt holds when
	 * it runs. The hex command is turned into bytes; a failed write is only logged and not
	 * retried, so the step's timeout decides.
	 */
	private void writeGatt(final BluetoothGattCharacteristic bluetoothGattCharacteristic, final String command) {
		AsyncQueueExecutor.getInstance().executeDelayed(new Runnable() {

			@Override
			public void run() {
				if (mBluetoothGatt != null && bluetoothGattCharacteristic != null) {
					mBluetoothGatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
					bluetoothGattCharacteristic.setValue(HexString.hexToBuffer(command));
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
	 * Always logged; the TextView append is posted to the main thread and rechecked there because
	 * the view can be cleared meanwhile.
	 */
	private void appendLog(String log) {
		LogUtils.d("SyncDataRunnable", log);
		if (mLogTextView != null) {
			final String finalLog = log;
			MainThreadExecutor.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					if (mLogTextView != null) {
						mLogTextView.append(finalLog);
						mLogTextView.append("\n\n");
					}
				}
			});
		}
	}

	/**
	 * Acts only if the run is not stopped and both the hardware name and the key are still
	 * current; any later checkTimeOut, next() or stop makes it a no-op. With a fallback runnable
	 * that runs instead; without one the device is marked timed out and synced so next() skips it,
	 * onFail is reported, and the run moves on.
	 */
	private class CheckRunnable implements Runnable {
		private BowlHardware hardware;
		private long timeOutKey;
		private Runnable runnable;

		public CheckRunnable(BowlHardware hard, long key, Runnable runnable) {
			this.hardware = hard;
			this.timeOutKey = key;
			this.runnable = runnable;
		}

		@Override
		public void run() {
			if (!isStop && mCurrentBowlHardware != null && mCurrentBowlHardware.getName().equals(hardware.getName())
					&& timeOutKey == mCurrentCheckTimeOutKey) {
				appendLog("设备--->" + hardware.getName() + "   发生超时--->" + timeOutKey);
				mCurrentBowlHardware = null;
				mCurrentCheckTimeOutKey = 0;
				if (runnable != null) {
					runnable.run();
				} else {
					hardware.setTimeout(true);
					hardware.setSynced(true);
					if (mCurrentCheck == KEY_CHECK_CONNECT) {
						callOnFail(hardware, true, mSyncDataListener);
					} else {
						callOnFail(hardware, false, mSyncDataListener);
					}
					next();
				}
			}
		}
	}

	/**
	 * The delay never drops below 1000 ms: 500 becomes 1000, 1500 stays 1500. The key is the
	 * current time in milliseconds at the call.
	 */
	private void checkTimeOut(BowlHardware hard, long key, Runnable runnable, int timeOut) {
		mCurrentBowlHardware = hard;
		mCurrentCheckTimeOutKey = key;
		MainThreadExecutor.getInstance().executeDelayed(new CheckRunnable(hard, key, runnable), Math.max(timeOut, 1000));
	}

	/**
	 * Same as above with no fallback, so expiry fails the device.
	 */
	private void checkTimeOut(BowlHardware hard, long key, int timeOut) {
		mCurrentBowlHardware = hard;
		mCurrentCheckTimeOutKey = key;
		MainThreadExecutor.getInstance().executeDelayed(new CheckRunnable(hard, key, null), Math.max(timeOut, 1000));
	}

	/**
	 * Caches the device under its name, but connects only when the name equals the current
	 * hardware, which next() sets by arming its timeout first. It then stops the scan, stores the
	 * MAC, arms a 10 s connect timeout and connects with autoConnect false.
	 */
	private void scanDevice(BluetoothDevice bluetoothDevice) {
		String name = bluetoothDevice.getName();
		if (!TextUtils.isEmpty(name)) {

			if (!mScanedDevices.containsKey(name)) {
				appendLog("扫描到设备 name--->" + name);
				mScanedDevices.put(name, bluetoothDevice);
			}
			if (mCurrentBowlHardware != null && name.equals(mCurrentBowlHardware.getName())) {
				BowlHardware stateBowlHardware = mNeedConnectHardwares.get(name);
				if (stateBowlHardware != null && !stateBowlHardware.isTimeout() && !isStop) {
					appendLog("扫描到小碗设备,开始连接--->" + name + " MAC地址为：" + bluetoothDevice.getAddress());
					stateBowlHardware.setMac(bluetoothDevice.getAddress());
					final BowlHardware hardware = stateBowlHardware;
					mBluetoothAdapter.stopLeScan(mLeScanCallback);
					checkTimeOut(hardware, System.currentTimeMillis(), 10000);
					mCurrentCheck = KEY_CHECK_CONNECT;
					mBluetoothGatt = bluetoothDevice.connectGatt(mContext, false, mBluetoothGattCallback);
				}
			}
		}
	}

	/**
	 * Like every callOn* method below, this posts to the main thread and is skipped once stopped
	 * or without a listener.
	 */
	private void callOnStartAll(final SyncDataListener l) {
		if (!isStop && l != null) {
			MainThreadExecutor.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					l.onStartAll();
				}
			});
		}
	}

	private void callOnStart(final BowlHardware hard, final SyncDataListener l) {
		if (!isStop && l != null) {
			MainThreadExecutor.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					l.onStart(hard);
				}
			});
		}
	}

	private void callOnGetPower(final BowlHardware hard, final int power, final SyncDataListener l) {
		if (!isStop && l != null) {
			MainThreadExecutor.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					l.onGetPower(hard, power);
				}
			});
		}
	}

	private void callOnProgress(final BowlHardware hard, final int curr, final int total, final SyncDataListener l) {
		if (!isStop && l != null) {
			MainThreadExecutor.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					l.onProgress(hard, curr, total);
				}
			});
		}
	}

	private void callOnSuccess(final BowlHardware hard, final int total, final SyncDataListener l) {
		if (!isStop && l != null) {
			MainThreadExecutor.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					l.onSuccess(hard, total);
				}
			});
		}
	}

	private void callOnFail(final BowlHardware hard, final boolean isConnectFail, final SyncDataListener l) {
		if (!isStop && l != null) {
			MainThreadExecutor.getInstance().execute(new Runnable() {

				@Override
				public void run() {
					l.onFail(hard, isConnectFail);
				}
			});
		}
	}

	/**
	 * Clears the run state even without a listener; next() calls stopAndRelease() right after.
	 */
	private void callOnCompleteAll(final int hardwareCount, final SyncDataListener l) {
		if (!isStop) {
			isSyncing = false;
			mCurrentBowlHardware = null;
			mCurrentCheckTimeOutKey = 0;
			if (l != null) {
				MainThreadExecutor.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						l.onCompleteAll(hardwareCount);
					}
				});
			}
		}
	}

	/**
	 * Clears the run state like callOnCompleteAll; next() then calls stopAndRelease().
	 */
	private void callOnBluetoothException(final ClientException e, final SyncDataListener l) {
		if (!isStop) {
			isSyncing = false;
			mCurrentBowlHardware = null;
			mCurrentCheckTimeOutKey = 0;
			if (l != null) {
				MainThreadExecutor.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						l.onBluetoothException(e);
					}
				});
			}
		}
	}

	/**
	 * Every method is called on the main thread; onFail's flag is true only for a timeout during
	 * the connect step.
	 */
	public static interface SyncDataListener {
		public void onStartAll();

		public void onStart(BowlHardware hardware);

		public void onGetPower(BowlHardware hardware, int power);

		public void onProgress(BowlHardware hardware, int curr, int total);

		public void onSuccess(BowlHardware hardware, int total);

		public void onFail(BowlHardware hardware, boolean isConnectFail);

		public void onCompleteAll(int hardwareCount);

		public void onBluetoothException(ClientException e);
	}

}

/*
 * The lifecycle drives scanning. onSafeCreate checks the extras and BLE support and builds the
 * list and the DeviceScanTask. onSafePostCreate asks for Bluetooth and registers a state receiver,
 * onSafeResume starts the scan and onSafeStop stops it. Scan results arrive through the listener,
 * which drops devices whose name matches a bowl already bound to a pet; the rest are added to or
 * removed from mBowlDevices on the UI thread. A tap stops scanning and runs BowlBindSyncRunnable,
 * whose success hands the MAC to bindRequest; the server reply closes the screen and posts
 * BowlBindStatusChangeEvent.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlInfo;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.ble.bean.BaseHardwareBean;
import dravidor.client.android.hardware.library.ble.bean.BowlHardwareBean;
import dravidor.client.android.hardware.library.ble.runnable.BowlBindSyncRunnable;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.BowlBindStatusChangeEvent;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.beibei.view.BlueToothWaveView;
import dravidor.client.android.hardware.ui.bowl.adapteritem.BowlDeviceItem;
import dravidor.client.android.hardware.ui.bowl.runnable.DeviceScanTask;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * Scans for nearby bowls that no pet in the list has bound yet. Tapping one syncs it over BLE (set
 * time, clear records, read the MAC) and then binds it to the pet with BowlController.deviceBind.
 */
public class BindBowlActivity extends PetstarActivity {

    /**
     * Request code that onSafeActivityResult matches against the enable-Bluetooth prompt sent from
     * onSafePostCreate.
     */
    private static final int BLUE_TOOTH_ENABLE_REQUEST = 1011;

    private BindBowlAdapter mBindAdapter;
    private DeviceScanTask mDeviceScanTask;
    private BlueToothWaveView mBlueToothWaveView;
    private BlueReceive mBlueReceive = new BlueReceive();
    /**
     * Holds the sync in progress so onSafeRelease can stop it; it is replaced by a new runnable on
     * each tap.
     */
    private BowlBindSyncRunnable mBindSyncRunnable;
    /**
     * The pending deviceBind request; it is cancelled before a new one is made and again on
     * release.
     */
    private Controller mController;
    /**
     * The pet that will receive the bowl; it is required, and the screen closes without it.
     */
    private PetBean mUnBindPet;
    /**
     * May be null, in which case no scanned device is filtered out as already bound.
     */
    private PetListBean mPetListBean;
    /**
     * Backing list for the adapter; it is changed only inside runOnUiThread blocks and handed back
     * whole through setData.
     */
    private List<BowlInfo> mBowlDevices = new ArrayList<BowlInfo>();

    public static void launch(Activity activity, PetBean pet, PetListBean petListBean) {
        if (activity != null) {
            Intent intent = new Intent(activity, BindBowlActivity.class);
            intent.putExtra("petBean", pet);
            intent.putExtra("petListBean", petListBean);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        // Both extras come from launch; a missing pet ends the screen, while a missing list only
        // turns off the bound-bowl filter.
        mUnBindPet = (PetBean) getIntent().getSerializableExtra("petBean");
        mPetListBean = (PetListBean) getIntent().getSerializableExtra("petListBean");
        if (mUnBindPet == null) {
            finish();
            return;
        }
        // Checked before setContentView, so an unsupported phone never builds the layout or the
        // scan task.
        if (!BluetoothUtils.isBluetoothLeSupported(this)) {
            ToastUtils.show(this, PetStringUtil.getString(R.string.not_support_ble));
            finish();
            return;
        }
        setContentView(R.layout.activity_liuliu_bind);

        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.bind_bowl));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mBlueToothWaveView = (BlueToothWaveView) findViewById(R.id.view_bluetooth_wave);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // The adapter starts empty; rows appear as the scan listener fills mBowlDevices.
        mBindAdapter = new BindBowlAdapter(null);
        recyclerView.setAdapter(mBindAdapter);
        // Sets the wave animation for the current Bluetooth state; the scan itself starts in
        // onSafeResume.
        setBluetoothUI();
        initScanTask();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // The answer arrives in onSafeActivityResult, and the receiver registered below also
        // reacts to the resulting state change.
        BluetoothUtils.askUserToEnableBluetoothForResult(getActivity(), BLUE_TOOTH_ENABLE_REQUEST);
        registerReceiver(mBlueReceive, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
    }

    /**
     * The bowl's advertised name is its device id (BowlSyncDataRunnable connects by that name). No
     * name prefix for bowls is known, so every named device is listed; a device without the bowl
     * service fails in the sync step.
     */
    private void initScanTask() {
        mDeviceScanTask = new DeviceScanTask(this, new DeviceScanTask.DeviceDiscoverListener() {
            @Override
            public void newDeviceFind(BluetoothDevice device) {
                String deviceName = device.getName();
                // Skips a device whose name equals the bowl id of a pet whose status is
                // ONLINE_STATUS_BIND; bowls with any other status stay listed.
                if (mPetListBean != null && mPetListBean.pets != null) {
                    for (PetBean pet : mPetListBean.pets) {
                        if (pet.bowlInfo != null && pet.bowlInfo.onlineStatus == BowlInfo.ONLINE_STATUS_BIND
                                && TextUtils.equals(pet.bowlInfo.id, deviceName)) {
                            return;
                        }
                    }
                }
                // The advertised name becomes both the id and the display name; the id is later
                // used for the BLE sync and the server bind.
                final BowlInfo bowlInfo = new BowlInfo();
                bowlInfo.id = deviceName;
                bowlInfo.name = deviceName;
                // Listener callbacks are moved to the UI thread because mBowlDevices and the
                // adapter are only touched there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Repeat discoveries are dropped by contains, which depends on BowlInfo's
                        // equality.
                        if (!mBowlDevices.contains(bowlInfo)) {
                            mBowlDevices.add(bowlInfo);
                            mBindAdapter.setData(mBowlDevices);
                        }
                    }
                });
            }

            @Override
            public void deviceDismiss(final String deviceName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Removes the first match and breaks at once; going on with the for-each
                        // after remove would throw ConcurrentModificationException.
                        for (BowlInfo bowlInfo : mBowlDevices) {
                            if (TextUtils.equals(bowlInfo.id, deviceName)) {
                                mBowlDevices.remove(bowlInfo);
                                mBindAdapter.setData(mBowlDevices);
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public String getNameStartWith() {
                return "";
            }
        });
    }

    /**
     * Shows the keep-close hint when Bluetooth is on and the other hint when it is off; the
     * isRunning checks keep a running wave from restarting and a stopped one from stopping again.
     */
    private void setBluetoothUI() {
        if (BluetoothUtils.isBluetoothOn(getActivity())) {
            if (!mBlueToothWaveView.isRunning()) {
                mBlueToothWaveView.start(true, PetStringUtil.getString(R.string.close_phone_to_bowl));
            }
        } else if (mBlueToothWaveView.isRunning()) {
            mBlueToothWaveView.stop(false, PetStringUtil.getString(R.string.beibei_text_1014));
        }
    }

    private void startScanDevice() {
        // Scanning needs both a built task and Bluetooth turned on; resume, the receiver, the
        // activity result and a failed sync all go through this check.
        if (mDeviceScanTask != null && BluetoothUtils.isBluetoothOn(this)) {
            mDeviceScanTask.startLeScan();
        }
    }

    /**
     * Stopping does not check the Bluetooth state, so it still runs after Bluetooth is switched
     * off.
     */
    private void stopScanDevice() {
        if (mDeviceScanTask != null) {
            mDeviceScanTask.stopLeScan();
        }
    }

    @Override
    protected void onSafeResume() {
        super.onSafeResume();
        startScanDevice();
    }

    @Override
    protected void onSafeStop() {
        // The scan stops while the screen is hidden and starts again in onSafeResume.
        super.onSafeStop();
        stopScanDevice();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // unregisterReceiver throws for a receiver that is not registered, and the empty catch
        // absorbs that.
        try {
            unregisterReceiver(mBlueReceive);
        } catch (Exception e) {
        }
        if (mDeviceScanTask != null) {
            mDeviceScanTask.release();
        }
        if (mBindSyncRunnable != null) {
            mBindSyncRunnable.stopAndRelease();
        }
        cancelController(mController);
        getDialogModule().dismissDialog();
    }

    /**
     * The MAC sent to the server comes only from a successful BLE sync, as in
     * LiuliuBindDetailActivity.
     */
    private void bindSyncData(final BowlInfo bowlInfo) {
        // A null adapter shows the retry toast, and no scan is stopped and no sync started.
        BluetoothAdapter bluetoothAdapter = BluetoothUtils.getBluetoothAdapter(getContext());
        if (bluetoothAdapter == null) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.ble_connect_fail_please_again));
            return;
        }
        // Scanning is paused for the sync and restarts only from onFail, not after
        // onBluetoothException or success.
        stopScanDevice();
        // The runnable targets the bowl by its scanned id.
        mBindSyncRunnable = new BowlBindSyncRunnable(getContext(), bluetoothAdapter, new BowlHardwareBean(bowlInfo.id));
        mBindSyncRunnable.setBowlBindSyncListener(new BowlBindSyncRunnable.BowlBindSyncListener() {
            @Override
            public void onStart(BaseHardwareBean hardwareBean) {
                getDialogModule().showProgressDialog(getString(R.string.data_requesting), false);
            }

            @Override
            public void onSuccess(BaseHardwareBean hardwareBean) {
                // getFormatMac gives the MAC read during the sync; the progress dialog from
                // onStart stays up through the server request.
                bindRequest(bowlInfo, hardwareBean.getFormatMac());
            }

            @Override
            public void onFail(BaseHardwareBean hardwareBean) {
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.ble_connect_fail_please_again));
                // Resumes scanning so the user can tap the bowl again.
                startScanDevice();
            }

            @Override
            public void onBluetoothException(ClientException e) {
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
        mBindSyncRunnable.start();
    }

    private void bindRequest(final BowlInfo bowlInfo, String formatMac) {
        // Any earlier bind request is cancelled, so only one reply can act on this screen.
        cancelController(mController);
        mController = BowlController.getInstance().deviceBind(getLoginAccount(), bowlInfo.id, mUnBindPet.id, formatMac, new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean result) {
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), String.format(PetStringUtil.getString(R.string.bind_success_tip), mUnBindPet.name));
                // The pet and bowl are updated and the event posted after finish;
                // BowlChoosePetListActivity listens for the event and closes too.
                finish();
                // The local objects are marked bound, so receivers of the event see the new
                // pairing.
                bowlInfo.onlineStatus = BowlInfo.ONLINE_STATUS_BIND;
                mUnBindPet.bowlInfo = bowlInfo;
                EventBusUtil.getInstance().getCommonEventBus().post(new BowlBindStatusChangeEvent(mUnBindPet, bowlInfo));
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // Dismisses the dialog left by the sync; the screen stays open with scanning still
                // stopped.
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }
        });
    }

    private class BindBowlAdapter extends CommonRcvAdapter<BowlInfo> {

        BindBowlAdapter(List<BowlInfo> list) {
            super(list);
        }

        @Override
        public AdapterItem<BowlInfo> onCreateItem(int viewType) {
            return new BowlDeviceItem(getContext()) {
                @Override
                public void onClickItem(BowlInfo model, int position) {
                    super.onClickItem(model, position);
                    // Uses the clicked model, or the row at position when the item passes null.
                    bindSyncData(model != null ? model : getData().get(position));
                }
            };
        }
    }

    private class BlueReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only Bluetooth on/off changes are registered; the wave is updated and scanning
            // follows the new state.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                setBluetoothUI();
                if (BluetoothUtils.isBluetoothOn(BindBowlActivity.this)) {
                    startScanDevice();
                } else {
                    stopScanDevice();
                }
            }
        }
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // Starts scanning on RESULT_OK and stops it otherwise; startScanDevice still checks that
        // Bluetooth is on.
        if (requestCode == BLUE_TOOTH_ENABLE_REQUEST) {
            if (resultCode == RESULT_OK) {
                startScanDevice();
            } else {
                stopScanDevice();
            }
        }
    }
}

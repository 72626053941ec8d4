/*
 * Lets the user pick a nearby Bluetooth LE device to bind to one pet. The pet and the full pet
 * list arrive as intent extras, and a DeviceScanTask built in initData reports devices found and
 * lost. Its callbacks post to the main thread to update mLiuliuDevices, the adapter and the
 * searching hint. Scanning runs only while the screen is in front and Bluetooth is on:
 * onSafeResume and onSafeStop start and stop it, and both the enable-Bluetooth result and a
 * receiver for adapter state changes switch it in between. Tapping a row opens
 * LiuliuBindDetailActivity for a result, and a bind success there closes this screen too.
 */
package dravidor.client.android.hardware.ui.liuliu;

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

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.LiuliuInfo;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.beibei.view.BlueToothWaveView;
import dravidor.client.android.hardware.ui.bowl.runnable.DeviceScanTask;
import dravidor.client.android.hardware.ui.liuliu.adapteritem.LiuliuBindPetItem;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LiuliuBindActivity extends PetstarActivity {

    /**
     * Request code for the system prompt to turn Bluetooth on; onSafeActivityResult matches on it
     * to start or stop scanning.
     */
    private static final int BLUE_TOOTH_ENABLE_REQUEST = 1010;

    private RecyclerView mRecyclerView;

    private BindLiuliuAdapter mBindAdapter;

    private DeviceScanTask mDeviceScanTask;

    private BlueToothWaveView mBlueToothWaveView;

    /**
     * Created with the activity so the same instance is registered in onSafePostCreate and
     * unregistered in onSafeRelease.
     */
    private BlueReceive mBlueReceive = new BlueReceive();

    /**
     * Pet the chosen device will be bound to; a missing extra ends the activity in onSafeCreate.
     */
    private PetBean mUnBindPet;
    /**
     * Every pet of the account, read only to skip scanned devices that some pet already holds;
     * when it is null or empty, newDeviceFind adds nothing, so no device is ever listed.
     */
    private PetListBean mPetListBean;

    /**
     * Devices currently shown, in discovery order; read and changed only inside runOnUiThread
     * callbacks.
     */
    private List<LiuliuInfo> mLiuliuDevices = new ArrayList<LiuliuInfo>();


    /**
     * Does nothing when activity is null; both beans go in as Serializable extras under the keys
     * onSafeCreate reads back.
     */
    public static void launch(Activity activity, PetBean pet, PetListBean petListBean) {
        if (activity != null) {
            Intent intent = new Intent(activity, LiuliuBindActivity.class);
            intent.putExtra("petBean", pet);
            intent.putExtra("petListBean", petListBean);
            activity.startActivity(intent);
        }
    }


    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mUnBindPet = (PetBean) getIntent().getSerializableExtra("petBean");
        mPetListBean = (PetListBean) getIntent().getSerializableExtra("petListBean");

        // Without a target pet there is nothing to bind, so the screen closes before any layout is
        // set.
        if (mUnBindPet == null) {
            finish();
            return;
        }

        // On this path setContentView and the init calls are skipped, so no views, adapter or scan
        // task exist.
        if (!BluetoothUtils.isBluetoothLeSupported(this)) {
            ToastUtils.show(this, PetStringUtil.getString(R.string.not_support_ble));
            finish();
            return;
        }
        setContentView(R.layout.activity_liuliu_bind);
        initTitleBar();
        initView();
        initData();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // The user's answer comes back to onSafeActivityResult under BLUE_TOOTH_ENABLE_REQUEST;
        // the receiver registered next follows any later state change.
        BluetoothUtils.askUserToEnableBluetoothForResult(getActivity(), BLUE_TOOTH_ENABLE_REQUEST);
        registerBlueReceive();
    }

    private void initView() {
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mBlueToothWaveView = (BlueToothWaveView) findViewById(R.id.view_bluetooth_wave);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        // Starts empty; the scan callbacks fill it through setData.
        mBindAdapter = new BindLiuliuAdapter(null);
        mRecyclerView.setAdapter(mBindAdapter);
        // Must run after mBindAdapter is set, since setBluetoothUI asks whether the adapter is
        // empty.
        setBluetoothUI();
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsGone();
        titleBar.setLeftView(PetStringUtil.getString(R.string.pet_text_492));
        titleBar.setTitleView(PetStringUtil.getString(R.string.bind_liuliu));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });


    }

    private void initData() {
        mBindAdapter.setData(null);
        // This listener's methods are the only writers of mLiuliuDevices; the task itself is
        // started and stopped by startScanDevice and stopScanDevice.
        mDeviceScanTask = new DeviceScanTask(this, new DeviceScanTask.DeviceDiscoverListener() {
            @Override
            public void newDeviceFind(BluetoothDevice device) {
                if (mPetListBean != null && mPetListBean.pets != null && !mPetListBean.pets.isEmpty()) {

                    String deviceName = device.getName();

                    //判断该设备是否已绑定
                    for (PetBean pet : mPetListBean.pets) {
                        // Status 2 is the value LiuliuBindDetailActivity.exit sets after a bind,
                        // and the stored liuliuInfo.id is compared with the advertised name, so a
                        // device already held by any pet is dropped here.
                        if (pet.liuliuInfo != null && pet.liuliuInfo.onlineStatus == 2 && TextUtils.equals(pet.liuliuInfo.id, deviceName)) {
                            return;
                        }
                    }

                    LogUtils.e("newDeviceFind : " + device.toString());
                    final LiuliuInfo liuliuInfo = new LiuliuInfo();
                    // The advertised name serves as both id and display name;
                    // LiuliuBindDetailActivity later builds its hardware bean from this id.
                    liuliuInfo.id = deviceName;
                    liuliuInfo.name = deviceName;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Each callback builds a new LiuliuInfo, so whether a repeat sighting
                            // is dropped depends on LiuliuInfo's equals.
                            if (!mLiuliuDevices.contains(liuliuInfo)) {
                                mLiuliuDevices.add(liuliuInfo);
                                mBindAdapter.setData(mLiuliuDevices);

                                // The searching hint shows only while the list is empty and hides
                                // once it has rows.
                                if (mBindAdapter.getData().isEmpty()) {
                                    getUIModule().setViewVisibility(R.id.tv_liuliu_search, View.VISIBLE);
                                } else {
                                    getUIModule().setViewVisibility(R.id.tv_liuliu_search, View.GONE);
                                }
                            }
                        }
                    });
                }
            }

            @Override
            public void deviceDismiss(final String deviceName) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Matches by id, which holds the device name, and removes the first match;
                        // the break right after remove ends the for-each before its iterator would
                        // step over the changed list.
                        for (LiuliuInfo liuliuInfo : mLiuliuDevices) {
                            if (TextUtils.equals(liuliuInfo.id, deviceName)) {
                                mLiuliuDevices.remove(liuliuInfo);
                                mBindAdapter.setData(mLiuliuDevices);

                                if (mBindAdapter.getData().isEmpty()) {
                                    getUIModule().setViewVisibility(R.id.tv_liuliu_search, View.VISIBLE);
                                } else {
                                    getUIModule().setViewVisibility(R.id.tv_liuliu_search, View.GONE);
                                }
                                break;
                            }
                        }
                    }
                });
            }

            @Override
            public String getNameStartWith() {
                // Name prefix handed to the scan task through getNameStartWith.
                return "pedo";
            }
        });
    }

    private void startScanDevice() {
        // Does nothing while Bluetooth is off, so a resume with Bluetooth disabled starts no scan;
        // the state receiver or the enable result starts it later.
        if (mDeviceScanTask != null && BluetoothUtils.isBluetoothOn(this)) {
            mDeviceScanTask.startLeScan();
        }
    }

    private void stopScanDevice() {
        if (mDeviceScanTask != null) {
            mDeviceScanTask.stopLeScan();
        }
    }

    /**
     * Example: Bluetooth off with the wave running stops it with the off message and hides the
     * hint; Bluetooth on with an empty list starts the wave and shows the hint. The isRunning
     * checks keep repeated calls from restarting or re-stopping the animation.
     */
    private void setBluetoothUI() {
        boolean isOn = BluetoothUtils.isBluetoothOn(getActivity());
        if (isOn) {
            if (!mBlueToothWaveView.isRunning()) {
                mBlueToothWaveView.start(true, PetStringUtil.getString(R.string.close_phone_to_liuliu));
            }
        } else {
            if (mBlueToothWaveView.isRunning()) {
                mBlueToothWaveView.stop(false, PetStringUtil.getString(R.string.beibei_text_1014));
            }
        }
        if (isOn) {
            if (mBindAdapter.isDataEmpty()) {
                getUIModule().setViewVisibility(R.id.tv_liuliu_search, View.VISIBLE);
            } else {
                getUIModule().setViewVisibility(R.id.tv_liuliu_search, View.GONE);
            }
        } else {
            getUIModule().setViewVisibility(R.id.tv_liuliu_search, View.GONE);
        }
    }

    /**
     * Scanning is tied to visibility: it starts here and stops in onSafeStop, so it is off while
     * the detail screen is in front.
     */
    @Override
    protected void onSafeResume() {
        super.onSafeResume();
        startScanDevice();
    }

    @Override
    protected void onSafeStop() {
        super.onSafeStop();
        stopScanDevice();
    }

    @Override
    protected void onSafeRelease() {
        // Removes the receiver registered in onSafePostCreate.
        super.onSafeRelease();
        unRegisrerBlueReceive();
    }

    private class BindLiuliuAdapter extends CommonRcvAdapter<LiuliuInfo> {

        protected BindLiuliuAdapter(List<LiuliuInfo> list) {
            super(list);
        }

        @Override
        public AdapterItem<LiuliuInfo> onCreateItem(int i) {
            return new LiuliuBindPetItem() {
                @Override
                public void onClickItem(LiuliuInfo liuliuInfo, int position) {
                    super.onClickItem(liuliuInfo, position);
                    // Request code 8 routes the detail screen's result to the first branch of
                    // onSafeActivityResult.
                    LiuliuBindDetailActivity.launchForResult(LiuliuBindActivity.this.getActivity(), mUnBindPet, liuliuInfo, 8);
                }
            };
        }
    }

    private void registerBlueReceive() {
        IntentFilter filter = new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED);
        registerReceiver(mBlueReceive, filter);
    }

    private void unRegisrerBlueReceive() {
        // unregisterReceiver throws when the receiver is not registered; the exception is
        // discarded so release still completes.
        if (mBlueReceive != null) {
            try {
                unregisterReceiver(mBlueReceive);
            } catch (Exception e) {
            }
        }
    }

    /**
     * Reads the adapter state at call time: on starts scanning, off stops it.
     */
    private void bleStateChange() {
        if (BluetoothUtils.isBluetoothOn(this)) {
            startScanDevice();
        } else {
            stopScanDevice();
        }
    }

    private class BlueReceive extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // The UI is refreshed before scanning is switched, both from the live adapter
                // state rather than the intent extras.
                setBluetoothUI();
                bleStateChange();
            }
        }
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // Result 10 is what LiuliuBindDetailActivity sets after a successful bind, so scanning
        // stops and this screen closes as well.
        if (requestCode == 8 && resultCode == 10) {
            stopScanDevice();
            finish();
        } else if (requestCode == BLUE_TOOTH_ENABLE_REQUEST) {
            // A result other than OK or CANCELED leaves the scan state unchanged.
            if (resultCode == RESULT_OK) {
                startScanDevice();
            } else if (resultCode == RESULT_CANCELED) {
                stopScanDevice();
            }
        }
    }

}

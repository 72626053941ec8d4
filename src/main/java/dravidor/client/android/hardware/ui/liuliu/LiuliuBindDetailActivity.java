/*
 * Confirms binding one scanned device to one pet. A confirm tap makes bindSyncData run a
 * LiuliuBindSyncRunnable over Bluetooth; its success hands the device's formatted MAC to
 * bindRequest, which sends the bind through LiuliuController. The progress dialog opened when the
 * sync starts stays up across both steps and is closed on any failure or in exit. On success the
 * screen returns result 10, updates the pet and posts LiuliuBindStatusChangeEvent.
 */
package dravidor.client.android.hardware.ui.liuliu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.StringUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.LiuliuInfo;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.ble.bean.BaseHardwareBean;
import dravidor.client.android.hardware.library.ble.bean.BowlHardwareBean;
import dravidor.client.android.hardware.library.ble.runnable.LiuliuBindSyncRunnable;
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuBindStatusChangeEvent;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LiuliuBindDetailActivity extends PetstarActivity {

    private LiuliuInfo mLiuliuInfo;

    private PetBean mPetBean;

    /**
     * Latest bind request; cancelled before a new one starts and on release.
     */
    private Controller mController;

    /**
     * Bluetooth sync started by the latest confirm tap; stopped and released in onSafeRelease.
     */
    private LiuliuBindSyncRunnable mBindSyncRunnable;

    /**
     * The caller picks the request code; LiuliuBindActivity uses 8 and checks for result 10.
     */
    public static void launchForResult(Activity activity, PetBean unBindPet, LiuliuInfo liuliuInfo, int requestCode) {
        if (activity != null) {
            Intent intent = new Intent(activity, LiuliuBindDetailActivity.class);
            intent.putExtra("petBean", unBindPet);
            intent.putExtra("liuliuInfo", liuliuInfo);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mPetBean = (PetBean) getIntent().getSerializableExtra("petBean");
        mLiuliuInfo = (LiuliuInfo) getIntent().getSerializableExtra("liuliuInfo");
        // Both beans are read later without checks (name, id, pet id), so either extra missing
        // closes the screen.
        if (mPetBean == null || mLiuliuInfo == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_liuliu_bind_detail);
        initTitleBar();
        initView();
    }

    private void initView() {
        TextView tvBindIllustration;
        String illustration;

        findViewById(R.id.btn_sure).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                bindSyncData();
            }
        });

        // When the device name is empty the id is shown instead; the illustration text also takes
        // the pet's name.
        String showName = mLiuliuInfo.name;
        if (StringUtils.isEmpty(showName)) {
            showName = mLiuliuInfo.id;
        }

        illustration = String.format(getString(R.string.bind_device_illustration), showName, mPetBean.name);
        tvBindIllustration = (TextView) findViewById(R.id.tv_bind_illustration);
        tvBindIllustration.setText(illustration);
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.title_bar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(getString(R.string.sure_bind));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    private void bindRequest(String formatMac) {
        // Cancelling first keeps mController pointing at the newest request only.
        cancelController(mController);
        // Sends the account, pet id, device id and the MAC from the sync; onStart is empty because
        // the dialog is already showing from the sync step.
        mController = LiuliuController.getInstance().bind(getLoginAccount(), mPetBean.id, mLiuliuInfo.id, formatMac, new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {

            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // On failure the dialog closes and the error detail is shown; the screen stays
                // open so the user can confirm again.
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
            }

            @Override
            public void onNext(Controller controller, Boolean result) {
                // Any response without an error counts as success; the Boolean value itself is not
                // checked.
                exit();
            }
        });
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        cancelController(mController);
        // Null when confirm was never tapped.
        if (mBindSyncRunnable != null) {
            mBindSyncRunnable.stopAndRelease();
        }
        getDialogModule().dismissDialog();
    }

    private void bindSyncData() {
        // The hardware bean is keyed by the device id taken from the scanned name.
        BowlHardwareBean bowlBean = new BowlHardwareBean(mLiuliuInfo.id);
        BluetoothAdapter mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(getContext());

        // Without an adapter the sync cannot run, so the user gets the same retry message as a
        // failed connection.
        if (mBluetoothAdapter != null) {
            mBindSyncRunnable = new LiuliuBindSyncRunnable(getContext(), mBluetoothAdapter, bowlBean);
            mBindSyncRunnable.setLiuliuBindSyncListener(new LiuliuBindSyncRunnable.LiuliuBindSyncListener() {
                @Override
                public void onStart(BaseHardwareBean deviceBean) {
                    getDialogModule().showProgressDialog(getString(R.string.data_requesting), false);
                }

                @Override
                public void onSuccess(BaseHardwareBean deviceBean) {
                    // The dialog stays open here; bindRequest's callbacks close it.
                    bindRequest(deviceBean.getFormatMac());

                }

                @Override
                public void onFail(BaseHardwareBean deviceBean) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.ble_connect_fail_please_again));
                }

                // This path closes any progress dialog and shows the error.
                @Override
                public void onBluetoothException(ClientException e) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), e.getDetail());
                }
            });
            mBindSyncRunnable.start();
        } else {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.ble_connect_fail_please_again));
        }

    }

    private void exit() {
        getDialogModule().dismissDialog();
        ToastUtils.show(getContext(), String.format(PetStringUtil.getString(R.string.bind_success_tip), mPetBean.name));
        // The result is set before finish so the caller sees code 10 once this screen closes.
        setResult(10);
        finish();

        // These fields change after finish, which only schedules the close. Status 2 makes
        // LiuliuBindActivity skip this device in later scans, and the device name is replaced by
        // the pet's name before the event carries both beans.
        mPetBean.liuliuInfo = mLiuliuInfo;
        mPetBean.liuliuInfo.name = mPetBean.name;
        mPetBean.liuliuInfo.onlineStatus = 2;
        EventBusUtil.getInstance().getCommonEventBus().post(new LiuliuBindStatusChangeEvent(mPetBean, mLiuliuInfo));
    }
}

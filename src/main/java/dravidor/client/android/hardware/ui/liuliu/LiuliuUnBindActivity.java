/*
 * Shows a bound pet's name, device id and icon, and lets the user confirm unbinding that pet's
 * collar device. Once the activity is set up, a Bluetooth night-light task is started for the
 * device id, with a progress dialog that closes when it reports success, failure or a Bluetooth
 * error. The task is stopped on release. Confirming the dialog sends a cancel-bind request through
 * LiuliuController. A true result updates the pet's device info, posts a bind-status change event,
 * clears the pet's walk state and closes the screen. Everything reads mBindPet, which must arrive
 * in the launching intent.
 */
package dravidor.client.android.hardware.ui.liuliu;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.ble.bean.BaseHardwareBean;
import dravidor.client.android.hardware.library.ble.command.LiuliuCommandParser;
import dravidor.client.android.hardware.library.ble.runnable.LiuliuNightLightRunnable;
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuBindStatusChangeEvent;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.liuliu.manager.WalkPetManager;
import dravidor.client.android.hardware.uilibrary.publicview.PetstarTextView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LiuliuUnBindActivity extends PetstarActivity {
    /**
     * Holds the latest unbind request, so unbindRequest can pass the previous one to
     * cancelController before replacing it.
     */
    private Controller mController;

    /**
     * Read from the "petBean" extra. A missing extra finishes the activity, so the other methods
     * rely on this being set.
     */
    private PetBean mBindPet;
    private PetstarTextView mTvPetName;
    private TextView mTvDeviceNum;
    private FrescoImageView mPetIcon;

    /**
     * Fetched lazily on the first night-light start and reused for any later restart of the task.
     */
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The night-light task currently running, or null when none is running; releaseRunnable stops
     * it and resets it to null.
     */
    private LiuliuNightLightRunnable mNightLightRunnable;

    /**
     * A null activity starts nothing. The extra key must match the one read in onSafeCreate.
     */
    public static void launch(Activity activity, PetBean petBean) {
        if (activity != null) {
            Intent intent = new Intent(activity, LiuliuUnBindActivity.class);
            intent.putExtra("petBean", petBean);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mBindPet = (PetBean) getIntent().getSerializableExtra("petBean");
        // Finishing before setContentView means no views are bound and initView never dereferences
        // a null pet.
        if (mBindPet == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_liuliu_unbind);

        initTitleBar();

        initView();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // The collar's night light flashes fast, so the user can find the device being unbound.
        startNightLightRunnable(LiuliuCommandParser.FLUSHLIGHT_FAST);
    }

    private void initView() {
        mTvPetName = (PetstarTextView) findViewById(R.id.name);
        mTvDeviceNum = (TextView) findViewById(R.id.tv_device_num);
        mPetIcon = (FrescoImageView) findViewById(R.id.pet_icon);
        mTvPetName.setText(mBindPet.name);
        // liuliuInfo is read without a null check, so any pet launched here must carry device
        // info.
        mTvDeviceNum.setText(mBindPet.liuliuInfo.id);
        mPetIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mBindPet.icon)));
        findViewById(R.id.btn_unbind).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Only the confirming button gets a callback, and that callback is what sends the
                // unbind request.
                getDialogModule().showTwoButtonDialog(null, PetStringUtil.getString(R.string.unbind_liuliu_tip),
                        PetStringUtil.getString(R.string.pet_text_211), PetStringUtil.getString(R.string.pet_text_802), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                unbindRequest();
                            }
                        }, null);
            }
        });
    }

    private void startNightLightRunnable(String nightLightType) {
        // Guards against the post-create hook still running after onSafeCreate finished the
        // activity because there was no pet.
        if (mBindPet != null) {
            // Stopping any earlier task first keeps two night-light tasks from addressing the same
            // device at once.
            releaseRunnable();
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(getContext());
            }
            // The device is addressed solely by the id stored in the pet's device info.
            BaseHardwareBean hardwareBean = new BaseHardwareBean(mBindPet.liuliuInfo.id);
            mNightLightRunnable = new LiuliuNightLightRunnable(getContext(), mBluetoothAdapter, hardwareBean);
            mNightLightRunnable.setNightLightType(nightLightType);
            mNightLightRunnable.setLiuliuNightLightListener(new LiuliuNightLightRunnable.LiuliuNightLightListener() {
                @Override
                public void onStart(BaseHardwareBean baseHardwareBean) {
                    // This progress dialog is shown non-cancelable, so it stays up until one of
                    // the three outcome callbacks below dismisses it.
                    getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.dialog_waitting_3), false);
                }

                @Override
                public void onSuccess(BaseHardwareBean baseHardwareBean) {
                    getDialogModule().dismissDialog();
                }

                @Override
                public void onFail(BaseHardwareBean baseHardwareBean) {
                    getDialogModule().dismissDialog();
                }

                @Override
                public void onBluetoothException(ClientException exception) {
                    getDialogModule().dismissDialog();
                    // Only the Bluetooth-error path also tells the user why, through the
                    // exception's detail text.
                    ToastUtils.show(getContext(), exception.getDetail());
                }
            });
            mNightLightRunnable.start();
        }
    }

    /**
     * Safe to call more than once: after the first call the field is null and later calls do
     * nothing.
     */
    private void releaseRunnable() {
        if (mNightLightRunnable != null) {
            mNightLightRunnable.stopAndRelease();
            mNightLightRunnable = null;
        }
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Stops the night light when the activity is released, so the collar is not left flashing.
        releaseRunnable();
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.device_setting));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                finish();
            }
        });
    }

    /**
     * Sends the cancel-bind request for the logged-in account and this pet's id; the listener
     * drives the dialog and the outcome.
     */
    private void unbindRequest() {
        cancelController(mController);
        registController(mController = LiuliuController.getInstance().cancelBind(getLoginAccount(), mBindPet.id,
                new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                        // Unlike the night-light dialog, this progress dialog is cancelable.
                        getDialogModule().showProgressDialog(getString(R.string.data_requesting), true);
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), error.getDetail());
                    }

                    @Override
                    public void onNext(Controller controller, Boolean result) {
                        super.onNext(controller, result);
                        getDialogModule().dismissDialog();
                        // A null or false result only dismisses the dialog and keeps the screen
                        // open, with no message shown.
                        if (result != null && result) {
                            // The unbind success template is formatted with the pet's name.
                            ToastUtils.show(LiuliuUnBindActivity.this, String.format(PetStringUtil.getString(R.string.unbind_success_tip), mBindPet.name));
                            // The status is changed before the event is posted, so subscribers
                            // receive the updated device info.
                            mBindPet.liuliuInfo.onlineStatus = 3;

                            EventBusUtil.getInstance().getCommonEventBus().post(
                                    new LiuliuBindStatusChangeEvent(mBindPet, mBindPet.liuliuInfo));

                            // Walk state is cleared by pet id before the screen finishes.
                            WalkPetManager.getInstance().clearWalkPet(mBindPet.id);
                            finish();
                        }
                    }
                }));
    }
}

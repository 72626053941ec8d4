/*
 * Shows a pet's bound bowl and lets the user unbind it after confirming. launch passes the
 * PetBean; onSafeCreate closes at once when it is missing, and otherwise fills in the name, the
 * bowl id and a 160-size WebP icon. Confirming the dialog calls unbindRequest, which sends
 * cancelBind through BowlController. A true result shows a success toast, closes the screen,
 * updates the bean's bowl status and posts a BowlBindStatusChangeEvent.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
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
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.BowlBindStatusChangeEvent;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.publicview.PetstarTextView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class UnBindBowlActivity extends PetstarActivity {

    private FrescoImageView mPetIcon;
    private PetstarTextView mTvPetName;
    private TextView mTvDeviceNum;
    private PetBean mBindPet;
    /**
     * Holds the running unbind request, which is cancelled before a new one starts.
     */
    private Controller mController;

    public static void launch(Activity activity, PetBean petBean) {
        // A null activity starts nothing.
        if (activity != null) {
            Intent intent = new Intent(activity, UnBindBowlActivity.class);
            intent.putExtra("petBean", petBean);
            activity.startActivity(intent);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mBindPet = (PetBean) getIntent().getSerializableExtra("petBean");
        // Without a pet there is nothing to show, so the layout is not inflated.
        if (mBindPet == null) {
            finish();
        } else {
            setContentView(R.layout.activity_unbind_bowl);
            initView();
        }
    }

    private void initView() {
        initTitleBar();
        mTvPetName = (PetstarTextView) findViewById(R.id.name);
        mTvDeviceNum = (TextView) findViewById(R.id.tv_device_num);
        mPetIcon = (FrescoImageView) findViewById(R.id.pet_icon);
        findViewById(R.id.btn_unbind).setOnClickListener(new OnNotFastClickListener() {

            @Override
            public void onSafeClickNotFast(View v) {
                // The first callback runs the unbind; the last argument is null.
                getDialogModule().showTwoButtonDialog(null, PetStringUtil.getString(R.string.unbind_bowl_tip),
                        PetStringUtil.getString(R.string.pet_text_211), PetStringUtil.getString(R.string.pet_text_802),
                        new MaterialDialog.SingleButtonCallback() {

                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                unbindRequest();

                            }
                        }, null);
                // Recorded when the confirmation dialog opens, before the user answers it.
                HardwareStatistics.addStatisticEvent(10004050);
            }
        });
        mTvPetName.setText(mBindPet.name);
        // Reads bowlInfo directly, so the bean passed in must carry bowl info.
        mTvDeviceNum.setText(mBindPet.bowlInfo.id);
        mPetIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getWebP160PicUrl(mBindPet.icon)));
    }

    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.title_bar);
        //设置左View显示返回
        mTitleBar.setLeftViewIsBack();
        //设置居中文字
        mTitleBar.setTitleView(getString(R.string.device_setting));
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    private void unbindRequest() {
        // Cancelling first means repeated confirmations leave only one request in flight.
        cancelController(mController);
        mController = BowlController.getInstance().cancelBind(getLoginAccount(), mBindPet.id, new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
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
                // A null or false result only closes the progress dialog and leaves the screen
                // open.
                if (result != null && result) {
                    ToastUtils.show(UnBindBowlActivity.this, String.format(PetStringUtil.getString(R.string.unbind_success_tip), mBindPet.name));
                    finish();
                    // The shared bean is updated before the event is posted, so subscribers see
                    // status 3 both in the pet and in its bowlInfo argument.
                    mBindPet.bowlInfo.onlineStatus = 3;
                    EventBusUtil.getInstance().getCommonEventBus().post(new BowlBindStatusChangeEvent(mBindPet, mBindPet.bowlInfo));
                }
            }
        });
    }


    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Closes any progress dialog still showing when the screen is released.
        getDialogModule().dismissDialog();
    }
}

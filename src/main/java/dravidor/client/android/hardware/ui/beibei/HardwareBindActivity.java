/*
 * Collects a device code and a bind number for one pet, sends a bind request and returns the bound
 * device to the caller. launch passes the pet id and starts this screen for a result. On success,
 * the launching intent is returned with RESULT_OK, carrying "deviceInfo" and the pet id. On
 * failure, the screen stays open with the error shown.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.DeviceInfoBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.publicview.ClearEditText;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 说明:绑定贝贝
 */
public class HardwareBindActivity extends PetstarActivity {

    private TitleBar  mTitleBar;

    private ClearEditText mPetImieText;
    private ClearEditText mPetBindNumber;
    private Button mBindButton;

    private long mPetId;

    /**
     * Extra key used both for the incoming pet id and for the id put back in the result.
     */
    public static final String PET_ID = "pet_id";

    public static void launch(Activity activity,long petId){
        Intent intent=new Intent(activity,HardwareBindActivity.class);
        intent.putExtra(PET_ID, petId);
        // Request code 0; the caller's activity result receives the "deviceInfo" and PET_ID
        // extras.
        activity.startActivityForResult(intent, 0);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_hardware_bind);
        // A missing extra leaves the id at 0, which is then sent with the bind request.
        mPetId = getIntent().getLongExtra(PET_ID, 0);
        initTitleBar();
        initView();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_89));
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
    }


    public void initView()
    {
        mPetImieText = (ClearEditText)findViewById(R.id.pet_imie);
        mPetBindNumber = (ClearEditText)findViewById(R.id.bind_number);
        mBindButton = (Button)findViewById(R.id.bind);

        mBindButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The device code is checked after trimming but sent untrimmed, while the bind
                // number is trimmed before both the check and the request.
                String imie = mPetImieText.getText().toString();
                String bindNum = mPetBindNumber.getText().toString().trim();
                // Validation runs in order: a blank code is reported first, then a blank bind
                // number. The statistic event and the request happen only when both are non-blank.
                if(TextUtils.isEmpty(imie.trim()))
                {
                    ToastUtils.show(HardwareBindActivity.this.getContext(), PetStringUtil.getString(R.string.pet_text_158));
                }else if(TextUtils.isEmpty(bindNum.trim()))
                {
                    ToastUtils.show(HardwareBindActivity.this.getContext(), PetStringUtil.getString(R.string.pet_text_1126));
                }else {
                    HardwareStatistics.addStatisticEvent(10003034);
                    HardwareController.getInstance().deviceBind(getLoginAccount(), imie, bindNum, 1, mPetId, new Listener<DeviceInfoBean>(){
                        @Override
                        public void onStart(Controller controller) {
                            super.onStart(controller);
                            getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_698), true);
                        }

                        @Override
                        public void onNext(Controller controller, DeviceInfoBean deviceInfo) {
                            super.onNext(controller, deviceInfo);
                            getDialogModule().dismissDialog();
                            // Reusing the launching intent means the result keeps its original
                            // extras, plus the device and a rewritten PET_ID.
                            Intent intent = getIntent();
                            intent.putExtra("deviceInfo", deviceInfo);
                            intent.putExtra(PET_ID, mPetId);
                            setResult(RESULT_OK, intent);
                            finish();
                        }

                        @Override
                        public void onError(Controller controller, ClientException clientException) {
                            super.onError(controller, clientException);
                            getDialogModule().dismissDialog();
                            // The activity is not finished on failure, so the user can correct the
                            // input and try again.
                            ToastUtils.show(HardwareBindActivity.this.getContext(),clientException.getDetail());
                        }
                    });
                }
            }
        });

    }
}

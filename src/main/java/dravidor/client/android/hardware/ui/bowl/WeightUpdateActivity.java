/*
 * Lets the user pick a new weight for a pet and save it. launch passes the PetBean under
 * KEY_PETBEAN; without it the screen finishes, and otherwise mCurrentWeight starts from the bean's
 * weightRecord. Tapping the weight row opens a decimal weight picker, whose choice replaces both
 * mCurrentWeight and the shown text. The save button sends that value, the pet id and a day value
 * from the current time through BowlController. On success it shows a toast, finishes and posts a
 * BowlPetWeightUpdateEvent, and destroying the screen cancels a pending save.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.TimeUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.BowlPetWeightUpdateEvent;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.publicview.ChoiceWeightIncludeDecimalWindow;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class WeightUpdateActivity extends PetstarActivity {
    /**
     * Shared by launch and onSafeCreate, so the extra is written and read under the same key.
     */
    private static final String KEY_PETBEAN = "petBean";
    private PetBean mSelectPet;
    /**
     * The value that is shown and sent on save; it starts from weightRecord and changes only
     * through the picker.
     */
    private float mCurrentWeight;
    private TextView mWeightTv;
    private Controller mSaveController;

    public static void launch(Activity activity, PetBean petBean) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, WeightUpdateActivity.class).putExtra(KEY_PETBEAN, petBean));
        }
    }


    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_weight_update);
        mSelectPet = (PetBean) getIntent().getSerializableExtra(KEY_PETBEAN);
        // A missing pet closes the screen before any listeners are attached.
        if (mSelectPet == null) {
            finish();
        } else {
            mCurrentWeight = mSelectPet.weightRecord;
            initTitleBar();
            initView();
        }
    }

    private void initView() {
        mWeightTv = (TextView) findViewById(R.id.weight_tv);
        mWeightTv.setText(String.valueOf(mSelectPet.weightRecord));
        findViewById(R.id.weight_layout).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                // A new picker is created on each tap and opened at the current value, so it
                // starts where the last choice left off.
                ChoiceWeightIncludeDecimalWindow mChoiceWeightWindow = new ChoiceWeightIncludeDecimalWindow(WeightUpdateActivity.this);
                mChoiceWeightWindow.setChoiceWeightListener(new ChoiceWeightIncludeDecimalWindow.OnChoiceWeightListener() {
                    @Override
                    public void onChoiceWeight(ChoiceWeightIncludeDecimalWindow choiceWeightWindow, float Weight) {
                        mCurrentWeight = Weight;
                        mWeightTv.setText("" + mCurrentWeight);
                    }
                });
                mChoiceWeightWindow.show(mWeightTv, mCurrentWeight);
            }
        });
        findViewById(R.id.save_btn).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                // Cancelling the earlier save keeps only one save request running.
                cancelController(mSaveController);
                // The date argument is TimeUtils.getDayMills applied to the current time.
                mSaveController = BowlController.getInstance().setPetWeight(getLoginAccount(), mSelectPet.id, mCurrentWeight, TimeUtils.getDayMills(System.currentTimeMillis()), new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        super.onStart(controller);
                        getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.saving), true, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                // Dismissing the progress dialog while a save is still pending
                                // cancels it.
                                if (mSaveController!=null){
                                    cancelController(mSaveController);
                                }
                            }
                        });
                    }

                    @Override
                    public void onNext(Controller controller, Boolean result) {
                        super.onNext(controller, result);
                        // Cleared before the dialog closes, so the dismiss listener finds nothing
                        // to cancel.
                        mSaveController = null;
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), PetStringUtil.getString(R.string.save_successful));
                        // finish only schedules the close, so the event below still posts with the
                        // saved weight.
                        finish();
                        EventBusUtil.getInstance().getCommonEventBus().post(new BowlPetWeightUpdateEvent(mSelectPet.id, mCurrentWeight));
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        getDialogModule().dismissDialog();
                        // On failure the screen stays open and keeps the picked weight for another
                        // try.
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
            }
        });
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                finish();
            }
        });
        titleBar.setTitleView(PetStringUtil.getString(R.string.weight_update));
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        // Stops any save still running when the screen is destroyed.
        cancelController(mSaveController);
    }
}

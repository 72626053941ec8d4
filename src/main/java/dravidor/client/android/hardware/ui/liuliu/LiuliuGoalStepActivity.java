/*
 * Lets the user edit a pet's daily step goal and save it through a controller. The launch helper
 * passes the pet id and current goal as extras, onSafeCreate reads them back, and initView fills
 * the edit field and opens the soft keyboard. save parses the typed number and then does one of
 * three things: it rejects zero, closes without a request when the value equals the current goal,
 * or sends the new goal through LiuliuController. While the request runs a progress dialog is
 * shown, and the listener's success or error callback ends it. On success the activity finishes
 * and posts an event carrying the new goal on the common event bus.
 */
package dravidor.client.android.hardware.ui.liuliu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.KeyBoardUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuSetGoalStepChangeEvent;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LiuliuGoalStepActivity extends PetstarActivity {

    private EditText mGoalStepEdt;

    private Button mSaveBtn;

    private Controller mSetGoalController;

    private long mPetId;

    private int mGoalStep;

    /**
     * The extra keys must match the ones read in onSafeCreate. A null activity starts nothing.
     */
    public static void launch(Activity activity, long petId, int goalStep){
        if(activity != null){
            activity.startActivity(new Intent(activity, LiuliuGoalStepActivity.class)
                    .putExtra("goalStep",goalStep)
                    .putExtra("petId",petId));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        // Missing extras default to 0, which initView treats as no goal and shows as an empty
        // field.
        mPetId = getIntent().getLongExtra("petId",0);
        mGoalStep = getIntent().getIntExtra("goalStep",0);
        setContentView(R.layout.activity_liuliu_goal_step);

        initTitleBar();
        initView();
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.set_goal_step));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mGoalStepEdt = (EditText) findViewById(R.id.edt_goal_step);
        mSaveBtn = (Button) findViewById(R.id.done_button);
        // Zero or negative goals leave the field empty rather than showing the number. Otherwise
        // the cursor goes after the last digit: a goal of 8000 puts it at position 4.
        if(mGoalStep <= 0) {
            mGoalStepEdt.setText("");
        }else{
            mGoalStepEdt.setText(String.valueOf(mGoalStep));
            mGoalStepEdt.setSelection(mGoalStepEdt.getText().toString().length());
        }

        KeyBoardUtils.showSoftInput(getActivity(),mGoalStepEdt);
        mSaveBtn.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
            save();
            }
        });

    }

    private void save() {
        // Surrounding spaces are trimmed so input like " 6000 " still parses.
        String s = mGoalStepEdt.getText().toString().trim();
        int goal;
        // Empty, non-numeric or out-of-int-range input makes parseInt throw, and save returns
        // without any message.
        try {
            goal = Integer.parseInt(s);
        } catch (Exception e) {
            return;
        }
        if (goal == 0) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.the_target_step_number_cannot_be_0));
        } else if (goal == mGoalStep) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.set_goal_step_success));
            finish();
        } else {
            // Any earlier save still in flight is cancelled, so only the latest request can report
            // back.
            cancelController(mSetGoalController);
            // This copy is what the listener puts into the change event after the save succeeds.
            int finalGoal = goal;
            registController(mSetGoalController = LiuliuController.getInstance().setStepGoal(getLoginAccount(), mPetId,
                    goal, new Listener<Boolean>(){
                        @Override
                        public void onStart(Controller controller) {
                            super.onStart(controller);
                            // The dialog is shown with false as its second argument, and it stays
                            // up until onNext or onError dismisses it.
                            getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.saving),false);
                        }

                        @Override
                        public void onNext(Controller controller, Boolean result) {
                            super.onNext(controller, result);
                            getDialogModule().dismissDialog();
                            ToastUtils.show(getContext(),PetStringUtil.getString(R.string.set_goal_step_success));
                            // The event is posted after finish(). Posting goes through the shared
                            // event bus and does not need this activity's views.
                            finish();
                            EventBusUtil.getInstance().getCommonEventBus().post(new LiuliuSetGoalStepChangeEvent(finalGoal));
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            getDialogModule().dismissDialog();
                            // On failure the dialog closes and the activity stays open with the
                            // typed value, so the user can retry.
                            ToastUtils.show(getContext(),error.getDetail());
                        }
            }));
        }
    }

    @Override
    protected void onSafeStop() {
        super.onSafeStop();
        // Hides the keyboard that initView opened. The null check skips this if the field was
        // never bound.
        if(mGoalStepEdt != null){
            KeyBoardUtils.hideSoftInput(getActivity(),mGoalStepEdt);
        }
    }
}

/*
 * Shows a non-cancelable warning dialog over the top activity when a bowl warning event arrives on
 * the main thread. The last dialog is kept in a field, so a newer warning replaces it instead of
 * stacking on top of it.
 */
package dravidor.client.android.hardware.eventhandler;

import android.support.annotation.NonNull;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.utils.ActivitiesHelper;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarApplication;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseActivity;
import dravidor.client.android.hardware.library.event.bowl.BowlWarnEvent;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class BowlEventHandler {
    private PetstarApplication mPetstarApplication;

    public BowlEventHandler(PetstarApplication petstarApplication) {
        this.mPetstarApplication = petstarApplication;
    }

    /**
     * Last dialog shown; it is dismissed before a new one is built, so at most one of these
     * dialogs is on screen.
     */
    private MaterialDialog mMaterialDialog;

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BowlWarnEvent event) {
        if (event != null && event.receiveBowlWarnResponseBody != null) {
            // The cast assumes the top activity extends BaseActivity. With no activity or a
            // destroyed one, the warning is skipped, not queued.
            BaseActivity activity = (BaseActivity) ActivitiesHelper.getInstance().getTopActivity();
            if (activity != null && !activity.isDestroyedActivity()) {
                if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                    mMaterialDialog.dismiss();
                }
                // cancelable(false) stops back presses and outside taps from closing the dialog;
                // the empty positive callback adds nothing to the button press.
                mMaterialDialog = new MaterialDialog.Builder(activity)
                        .content(event.receiveBowlWarnResponseBody.content)
                        .positiveText(PetStringUtil.getString(R.string.pet_text_1071))
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        }).show();
            }
        }
    }
}

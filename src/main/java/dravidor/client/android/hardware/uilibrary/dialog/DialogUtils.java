/*
 * Shows, updates and dismisses one Material dialog at a time for an Activity. Each show method
 * returns at once if the activity is null. Otherwise it queues a Runnable on MainThreadExecutor.
 * When that Runnable runs, it checks whether the activity has been destroyed, closes the previous
 * dialog through dismissDialogSync, builds the new one with DraviDorDialogBuilder and keeps it in
 * mMaterialDialog. The progress setter, dismissDialog and isDialogShowing all read and reset that
 * same field. Because show requests replace the stored dialog, a later show call closes an earlier
 * one only if the earlier one is still showing when the later Runnable runs.
 */
package dravidor.client.android.hardware.uilibrary.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;

import callara.client.android.uilibrary.dialog.DraviDorDialogBuilder;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.executor.MainThreadExecutor;

/**
 * Callers keep one instance per screen and route every show and dismiss through it, so that only
 * one dialog is referenced at a time.
 */
public class DialogUtils {
    
    /**
     * The dialog shown most recently, or null. Set to null when the activity is found destroyed,
     * or after a showing dialog is dismissed. It is written from the queued Runnables and, in
     * dismissDialog and isDialogShowing, from the caller's thread.
     */
    private MaterialDialog mMaterialDialog;
    
    /**
     * Spinner-style progress dialog. progress(true, 0) makes the bar indeterminate, so
     * setIndeterminateProgressDialog will not update it.
     */
    public void showProgressDialog(final Activity activity, final CharSequence message, final boolean cancelable) {
        // A null activity is dropped here, before anything is queued. Nothing is shown and nothing
        // is reported back.
        if (activity == null) {
            return;
        }
        // The work is deferred, so the dialog does not exist yet when this method returns. A
        // following isDialogShowing call can still return false.
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                // The destroyed check is repeated inside the Runnable because the activity can
                // finish between queuing and running. A dialog built on a finished activity would
                // fail to attach.
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    // Closes any dialog still showing before its reference is overwritten.
                    // Otherwise it would stay on screen with no handle left to dismiss it.
                    dismissDialogSync(activity);
                    // The builder's show() returns the live dialog, and that return value is the
                    // only reference later calls can use.
                    mMaterialDialog = new DraviDorDialogBuilder(activity).content(message)
                            .cancelable(cancelable)
                            .progress(true, 0)
                            .show();
                }
            }
        });
    }
    
    /**
     * Same spinner dialog, but with a dismiss listener attached and cancelable left at the builder
     * default.
     */
    public void showProgressDialog(final Activity activity, final CharSequence message, final DialogInterface.OnDismissListener dismissListener) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    // The listener also fires when dismissDialogSync closes this dialog because a
                    // newer one replaces it, not only when the user closes it.
                    mMaterialDialog = new DraviDorDialogBuilder(activity).content(message)
                            .dismissListener(dismissListener)
                            .progress(true, 0)
                            .show();
                }
            }
        });
    }

    /**
     * Adds control over closing the dialog by touching outside it, together with a dismiss
     * listener.
     */
    public void showProgressDialog(final Activity activity, final CharSequence message, final boolean canceledOnTouchOutside, final DialogInterface.OnDismissListener dismissListener) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    // canceledOnTouchOutside only covers outside touches, while back-press
                    // behaviour stays at the builder default.
                    mMaterialDialog = new DraviDorDialogBuilder(activity).content(message)
                            .canceledOnTouchOutside(canceledOnTouchOutside)
                            .dismissListener(dismissListener)
                            .progress(true, 0)
                            .show();
                }
            }
        });
    }
    
    /**
     * Despite its name, progress(false, 100) builds a determinate bar with a maximum of 100. That
     * is the kind setIndeterminateProgressDialog can move.
     */
    public void showIndeterminateProgressDialog(final Activity activity, final CharSequence message, final boolean cancelable) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    // The 100 set here becomes getMaxProgress(), which is the upper clamp used
                    // when the progress is updated later.
                    mMaterialDialog = new DraviDorDialogBuilder(activity).content(message)
                            .cancelable(cancelable)
                            .progress(false, 100)
                            .show();
                }
            }
        });
    }
    
    /**
     * Determinate 0..100 bar with a dismiss listener in place of the cancelable flag.
     */
    public void showIndeterminateProgressDialog(final Activity activity, final CharSequence message, final DialogInterface.OnDismissListener dismissListener) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    // Replacing this dialog with another also triggers dismissListener, because
                    // the replacement goes through dismissDialogSync.
                    mMaterialDialog = new DraviDorDialogBuilder(activity).content(message)
                            .dismissListener(dismissListener)
                            .progress(false, 100)
                            .show();
                }
            }
        });
    }

    /**
     * Moves the bar of the stored dialog. It has an effect only if the last dialog shown was one
     * of the determinate progress dialogs.
     */
    public void setIndeterminateProgressDialog(final Activity activity, final int progress) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    // Any other current dialog is skipped without error: no dialog, a spinner or a
                    // button dialog. For example, after showProgressDialog this call does nothing.
                    if (mMaterialDialog != null && !mMaterialDialog.isIndeterminateProgress()) {
                        try {
                            // Clamps into 0..max. With max 100, an input of 150 becomes 100 and -5
                            // becomes 0. Any exception from setProgress is swallowed, so the bar
                            // simply stays where it was.
                            mMaterialDialog.setProgress(Math.min(mMaterialDialog.getMaxProgress(), Math.max(0, progress)));
                        } catch (Exception e) {
                        }
                    }
                }
            }
        });
    }

    /**
     * Message-only dialog with a single positive button. The callback receives the click, and
     * cancel behaviour stays at the builder default.
     */
    public void showOneButtonDialog(final Activity activity, final CharSequence message, final CharSequence button, final SingleButtonCallback buttonCallback) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    // onPositive is attached to the button given through positiveText. A null
                    // callback still shows the button.
                    mMaterialDialog = new DraviDorDialogBuilder(activity)
                    .content(message)
                    .positiveText(button)
                    .onPositive(buttonCallback)
                    .show();
                }
            }
        });
    }

    /**
     * Same single-button dialog with a title line above the message.
     */
    public void showOneButtonDialog(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence button, final SingleButtonCallback buttonCallback) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    mMaterialDialog = new DraviDorDialogBuilder(activity)
                    .title(title)
                    .content(message)
                    .positiveText(button)
                    .onPositive(buttonCallback)
                    .show();
                }
            }
        });
    }

    /**
     * Single-button dialog with cancelable(false). Back press and outside touches do not close it,
     * so the user must press the button or code must call dismissDialog.
     */
    public void showOneButtonNoCancelDialog(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence button, final SingleButtonCallback buttonCallback) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    // Even with cancelable(false), dismissDialogSync can still close this dialog
                    // when another show call replaces it.
                    mMaterialDialog = new DraviDorDialogBuilder(activity)
                    .title(title)
                    .content(message)
                    .cancelable(false)
                    .positiveText(button)
                    .onPositive(buttonCallback)
                    .show();
                }
            }
        });
    }

    /**
     * Title-only two-button dialog. No content is set, so the title carries the whole question.
     */
    public void showTwoButtonDialog(final Activity activity,final CharSequence title,final CharSequence firstButtonText,final CharSequence  secondButtonText,final SingleButtonCallback positiveButtonCallback,final SingleButtonCallback negativeButtonCallback) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    mMaterialDialog = new DraviDorDialogBuilder(activity)
                    .title(title)
                    .positiveText(firstButtonText)
                    .negativeText(secondButtonText)
                    .onPositive(positiveButtonCallback)
                    .onNegative(negativeButtonCallback)
                    .show();
                }
            }
        });
    }

    /**
     * Variant that applies the same colour resource id to both buttons. The int must be a colour
     * resource, not a colour value.
     */
    public void showTwoButtonDialog(final Activity activity,final CharSequence title,final CharSequence firstButtonText,final CharSequence  secondButtonText, final int buttonColorRes, final SingleButtonCallback positiveButtonCallback,final SingleButtonCallback negativeButtonCallback) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    // The colours are set before the texts. All these builder calls only configure
                    // the dialog before show(), so their order does not change the result.
                    mMaterialDialog = new DraviDorDialogBuilder(activity)
                    .title(title)
                    .negativeColorRes(buttonColorRes)
                    .positiveColorRes(buttonColorRes)
                    .positiveText(firstButtonText)
                    .negativeText(secondButtonText)
                    .onPositive(positiveButtonCallback)
                    .onNegative(negativeButtonCallback)
                    .show();
                }
            }
        });
    }
    
    /**
     * Message-only two-button dialog. The first text goes on the positive button and the second on
     * the negative one.
     */
    public void showTwoBtnDialog(final Activity activity, final CharSequence message, final CharSequence firstButtonText, final CharSequence  secondButtonText, final SingleButtonCallback positiveButtonCallback, final SingleButtonCallback negativeButtonCallback) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    mMaterialDialog = new DraviDorDialogBuilder(activity)
                    .content(message)
                    .positiveText(firstButtonText)
                    .negativeText(secondButtonText)
                    .onPositive(positiveButtonCallback)
                    .onNegative(negativeButtonCallback)
                    .show();
                }
            }
        });
    }
    
    /**
     * Two-button dialog whose message alignment is set by contentGravity, a MaterialDialog
     * GravityEnum.
     */
    public void showTwoBtnDialog(final Activity activity, final CharSequence contentText, final GravityEnum contentGravity, final CharSequence firstButtonText, final CharSequence  secondButtonText, final SingleButtonCallback positiveButtonCallback, final SingleButtonCallback negativeButtonCallback) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    // contentGravity only affects the message text. The button layout is not
                    // changed by it.
                    mMaterialDialog = new DraviDorDialogBuilder(activity)
                    .content(contentText)
                    .contentGravity(contentGravity)
                    .positiveText(firstButtonText)
                    .negativeText(secondButtonText)
                    .onPositive(positiveButtonCallback)
                    .onNegative(negativeButtonCallback)
                    .show();
                }
            }
        });
    }

    /**
     * Two-button dialog that also reports every dismissal, including button clicks that close it
     * and replacement by a newer dialog.
     */
    public void showTwoBtnDialog(final Activity activity, final CharSequence message, final CharSequence firstButtonText, final CharSequence  secondButtonText, final DialogInterface.OnDismissListener dismissListener, final SingleButtonCallback positiveButtonCallback, final SingleButtonCallback negativeButtonCallback) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    // The button callbacks and dismissListener can both fire for one click, so
                    // callers should not repeat work in both.
                    mMaterialDialog = new DraviDorDialogBuilder(activity)
                    .content(message)
                    .positiveText(firstButtonText)
                    .negativeText(secondButtonText)
                    .dismissListener(dismissListener)
                    .onPositive(positiveButtonCallback)
                    .onNegative(negativeButtonCallback)
                    .show();
                }
            }
        });
    }

    /**
     * Title plus message two-button dialog with default cancel behaviour.
     */
    public void showTwoButtonDialog(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence firstButtonText, final CharSequence  secondButtonText, final SingleButtonCallback positiveButtonCallback, final SingleButtonCallback negativeButtonCallback) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    mMaterialDialog = new DraviDorDialogBuilder(activity)
                    .title(title)
                    .content(message)
                    .positiveText(firstButtonText)
                    .negativeText(secondButtonText)
                    .onPositive(positiveButtonCallback)
                    .onNegative(negativeButtonCallback)
                    .show();
                }
            }
        });
    }

    /**
     * Same as the title-and-message variant, plus a cancelable flag. The title is left out
     * entirely when it is null or empty.
     */
    public void showTwoButtonDialog(final Activity activity, final CharSequence title, final CharSequence message, final CharSequence  firstButtonText, final CharSequence  secondButtonText, final boolean cancelable, final SingleButtonCallback positiveButtonCallback, final SingleButtonCallback negativeButtonCallback) {
        if (activity == null) {
            return;
        }
        MainThreadExecutor.getInstance().execute(new Runnable() {
            
            @Override
            public void run() {
                 if (Helper.isDestroyedActivity(activity)) {
                    mMaterialDialog = null;
                } else {
                    dismissDialogSync(activity);
                    // TextUtils.isEmpty covers both null and "". Either one takes this branch,
                    // which builds the dialog without calling title() so no blank title area is
                    // shown.
                    if (TextUtils.isEmpty(title)) {
                        mMaterialDialog = new DraviDorDialogBuilder(activity)
                        .content(message)
                        .positiveText(firstButtonText)
                        .negativeText(secondButtonText)
                        .cancelable(cancelable)
                        .onPositive(positiveButtonCallback)
                        .onNegative(negativeButtonCallback)
                        .show();
                    } else {
                        mMaterialDialog = new DraviDorDialogBuilder(activity)
                        .title(title)
                        .content(message)
                        .positiveText(firstButtonText)
                        .negativeText(secondButtonText)
                        .cancelable(cancelable)
                        .onPositive(positiveButtonCallback)
                        .onNegative(negativeButtonCallback)
                        .show();
                    }
                }
            }
        });
    }

    /**
     * Public dismissal. Unlike the show methods, it checks whether the activity is destroyed on
     * the calling thread before queuing anything.
     */
    public void dismissDialog(final Activity activity) {
        // A destroyed activity, which includes one that Helper treats as destroyed, only clears
        // the reference. Nothing is queued to close a window that is already gone.
        if (Helper.isDestroyedActivity(activity)) {
            mMaterialDialog = null;
        } else {
            // The real dismissal is deferred like the show calls. It therefore runs after the show
            // Runnables already queued, as far as the executor keeps submission order.
            MainThreadExecutor.getInstance().execute(new Runnable() {
                
                @Override
                public void run() {
                    dismissDialogSync(activity);
                }
            });
        }
    }
    
    /**
     * Closes the stored dialog immediately on the current thread. It is used by every show
     * Runnable and by dismissDialog.
     */
    private void dismissDialogSync(Activity activity) {
        // If the activity has been destroyed, the reference is dropped without calling dismiss()
        // on a window that may already be detached.
        if (Helper.isDestroyedActivity(activity)) {
            mMaterialDialog = null;
        } else {
            try {
                // A dialog that exists but is no longer showing is left alone, and its reference
                // is kept until the next show call overwrites it.
                if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                    mMaterialDialog.dismiss();
                    // The field is cleared only after dismiss() returns. If dismiss throws, the
                    // catch below swallows the error and the reference stays set.
                    mMaterialDialog = null;
                }
            } catch(Exception e) {
            }
        }
    }
    
    /**
     * Synchronous query that reports whether the stored dialog is currently on screen for this
     * activity.
     */
    public boolean isDialogShowing(Activity activity) {
        // Called from any thread other than the main thread, it answers false without looking at
        // the dialog, even if one is visible.
        if (!AndroidUtils.isMainThread()) {
            return false;
        }
        // Reaching a destroyed activity here also drops the stored reference as a side effect, and
        // the method falls through to false.
        if (Helper.isDestroyedActivity(activity)) {
            mMaterialDialog = null;
        } else {
            if (mMaterialDialog != null && mMaterialDialog.isShowing()) {
                return true;
            }
        }
        // Also returned when no dialog is stored, or when the stored dialog has been hidden, for
        // example after the user cancelled it.
        return false;
    }
    
}

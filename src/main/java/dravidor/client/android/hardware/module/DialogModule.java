/*
 * Exposes a screen's dialog calls as a module: every show, update, dismiss and query method
 * forwards to one DialogUtils instance, passing the activity that ModuleManager resolves at call
 * time instead of one stored here. Because the activity is looked up on each call, a manager built
 * for a fragment uses whatever activity that fragment has at that moment. Of the lifecycle hooks
 * only onActivityFinish does work, dismissing through the same DialogUtils; the others are empty.
 */
package dravidor.client.android.hardware.module;

import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog.SingleButtonCallback;

import dravidor.client.android.hardware.uilibrary.dialog.DialogUtils;

public class DialogModule extends BaseModule {

    /** Manager */
    private ModuleManager mModuleManager;
    /** Dialog tools */
    private DialogUtils mDialogUtils = new DialogUtils();

    /**
     * Keeps the manager rather than an activity, so every call below reaches the current host
     * activity through ModuleManager.getActivity.
     */
    public DialogModule(ModuleManager moduleManager){
        mModuleManager = moduleManager;
    }

    @Override
    public void onActivityCreateView(View rootView) {}

    @Override
    public void onActivityRestoreInstanceState(Bundle savedInstanceState) {}

    @Override
    public void onActivityCreate(){}

    @Override
    public void onActivityResume(){}
    
    @Override
    public void onActivityPause() {}

    /**
     * Runs for a registered module when the manager's onActivityFinish is called, and goes through
     * the same DialogUtils instance that showed the dialog.
     */
    @Override
    public void onActivityFinish(){
        // If user don't close the Dialog, when exit Activity, the Dialog
        // doesn't disappear. So we will release Dialog at this time.
        mDialogUtils.dismissDialog(mModuleManager.getActivity());
    }

    @Override
    public void onActivitySaveInstanceState(Bundle outState){}

    @Override
    public void onActivityRelease(){}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    @Override
    public String getModuleName() {
        // ModuleManager does not use this name for lookup; modules are found by their class name.
        return "DialogModule";
    }

    /**
     * The progress overloads differ only in what they pass on: a cancelable flag, a dismiss
     * listener, or an outside-touch flag plus a listener; how each is applied is left to
     * DialogUtils.
     */
    public void showProgressDialog(CharSequence content, boolean isCancelable){
        mDialogUtils.showProgressDialog(mModuleManager.getActivity(), content, isCancelable);
    }

    public void showProgressDialog(CharSequence content, OnDismissListener onDismissListener){
        mDialogUtils.showProgressDialog(mModuleManager.getActivity(), content, onDismissListener);
    }

    public void showProgressDialog(CharSequence content, boolean canceledOnTouchOutside, OnDismissListener onDismissListener){
        mDialogUtils.showProgressDialog(mModuleManager.getActivity(), content, canceledOnTouchOutside, onDismissListener);
    }

    /**
     * The indeterminate variants take either a cancelable flag or a dismiss listener, and both
     * forward them unchanged.
     */
    public void showIndeterminateProgressDialog(CharSequence content, boolean isCancelable){
        mDialogUtils.showIndeterminateProgressDialog(mModuleManager.getActivity(), content, isCancelable);
    }

    public void showIndeterminateProgressDialog(CharSequence content, OnDismissListener dismissListener){
        mDialogUtils.showIndeterminateProgressDialog(mModuleManager.getActivity(), content, dismissListener);
    }

    /**
     * Passes the progress value to the indeterminate dialog through DialogUtils for the current
     * activity, with no range check here.
     */
    public void setIndeterminateProgressDialog(int progress) {
        mDialogUtils.setIndeterminateProgressDialog(mModuleManager.getActivity(), progress);
    }

    /**
     * One-button overloads: this one takes no title, the next adds one, and
     * showOneButtonNoCancelDialog takes the same arguments but calls a separate DialogUtils
     * method.
     */
    public void showOneButtonDialog(CharSequence message, CharSequence positiveTxt, SingleButtonCallback singleButtonCallback){
        mDialogUtils.showOneButtonDialog(mModuleManager.getActivity(), message, positiveTxt, singleButtonCallback);
    }

    public void showOneButtonDialog(CharSequence title, CharSequence message, CharSequence positiveTxt, SingleButtonCallback singleButtonCallback){
        mDialogUtils.showOneButtonDialog(mModuleManager.getActivity(), title, message, positiveTxt, singleButtonCallback);
    }

    public void showOneButtonNoCancelDialog(CharSequence title, CharSequence message, CharSequence positiveTxt, SingleButtonCallback singleButtonCallback){
        mDialogUtils.showOneButtonNoCancelDialog(mModuleManager.getActivity(), title, message, positiveTxt, singleButtonCallback);
    }

    /**
     * The showTwoButtonDialog overloads lead with a title, while the showTwoBtnDialog ones lead
     * with a message; this variant has a title but no message.
     */
    public void showTwoButtonDialog(CharSequence title, CharSequence positiveTxt, CharSequence negativeTxt, SingleButtonCallback positiveCallback, SingleButtonCallback negativeCallback){
        mDialogUtils.showTwoButtonDialog(mModuleManager.getActivity(), title, positiveTxt, negativeTxt, positiveCallback, negativeCallback);
    }

    /**
     * Same as the title-only variant, with an extra int color value passed straight through.
     */
    public void showTwoButtonDialog(CharSequence title, CharSequence positiveTxt, CharSequence negativeTxt, int buttonColorRes, SingleButtonCallback positiveCallback, SingleButtonCallback negativeCallback){
        mDialogUtils.showTwoButtonDialog(mModuleManager.getActivity(), title, positiveTxt, negativeTxt, buttonColorRes, positiveCallback, negativeCallback);
    }

    public void showTwoButtonDialog(CharSequence title, CharSequence message, CharSequence positiveTxt, CharSequence negativeTxt, SingleButtonCallback positiveCallback, SingleButtonCallback negativeCallback){
        mDialogUtils.showTwoButtonDialog(mModuleManager.getActivity(), title, message, positiveTxt, negativeTxt, positiveCallback, negativeCallback);
    }

    public void showTwoBtnDialog(CharSequence message, CharSequence positiveTxt, CharSequence negativeTxt, SingleButtonCallback positiveCallback, SingleButtonCallback negativeCallback){
        mDialogUtils.showTwoBtnDialog(mModuleManager.getActivity(), message, positiveTxt, negativeTxt, positiveCallback, negativeCallback);
    }

    /**
     * Forwards a GravityEnum from the material dialogs library along with the message.
     */
    public void showTwoBtnDialog(CharSequence message, GravityEnum messageGravity, CharSequence positiveTxt, CharSequence negativeTxt, SingleButtonCallback positiveCallback, SingleButtonCallback negativeCallback){
        mDialogUtils.showTwoBtnDialog(mModuleManager.getActivity(), message, messageGravity, positiveTxt, negativeTxt, positiveCallback, negativeCallback);
    }

    /**
     * The only two-button form that takes a dismiss listener; the listener and both callbacks are
     * all forwarded.
     */
    public void showTwoBtnDialog(CharSequence message, CharSequence positiveTxt, CharSequence negativeTxt, OnDismissListener onDismissListener, SingleButtonCallback positiveCallback, final SingleButtonCallback negativeCallback){
        mDialogUtils.showTwoBtnDialog(mModuleManager.getActivity(), message, positiveTxt, negativeTxt, onDismissListener, positiveCallback, negativeCallback);
    }

    /**
     * The only two-button variant taking an isCancelable flag, with both a title and a message.
     */
    public void showTwoButtonDialog(CharSequence title, CharSequence message, CharSequence positiveTxt, CharSequence negativeTxt, boolean isCancelable, SingleButtonCallback positiveCallback, SingleButtonCallback negativeCallback){
        mDialogUtils.showTwoButtonDialog(mModuleManager.getActivity(), title, message, positiveTxt, negativeTxt, isCancelable, positiveCallback, negativeCallback);
    }

    /**
     * Uses the same path as onActivityFinish, so callers can close the dialog earlier.
     */
    public void dismissDialog(){
        mDialogUtils.dismissDialog(mModuleManager.getActivity());
    }

    /**
     * The answer comes from DialogUtils for the current activity; this module keeps no showing
     * flag of its own.
     */
    public boolean isDialogShowing(){
        return mDialogUtils.isDialogShowing(mModuleManager.getActivity());
    }
}

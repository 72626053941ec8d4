/*
 * Collects a nickname, a gender and an optional new avatar, then saves them in one account update.
 * Picking an image goes through the picker module, and onPickerImage stores the file path. submit
 * checks the nickname and shows a progress dialog. When a photo was picked it uploads that first,
 * and only then calls updateAccountInfo with the returned URL. mGender and mPhotoFilePath are read
 * at submit time, so the user's last choice wins, and every failure dismisses the dialog and
 * leaves the form as it was.
 */
package dravidor.client.android.hardware.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.ValidationUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.UploadFileResultBean;
import dravidor.client.android.hardware.library.controller.UploadController;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.pet.me.AddPetActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * Profile step right after registration: avatar, nickname and gender are sent together with
 * UserController.updateAccountInfo, then the user goes on to add a pet in register mode.
 */
public class SubmitAccountInfoActivity extends PetstarActivity {

    private FrescoImageView mIconIv;
    private EditText mNickNameEdit;
    private ImageView mBoyView;
    private ImageView mGirlView;
    /**
     * Local path of the last picked avatar. It stays null until onPickerImage gets a non-null Uri,
     * and submit uses that null to skip the upload.
     */
    private String mPhotoFilePath;
    // 1 = boy, 2 = girl, as in EditGenderActivity
    private int mGender = 1;
    /**
     * Handle of the pending account update, kept so a second submit or onSafeRelease can cancel
     * it. The photo upload is not tracked here.
     */
    private Controller mLastController;

    /**
     * Does nothing when activity is null; this is a plain start with no result expected.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, SubmitAccountInfoActivity.class));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_submit_account_info);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_481));
        // Both title bar side views are hidden, so the title bar offers no way back from this
        // step.
        titleBar.setLeftViewIsGone();
        titleBar.setRightViewIsGone();

        mIconIv = (FrescoImageView) findViewById(R.id.icon_iv);
        mNickNameEdit = (EditText) findViewById(R.id.nickName_edit);
        mBoyView = (ImageView) findViewById(R.id.boy_icon);
        mGirlView = (ImageView) findViewById(R.id.girl_icon);
        // Caps input at 32, the same limit that submit enforces with EditTextUtil.calculateLength.
        EditTextUtil.autoLimitLength(mNickNameEdit, 32);
        // Starts with the boy option lit, matching the default mGender of 1.
        setGender(true);

        mIconIv.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Index 0 takes the camera path and index 1 the picker path, in the same order as
                // the button titles given here.
                ActionSheet.createBuilder(getActivity(), getSupportFragmentManager())
                        .setCancelButtonTitle(PetStringUtil.getString(R.string.pet_text_802))
                        .setOtherButtonTitles(PetStringUtil.getString(R.string.pet_text_36),
                                PetStringUtil.getString(R.string.pet_text_108))
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            // Nothing to do when the sheet closes or is cancelled.
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                if (index == 0) {
                                    getPickerModule().launchSystemCameraToAvatarForResult();
                                } else if (index == 1) {
                                    getPickerModule().launchPickerToAvatarForResult();
                                }
                            }
                        }).show();
            }
        });
        // The listener sits on the boy_layout container, not on the icon view alone.
        getUIModule().setViewInertOnClickListener(R.id.boy_layout, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                setGender(true);
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.girl_layout, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                setGender(false);
            }
        });
        findViewById(R.id.done_button).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                submit();
            }
        });
    }

    /**
     * Keeps mGender and the two icons in step: the chosen side gets its lit drawable and the other
     * the grey one. Example: setGender(false) sets mGender to 2, greys the boy icon and lights the
     * girl icon.
     */
    private void setGender(boolean isBoy) {
        mGender = isBoy ? 1 : 2;
        mBoyView.setBackgroundResource(isBoy ? R.drawable.icon_pet_boy_light : R.drawable.icon_pet_sex_grey);
        mGirlView.setBackgroundResource(isBoy ? R.drawable.icon_pet_sex_grey : R.drawable.icon_pet_girl_light);
    }

    @Override
    public void onPickerImage(Uri photoUri) {
        super.onPickerImage(photoUri);
        // A null Uri leaves any earlier choice in place; getPath keeps only the path part, which
        // the upload later reads as a local file.
        if (photoUri != null) {
            mPhotoFilePath = photoUri.getPath();
            mIconIv.setImageURI(photoUri);
        }
    }

    /**
     * Same nickname checks as EditNickNameActivity. Without a new photo an empty icon is sent,
     * which keeps the current avatar.
     */
    private void submit() {
        // Trims first, then filters out newlines, so this cleaned text is what gets checked and
        // sent.
        final String name = StringUtils.filterNewline(mNickNameEdit.getText().toString().trim());
        // This measure, with the second argument true, is the number compared with the 32 limit.
        int len = EditTextUtil.calculateLength(name, true);
        // The empty check comes first, so a blank name gets its own message instead of the length
        // one.
        if (ValidationUtils.isEmpty(name)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_797));
        } else if (len > 32 || len <= 0) {
            // len <= 0 also catches text that is not empty but measures zero.
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_410));
        } else {
            // The dialog cannot be cancelled; every path from here dismisses it, either in the
            // upload error or in updateAccountInfo's callbacks.
            getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_800), false);
            if (mPhotoFilePath == null) {
                // With no new photo the update goes out at once with an empty icon.
                updateAccountInfo(name, "");
            } else {
                // The upload URL becomes the icon only after the upload succeeds. This upload is
                // not stored in mLastController, so onSafeRelease does not cancel it.
                UploadController.getInstance().uploadFile(getLoginAccount(), 1, 0, mPhotoFilePath, new Listener<UploadFileResultBean>() {
                    @Override
                    public void onNext(Controller controller, UploadFileResultBean result) {
                        updateAccountInfo(name, result.url);
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        // After an upload failure the account update is never sent, and the picked
                        // path is kept for another try.
                        getDialogModule().dismissDialog();
                        ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_375));
                    }
                });
            }
        }
    }

    /**
     * Sends the name, the icon and the current mGender. Any earlier pending update is cancelled
     * first, so only the latest one can finish the screen.
     */
    private void updateAccountInfo(String name, String icon) {
        cancelController(mLastController);
        mLastController = UserController.getInstance().updateAccountInfo(getLoginAccount(), name, icon, mGender, new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean result) {
                getDialogModule().dismissDialog();
                // Registration goes on to adding a pet, and finish takes this step off the back
                // stack.
                AddPetActivity.launchToRegister(getActivity());
                finish();
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                getDialogModule().dismissDialog();
                // Shows the server's detail text; the form stays filled in for another try.
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }

    /**
     * Cancels the pending update and closes any progress dialog as the screen is released.
     */
    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        cancelController(mLastController);
        getDialogModule().dismissDialog();
    }
}

/*
 * Collects a new pet's photo, name, gender, breed and birthday, then creates the pet on the server
 * in two steps: the photo file is uploaded first and its returned URL goes into the add-pet
 * request. Form state lives in fields that onSaveInstanceState writes out, onSafeCreate reads back
 * and onSafePostResume pushes into the views again. Views are looked up in onSafeCreate before the
 * title bar is wired, and the remaining click listeners are attached later in onSafePostCreate.
 * Boolean launch extras decide what follows success or cancel: returning to the main screen after
 * registration, opening a hardware or bowl screen, or just handing the new pet back to the caller.
 */
package dravidor.client.android.hardware.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.ValidationUtils;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.PetBreedBean;
import dravidor.client.android.hardware.library.bean.UploadFileResultBean;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.UploadController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.beibei.HardwareMainActivity;
import dravidor.client.android.hardware.ui.bowl.BowlMainActivity;
import dravidor.client.android.hardware.ui.main.MainActivity;
import dravidor.client.android.hardware.ui.pet.PetBreedChoiceOneActivity;
import dravidor.client.android.hardware.uilibrary.publicview.ChoiceDayWindow;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class AddPetActivity extends PetstarActivity {
    /**
     * Extra key under which the pet from the account's getLastPet is returned with RESULT_OK.
     */
    public static final String RESULT_NAME = "result";
    /**
     * Request code for the breed picker; onSafeActivityResult reacts only to this code.
     */
    private static final int REQUEST_CODE_CHOICE_BREED = 0x3001;

    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AddPetActivity.class));
        }
    }

    public static void launchForResult(Activity activity, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, AddPetActivity.class), requestCode);
        }
    }

    public static void launchForResult(Fragment fragment, int requestCode) {
        if (fragment != null) {
            fragment.startActivityForResult(new Intent(fragment.getActivity(), AddPetActivity.class), requestCode);
        }
    }

    /**
     * The isRegister extra swaps the back arrow for a cancel button. Both cancel and a successful
     * add then close the open activities through closeAll and open the main screen through
     * launchFromRegister.
     */
    public static void launchToRegister(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AddPetActivity.class).putExtra("isRegister", true));
        }
    }

    /**
     * 跳到硬件触发的添加宠物界面，添加宠物界面后再跳到硬件主页
     */
    public static void launchToHardware(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AddPetActivity.class).putExtra("isHardware", true));
        }
    }

    /**
     * isBowl is only checked when isHardware is absent, so if both were set the hardware screen
     * would be opened.
     */
    public static void launchToBowl(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, AddPetActivity.class).putExtra("isBowl", true));
        }
    }

    private TitleBar mTitleBar;

    private FrescoImageView mProfileImageView;

    private EditText mPetNameEditText;

    private TextView mChoiceBreedTextView;

    private TextView mChoiceBirthDayTextView;

    /**
     * Birthday parts. A year of 0 means no day has been chosen; onSafePostResume tests the year,
     * while addPet requires all three to be above 0.
     */
    private int mCurrentBirthdayYear;
    private int mCurrentBirthdayMonth;
    private int mCurrentBirthdayDay;

    private Button mCancelButton;

    private Button mDoneButton;

    private ImageView mGirlView;

    private ImageView mBoyView;


    /**
     * Holds only the add-pet request that starts after an upload; it is cancelled before a new one
     * replaces it and when the screen is released.
     */
    private Controller mLastController;

    /**
     * Local path of the chosen avatar. Null or empty means no photo, and addPet refuses to
     * continue without one.
     */
    private String mPhotoFilePath;

    // 1 = boy, 2 = girl
    private int mGender = 1;

    /**
     * Breed returned by the picker. It stays null until a RESULT_OK result arrives, and addPet
     * requires it.
     */
    private PetBreedBean mPetBreedBean;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pet_info);
        // Only the fields are restored here; onSafePostResume later copies them into the views.
        if (savedInstanceState != null) {
            mPhotoFilePath = savedInstanceState.getString("mPhotoFilePath", mPhotoFilePath);
            mGender = savedInstanceState.getInt("mGender", mGender);
            // getSerializable returns null when nothing was saved under the key, which matches the
            // state where no breed was chosen.
            mPetBreedBean = (PetBreedBean) savedInstanceState.getSerializable("mPetBreedBean");
            mCurrentBirthdayYear = savedInstanceState.getInt("mCurrentBirthdayYear", mCurrentBirthdayYear);
            mCurrentBirthdayMonth = savedInstanceState.getInt("mCurrentBirthdayMonth", mCurrentBirthdayMonth);
            mCurrentBirthdayDay = savedInstanceState.getInt("mCurrentBirthdayDay", mCurrentBirthdayDay);
        }
        initView();
        initTitleBar();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        setListener();
    }

    @Override
    protected void onSafePostResume() {
        super.onSafePostResume();
        // Goes through onPickerImage so a restored photo is drawn the same way as a freshly picked
        // one.
        if (!TextUtils.isEmpty(mPhotoFilePath)) {
            Uri photoUri = UriUtils.parseUri(mPhotoFilePath);
            if (photoUri != null) {
                onPickerImage(photoUri);
            }
        }
        // Only gender values 1 and 2 get a highlight; any other value leaves both icons as the
        // layout set them.
        if (mGender == 1) {
            mBoyView.setBackgroundResource(R.drawable.icon_pet_boy_light);
            mGirlView.setBackgroundResource(R.drawable.icon_pet_sex_grey);
        } else if (mGender == 2) {
            mBoyView.setBackgroundResource(R.drawable.icon_pet_sex_grey);
            mGirlView.setBackgroundResource(R.drawable.icon_pet_girl_light);
        }

        if (mPetBreedBean != null) {
            mChoiceBreedTextView.setText(mPetBreedBean.name);
        }

        if (mCurrentBirthdayYear > 0) {
            mChoiceBirthDayTextView.setText(mCurrentBirthdayYear + "-" + mCurrentBirthdayMonth + "-" + mCurrentBirthdayDay);
        }

        checkKeyBordHeight();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("mPhotoFilePath", mPhotoFilePath);
        outState.putInt("mGender", mGender);
        outState.putSerializable("mPetBreedBean", mPetBreedBean);
        outState.putInt("mCurrentBirthdayYear", mCurrentBirthdayYear);
        outState.putInt("mCurrentBirthdayMonth", mCurrentBirthdayMonth);
        outState.putInt("mCurrentBirthdayDay", mCurrentBirthdayDay);
    }

    private void initView() {
        mProfileImageView = (FrescoImageView) findViewById(R.id.profile_image);
        mPetNameEditText = (EditText) findViewById(R.id.petname_edit);
        mChoiceBreedTextView = (TextView) findViewById(R.id.choice_breed);
        mChoiceBirthDayTextView = (TextView) findViewById(R.id.choice_birthday);
        mCancelButton = (Button) findViewById(R.id.cancel_button);
        mDoneButton = (Button) findViewById(R.id.done_button);
        mGirlView = (ImageView) findViewById(R.id.girl_icon);
        mBoyView = (ImageView) findViewById(R.id.boy_icon);
    }

    private void setListener() {
        // Each gender area goes through setGenderOnClick, which keeps mGender and the two icons in
        // step.
        getUIModule().setViewInertOnClickListener(R.id.girl_layout, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                setGenderOnClick(false);
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.boy_layout, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                setGenderOnClick(true);
            }
        });
        mProfileImageView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                ActionSheet.createBuilder(getActivity(), getSupportFragmentManager())
                        .setCancelButtonTitle(PetStringUtil.getString(R.string.pet_text_802))
                        .setOtherButtonTitles(PetStringUtil.getString(R.string.pet_text_36),
                                PetStringUtil.getString(R.string.pet_text_108))
                        .setCancelableOnTouchOutside(true)
                        .setListener(new ActionSheet.ActionSheetListener() {
                            @Override
                            public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                            }

                            @Override
                            public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                                // The index follows the order given to setOtherButtonTitles: 0 is
                                // the first title and opens the system camera, 1 is the second and
                                // opens the image picker.
                                if (index == 0) {
                                    getPickerModule().launchSystemCameraToAvatarForResult();
                                } else if (index == 1) {
                                    getPickerModule().launchPickerToAvatarForResult();
                                }
                            }
                        }).show();
            }
        });
        getUIModule().setViewInertOnClickListener(R.id.breed_layout, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The chosen breed comes back in onSafeActivityResult under
                // REQUEST_CODE_CHOICE_BREED.
                PetBreedChoiceOneActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
            }
        });

        mCurrentBirthdayYear = 0;
        mCurrentBirthdayMonth = 0;
        mCurrentBirthdayDay = 0;
        getUIModule().setViewInertOnClickListener(R.id.birthday_layout, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                ChoiceDayWindow window = new ChoiceDayWindow(AddPetActivity.this, PetStringUtil.getString(R.string.pet_text_873));
                long cureentTime = System.currentTimeMillis();
                // Today's year, month and day are passed as the maximum date for the picker.
                window.setMaxDate(TimeUtils.getYear(cureentTime), TimeUtils.getMonth(cureentTime), TimeUtils.getDay(cureentTime), PetStringUtil.getString(R.string.pet_text_873));
                window.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
                    @Override
                    public void onChoice(ChoiceDayWindow window, int year, int month, int day) {
                        mCurrentBirthdayYear = year;
                        mCurrentBirthdayMonth = month;
                        mCurrentBirthdayDay = day;
                        // No zero padding is added, so month 3 and day 7 show as year-3-7; addPet
                        // sends the same format.
                        mChoiceBirthDayTextView.setText(mCurrentBirthdayYear + "-" + mCurrentBirthdayMonth + "-" + mCurrentBirthdayDay);
                    }
                });
                // With no earlier choice (month and day both 0) the picker opens on today; after a
                // choice it reopens on the chosen day.
                if (mCurrentBirthdayMonth == 0 && mCurrentBirthdayDay == 0) {
                    long birthDay = System.currentTimeMillis();
                    window.show(mTitleBar, TimeUtils.getYear(birthDay), TimeUtils.getMonth(birthDay), TimeUtils.getDay(birthDay));
                } else {
                    window.show(mTitleBar, mCurrentBirthdayYear, mCurrentBirthdayMonth, mCurrentBirthdayDay);
                }
            }
        });
        // Caps the name input at 32, the same number addPet checks against calculateLength.
        EditTextUtil.autoLimitLength(mPetNameEditText, 32);
    }

    /**
     * 检测同一设备上面,键盘的高度
     */
    private void checkKeyBordHeight() {
        KeyBoardUtils.listenKeyBoard(KeyBoardUtils.getActivityRoot(this),
                new KeyBoardUtils.OnKeyBoardListener() {
                    @Override
                    public void onKeyBoardShow(int keyboardHeight) {

                        // The height is stored only when it is positive and differs from the saved
                        // value, so repeated show events with an unchanged height write nothing.
                        if (SystemPreferencesStore.getInstance().getSoftKeyBoardHeight(getContext()) != keyboardHeight && keyboardHeight > 0) {
                            SystemPreferencesStore.getInstance().saveSoftKeyBoardHeight(getContext(), keyboardHeight);
                        }
                    }

                    @Override
                    public void onKeyBoardHide() {
                    }
                }
        );
    }

    /**
     * true stores 1 and lights the boy icon; false stores 2 and lights the girl icon.
     * onSafePostResume applies the same mapping after recreation.
     */
    private void setGenderOnClick(boolean isBoy) {
        if (isBoy) {
            mGender = 1;
            mBoyView.setBackgroundResource(R.drawable.icon_pet_boy_light);
            mGirlView.setBackgroundResource(R.drawable.icon_pet_sex_grey);
        } else {
            mGender = 2;
            mBoyView.setBackgroundResource(R.drawable.icon_pet_sex_grey);
            mGirlView.setBackgroundResource(R.drawable.icon_pet_girl_light);
        }
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // The pending add-pet request is cancelled first. The keyboard is hidden and its listener
        // cleared only if the name field was found.
        cancelController(mLastController);
        if (mPetNameEditText != null) {
            KeyBoardUtils.hideSoftInput(getActivity(), mPetNameEditText);
            KeyBoardUtils.clearKeyBoardListener(mPetNameEditText);
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_491));
        mTitleBar.setRightViewIsGone();
        boolean isRegister = getIntent().getBooleanExtra("isRegister", false);
        // In register mode the back arrow is hidden and the cancel button leads to the main
        // screen; otherwise the cancel button is hidden and the back arrow just finishes this
        // screen.
        if (isRegister) {
            mCancelButton.setVisibility(View.VISIBLE);
            mCancelButton.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    ActivitiesHelper.getInstance().closeAll();
                    MainActivity.launchFromRegister(getActivity());
                }
            });
            mTitleBar.setLeftViewIsGone();
            mTitleBar.setLeftViewOnClickListener(null);
        } else {
            mCancelButton.setVisibility(View.GONE);
            mCancelButton.setOnClickListener(null);
            mTitleBar.setLeftViewIsBack();
            mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    finish();
                }
            });
        }
        mDoneButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                addPet();
            }
        });
    }

    /**
     * Validates in a fixed order (photo, name present, name length 1 to 32, breed, all three
     * birthday parts above 0) and shows a toast only for the first failure. Returns true only when
     * the upload has been started; the network results arrive later through the listeners.
     */
    private boolean addPet() {
        boolean ret = false;
        if (TextUtils.isEmpty(mPhotoFilePath)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_409));
        } else {
            final String petName = mPetNameEditText.getText().toString().trim();
            // The length is measured on the trimmed name, so leading and trailing spaces do not
            // count.
            int len = EditTextUtil.calculateLength(petName, true);
            if (ValidationUtils.isEmpty(petName)) {
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1428));
            } else if (len > 32 || len <= 0) {
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_410));
            } else {
                if (mPetBreedBean == null) {
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_641));
                } else {
                    if (mCurrentBirthdayYear <= 0 || mCurrentBirthdayMonth <= 0 || mCurrentBirthdayDay <= 0) {
                        ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1333));
                    } else {
                        final String brithDay = mCurrentBirthdayYear + "-" + mCurrentBirthdayMonth + "-" + mCurrentBirthdayDay;

                        // The progress dialog stays up until an error callback or the add-pet
                        // success dismisses it.
                        getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_800), false);
                        // Step one uploads the local photo; only the url it returns is sent with
                        // the pet.
                        UploadController.getInstance().uploadFile(getLoginAccount(), 1, 0, mPhotoFilePath, new Listener<UploadFileResultBean>() {
                            @Override
                            public void onNext(Controller controller, UploadFileResultBean result) {
                                // Cancels any earlier add-pet request so that mLastController
                                // tracks a single one.
                                cancelController(mLastController);
                                // petName and brithDay were captured when Done was tapped, while
                                // mGender and mPetBreedBean are read now, when the upload
                                // finishes.
                                mLastController = PetController.getInstance().addPet(getLoginAccount(), petName, result.url, mGender, mPetBreedBean.id, brithDay, new Listener<Boolean>() {
                                    @Override
                                    public void onNext(Controller controller, Boolean result) {
                                        getDialogModule().dismissDialog();
                                        boolean isRegister = getIntent().getBooleanExtra("isRegister", false);
                                        if (isRegister) {
                                            // In register mode the stack is cleared and the main
                                            // screen opened with a 500 ms delay instead of
                                            // returning a result.
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    ActivitiesHelper.getInstance().closeAll();
                                                    MainActivity.launchFromRegister(getActivity());
                                                }
                                            }, 500L);
                                        } else {
                                            // The account's last pet is returned under RESULT_NAME
                                            // so a caller that used launchForResult receives it;
                                            // the optional hardware or bowl screen is started
                                            // before this one finishes.
                                            PetBean bean = getLoginAccount().getLastPet();
                                            setResult(Activity.RESULT_OK, new Intent().putExtra(RESULT_NAME, bean));
                                            boolean isHardware = getIntent().getBooleanExtra("isHardware", false);

                                            if (isHardware) {
                                                HardwareMainActivity.launch(getActivity());
                                            } else if (getIntent().getBooleanExtra("isBowl", false)) {
                                                BowlMainActivity.launch(getActivity());
                                            }
                                            AddPetActivity.this.finish();
                                        }
                                    }

                                    @Override
                                    public void onError(Controller controller, ClientException e) {
                                        getDialogModule().dismissDialog();
                                        // Add-pet errors show the server's own detail text, while
                                        // an upload failure below shows a fixed message.
                                        ToastUtils.show(getContext(), e.getDetail());
                                    }
                                });
                            }

                            @Override
                            public void onError(Controller controller, ClientException e) {
                                getDialogModule().dismissDialog();
                                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_150));
                            }
                        });
                        ret = true;
                    }
                }
            }
        }
        return ret;
    }

    /**
     * 设置头像
     */
    @Override
    public void onPickerImage(Uri photoUri) {
        // Does nothing until initView has found the image view. A null uri clears the stored path,
        // so addPet asks for a photo again; a real one is displayed at 64dp by 64dp.
        if (mProfileImageView != null) {
            if (photoUri != null) {
                mPhotoFilePath = photoUri.getPath();
                mProfileImageView.setImageURI(photoUri, ScreenUtils.dp2px(getContext(), 64.0F),
                        ScreenUtils.dp2px(getContext(), 64.0F));
            } else {
                mPhotoFilePath = null;
                mProfileImageView.setImageURI(Uri.EMPTY);
            }
        }
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_CHOICE_BREED:
                // Only RESULT_OK updates the breed; a cancelled picker keeps the previous choice.
                if (resultCode == RESULT_OK) {
                    mPetBreedBean = (PetBreedBean) data.getSerializableExtra("result");
                    mChoiceBreedTextView.setText(mPetBreedBean.name);
                }
                break;
        }
    }

    @Override
    public void onBackPressed() {
        boolean isRegister = getIntent().getBooleanExtra("isRegister", false);
        // In register mode back finishes this screen directly and skips the base class handling,
        // unlike the cancel button, which also opens the main screen.
        if (isRegister) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}

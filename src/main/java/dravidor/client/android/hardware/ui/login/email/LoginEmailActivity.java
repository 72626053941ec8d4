/*
 * An Android screen that signs a user in with an email address and password and also runs an app
 * update check. onSafeCreate builds the title bar and wires the listeners. onSafePostResume fills
 * in the username, records the visible window bottom, attaches the keyboard-height listener and
 * asks the server about updates. login validates input locally, replaces any earlier login request
 * and, on success, opens MainActivity. Shared state: mLastController and mLoginDialog are released
 * in onSafeRelease, and mRootBottom is written by a delayed runnable and read by
 * CustomOnGlobalLayoutListener to measure the soft keyboard, whose height is saved to preferences.
 */
package dravidor.client.android.hardware.ui.login.email;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.dialog.DraviDorDialogBuilder;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.ValidationUtils;

import org.json.JSONObject;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.download.SystemDownloadManager;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.CheckVersionBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.store.local.sharepre.BusinessPreferencesStore;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.main.MainActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 邮箱登陆的activity
 */
public class LoginEmailActivity extends PetstarActivity {

    /**
     * Latest login request. It is cancelled before a new login starts and again on release, so a
     * repeated tap does not leave an earlier request running alongside the new one.
     */
    private Controller mLastController;

    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    /**
     * Clear icon for the password field; the icon for the username field is mCancleMobileView. The
     * visibility of each is driven by its field's text watcher and focus listener.
     */
    private ImageView mCancleView;
    private ImageView mCancleMobileView;
    private View mActivityRoot;
    /**
     * Bottom edge of the visible window frame, sampled 100 ms after checkInputKeyBoardHeight runs
     * and used as the baseline with the keyboard hidden. It stays 0 until that runnable has run.
     */
    private int mRootBottom;
    /**
     * Holds the update dialog despite its name. It is dismissed before a new one is assigned and
     * again in onSafeRelease, so an older dialog is not left on screen.
     */
    private MaterialDialog mLoginDialog;

    /**
     * Intent extra key for a username to prefill; read in onSafePostResume.
     */
    private static final String USER_NAME = "user_name";

    public static void launch(Activity context) {
        if (context != null) {
            Intent intent = new Intent(context, LoginEmailActivity.class);
            context.startActivity(intent);
        }
    }

    /**
     * The username passed here takes priority over the last saved email login, but only when it is
     * non-empty.
     */
    public static void launch(Activity context, String username) {
        if (context != null) {
            Intent intent = new Intent(context, LoginEmailActivity.class);
            intent.putExtra(USER_NAME, username);
            context.startActivity(intent);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_login_email);
        initTitleBar();
        initView();
    }

    private void initView() {
        CheckBox changePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        changePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each branch changes the input type and then puts the cursor after the last
                // character, so the caret sits at the end whichever mode is chosen.
                if (isChecked) {
                    //显示密码
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                } else {
                    //隐藏密码
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }
            }
        });

        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                login();
            }
        });

        //找回登录邮箱密码
        Button findPwdButton = (Button) findViewById(R.id.find_pwd_button);
        findPwdButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                FindEmailPasswordActivity.launch(getActivity());
            }
        });

        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mCancleView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileView = (ImageView) findViewById(R.id.input_cancle_mobile);

        mUserNameEditText.addTextChangedListener(new LoginEditTextWatcher());
        mPasswordEditText.addTextChangedListener(new PasswordEditTextWatcher());

        mCancleView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mPasswordEditText.setText("");
            }
        });
        mCancleMobileView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mUserNameEditText.setText("");
            }
        });

        // Focus only shows the clear icon when the trimmed text is non-empty, and losing focus
        // hides it. The text watcher shows it for any non-empty text, so a field holding only
        // spaces shows no icon on focus but does show one after an edit.
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(mUserNameEditText.getText().toString().trim())) {
                        mCancleMobileView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mCancleMobileView.setVisibility(View.GONE);
                }
            }
        });
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    if (!TextUtils.isEmpty(mPasswordEditText.getText().toString().trim())) {
                        mCancleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mCancleView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onSafePostResume() {
        super.onSafePostResume();
        // If the extra is missing or empty, this falls back to the last email account username.
        // Whatever is in the username field is overwritten each time this method runs.
        String initUserName = getIntent().getStringExtra(USER_NAME);
        if (TextUtils.isEmpty(initUserName)) {
            mUserNameEditText.setText(AccountManager.getInstance().getLastLoginEmailAccountUserName());
        } else {
            mUserNameEditText.setText(initUserName);
        }
        // Moves the cursor to the end of the prefilled name.
        mUserNameEditText.setSelection(mUserNameEditText.getText().toString().length());
        checkInputKeyBoardHeight();
        checkVersion();
    }

    private void checkInputKeyBoardHeight() {
        // First child of the content frame, i.e. the root of the layout inflated by
        // setContentView.
        mActivityRoot = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
        // The baseline bottom is sampled after a 100 ms delay. isDestroyedActivity stops a late
        // run from touching views after teardown.
        mActivityRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyedActivity()) {
                    Rect r = new Rect();
                    mActivityRoot.getWindowVisibleDisplayFrame(r);
                    mRootBottom = r.bottom;
                }
            }
        }, 100);
        mActivityRoot.getViewTreeObserver().addOnGlobalLayoutListener(new CustomOnGlobalLayoutListener(mActivityRoot));
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Teardown dismisses the update dialog, cancels any pending login and clears the keyboard
        // listener on the username field.
        dissmissDialog(mLoginDialog);
        cancelController(mLastController);
        KeyBoardUtils.clearKeyBoardListener(mUserNameEditText);
    }

    private void checkVersion() {
        // The server's flag picks the dialog. Flag 2 is an optional update that can be skipped,
        // shown only when BusinessPreferencesStore does not report it as checked for this account.
        // Flag 3 is a forced update that cannot be cancelled. Any other flag, and any error, does
        // nothing.
        registController(BusinessControllers.getInstance().checkVersion(getLoginAccount(), new Listener<CheckVersionBean>() {
            @Override
            public void onNext(Controller controller, final CheckVersionBean checkVersionBean) {
                // Optional update: it has a confirm button that starts the download and a negative
                // button that just closes the dialog.
                if (checkVersionBean.flag == 2) {
                    if (!BusinessPreferencesStore.isCheckedVersion(getLoginAccount())) {
                        dissmissDialog(mLoginDialog);
                        mLoginDialog = new DraviDorDialogBuilder(getActivity())
                                .title(checkVersionBean.title)
                                .content(checkVersionBean.content)
                                .positiveText(PetStringUtil.getString(R.string.pet_text_777))
                                .negativeText(PetStringUtil.getString(R.string.pet_text_783))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        downloadAPK(checkVersionBean.url, checkVersionBean.openType);
                                    }
                                }).show();
                    }
                } else if (checkVersionBean.flag == 3) {
                    // Forced update: the only button starts the download and then finishes this
                    // screen, so login cannot continue on the old version from here.
                    dissmissDialog(mLoginDialog);
                    mLoginDialog = new DraviDorDialogBuilder(getActivity())
                            .title(checkVersionBean.title)
                            .content(checkVersionBean.content)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                @Override
                                public void onPositive(MaterialDialog dialog) {
                                    downloadAPK(checkVersionBean.url, checkVersionBean.openType);
                                    finish();
                                }
                            }).positiveText(PetStringUtil.getString(R.string.pet_text_777)).show();
                }
            }

            @Override
            public void onError(Controller controller, ClientException clientException) {

            }

            @Override
            public void onComplete(Controller controller) {

            }
        }));
    }

    /**
     * 版本更新
     *
     * @param downloadUrl 下载地址
     * @param openType    0、1，应用内部直接下载更新，2，应用内部打开公共浏览器Activity，3，跳转系统浏览器
     */
    private void downloadAPK(final String downloadUrl, final int openType) {
        // openType 0 or 1 downloads the APK in the app, 2 opens the in-app web view and 3 opens a
        // system link. For example, with openType 3 and no app able to handle the link, a toast is
        // shown instead. Any other value does nothing.
        if (openType == 0 || openType == 1) {
            SystemDownloadManager.downloadUpdateApkFile(getApplicationContext(), downloadUrl);
        } else if (openType == 2) {
            PublicWebViewActivity.launch(getActivity(), downloadUrl, "");
        } else if (openType == 3) {
            Intent intent = IntentUtils.openLink(downloadUrl);
            if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                startActivity(intent);
            } else {
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_714));
            }
        }
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_34));
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                LoginEmailActivity.this.finish();
            }
        });
    }

    private void login() {
        String username = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
        String password = mPasswordEditText.getText().toString().trim();
        // Checks run in order, and the first failure shows its toast and stops. An empty username
        // with a bad password therefore shows only the empty-username message.
        if (ValidationUtils.isEmpty(username)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.email_account_not_empty));
        } else if (!ValidationUtils.isEmail(username)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.email_account_format_error));
        } else if (ValidationUtils.isEmpty(password)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_124));
        } else if (!ValidationUtils.isPassword(password)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_441));
        } else {
            // Cancels the previous request before replacing the reference; otherwise the old
            // controller would still run but could no longer be cancelled from onSafeRelease.
            cancelController(mLastController);
            Account account = Account.newAccount(0);
            mLastController = UserController.getInstance().login(account, 7, username, password, "", 0, "",
                    new Listener<Boolean>() {

                        @Override
                        public void onStart(Controller controller) {

                            getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_490), false);
                        }

                        @Override
                        public void onNext(Controller controller, Boolean aBoolean) {
                            // The progress dialog closes at once, while the navigation is posted
                            // with a 500 ms delay and skipped if the activity has been destroyed
                            // by then.
                            getDialogModule().dismissDialog();
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    if (!isDestroyedActivity()) {
                                        MainActivity.launch(getActivity());
                                        // Main screen is launched first, then ActivitiesHelper is
                                        // asked to close activities other than MainActivity.
                                        ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                                    }
                                }
                            }, 500);
                        }

                        @Override
                        public void onError(Controller controller, final ClientException e) {
                            getDialogModule().dismissDialog();
                            // For this code, the exception detail is parsed as JSON with "uid" and
                            // "code" to build the appeal URL. If parsing throws, the exception is
                            // swallowed and no page opens.
                            if (e.getCode() == 4103) {
                                //账号已停用,添加申述/取消按钮
                                getDialogModule().showTwoBtnDialog(PetStringUtil.getString(R.string.account_unenable_error_tip),
                                        PetStringUtil.getString(R.string.account_unenable_appeal), PetStringUtil.getString(R.string.account_unenable_cancel), new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                try {
                                                    JSONObject jsonObject = new JSONObject(e.getDetail());
                                                    int uid = jsonObject.getInt("uid");
                                                    String code = jsonObject.getString("code");
                                                    PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getAccountAppealWebUrl(uid, code), "账号申诉");
                                                } catch (Exception e) {
                                                }
                                            }
                                        }, null);
                            } else {
                                // Every other error shows the server-provided detail text as a
                                // toast.
                                ToastUtils.show(getContext(), e.getDetail());
                            }
                        }
                    });
            // The controller is registered with the activity as well as kept in mLastController
            // for cancellation.
            registController(mLastController);
        }
    }

    /**
     * Shows the username clear icon whenever the text is non-empty, whatever the focus.
     */
    private class LoginEditTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                mCancleMobileView.setVisibility(View.GONE);
            } else {
                mCancleMobileView.setVisibility(View.VISIBLE);
            }
        }
    }

    private class PasswordEditTextWatcher implements TextWatcher {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                mCancleView.setVisibility(View.GONE);
            } else {
                mCancleView.setVisibility(View.VISIBLE);
            }
            // Rebuilds the password without the characters AndroidUtils.isChinese flags, e.g.
            // "ab中c" becomes "abc" with the cursor at 3. setText fires this watcher again, but
            // that pass finds nothing to remove and does not set text, so the recursion ends after
            // one extra call.
            StringBuilder builder = new StringBuilder();
            char c;
            boolean isRemoveChinese = false;
            for (int i = 0; i < s.length(); i++) {
                c = s.charAt(i);
                if (AndroidUtils.isChinese(c)) {
                    isRemoveChinese = true;
                } else {
                    builder.append(c);
                }
            }

            // Text is replaced only when something was removed. The cursor then goes to the end
            // even if the edit happened mid-string.
            if (isRemoveChinese) {
                mPasswordEditText.setText(builder.toString());
                mPasswordEditText.setSelection(builder.toString().length());
            }
        }
    }

    /**
     * Estimates the soft keyboard height from layout changes. The first callback only records the
     * visible height; each later change in visible height computes mRootBottom minus the current
     * visible bottom and may save it as the keyboard height.
     */
    public class CustomOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private View mActivityRoot;

        /**
         * Last difference computed; zero or negative means the frame did not shrink below the
         * baseline.
         */
        private int mSoftKeyBoardHeight = 0;
        /**
         * Half the screen height, compared against the stored value in onGlobalLayout.
         */
        private int mDefaultKeyboardHeight;
        private int mLastVisibleHeight = 0;

        public CustomOnGlobalLayoutListener(View focusView) {
            this.mActivityRoot = focusView;
            mDefaultKeyboardHeight = ScreenUtils.getScreenHeight(mActivityRoot.getContext()) / 2;
        }

        @Override
        public void onGlobalLayout() {
            Rect r = new Rect();
            mActivityRoot.getWindowVisibleDisplayFrame(r);
            int visibleHeight = r.height();
            // A zero height means no callback has run yet, so the first layout only sets the
            // reference value.
            if (mLastVisibleHeight == 0) {
                mLastVisibleHeight = visibleHeight;
            } else {
                if (mLastVisibleHeight != visibleHeight) {
                    mLastVisibleHeight = visibleHeight;
                    // For example, with mRootBottom 1920 and a keyboard that pulls the bottom to
                    // 1100, the difference is 820. If mRootBottom is still 0 because the delayed
                    // sample has not run, the difference is negative and nothing is saved.
                    int heightDifference = mRootBottom - r.bottom;
                    mSoftKeyBoardHeight = heightDifference;
                    if (mSoftKeyBoardHeight > 0) {
                        // A change of a quarter of the screen or less is ignored. On a 1920 px
                        // screen the threshold is 480, so 820 counts as a keyboard.
                        if (mSoftKeyBoardHeight > ScreenUtils.getScreenHeight(mActivityRoot.getContext()) / 4) {
                            int lastSoftKeyBoardHeight = SystemPreferencesStore.getInstance().getSoftKeyBoardHeight(mActivityRoot.getContext());
                            // Saves when the stored value equals the half-screen default (960
                            // here) or is smaller than the new measurement. A smaller reading
                            // therefore replaces only the default value and never an earlier real
                            // measurement.
                            if (lastSoftKeyBoardHeight == mDefaultKeyboardHeight || lastSoftKeyBoardHeight < heightDifference) {
                                SystemPreferencesStore.getInstance().saveSoftKeyBoardHeight(mActivityRoot.getContext(), mSoftKeyBoardHeight);
                            }
                        }
                    }
                }
            }
        }
    }
}

/*
 * Runs the login screen: it formats the phone number as it is typed, filters the password, tracks
 * the selected country code, and sends the login request before opening the main screen. Country
 * info arrives asynchronously into mCounrtyCodeBean, from initCounrtyCodeInfo or from the country
 * picker result, and login() and isMobileAvailable read it. Each resume pre-fills the user name,
 * starts measuring the soft keyboard and asks for a version check, which can show an optional or
 * blocking update dialog. mLoginDialog holds the single update dialog, and it is dismissed before
 * it is replaced and again on release.
 */
package dravidor.client.android.hardware.ui.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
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
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.KeyBoardUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.ValidationUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.download.SystemDownloadManager;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.CheckVersionBean;
import dravidor.client.android.hardware.library.bean.CounrtyCodeInfoBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.CounrtyCodeController;
import dravidor.client.android.hardware.library.controller.StatisticsController;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.statistics.CommonStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.BusinessPreferencesStore;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.main.MainActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LoginActivity extends PetstarActivity {

    /**
     * Show the selected country's localized name and its dialing code; both are rewritten whenever
     * mCounrtyCodeBean changes.
     */
    private TextView mCounrtyTextView;
    private TextView mCodeTextView;

    /**
     * Intent extra key written by launch(Activity, String) and read back in onSafePostResume.
     */
    private static final String USER_NAME = "user_name";
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    /**
     * Clear buttons for the password field and the user name field; their visibility follows both
     * the text watchers and focus changes.
     */
    private ImageView mCancleView, mCancleMobileView;
    /**
     * Request code that onSafeActivityResult matches to recognize the country picker's reply.
     */
    private static final int REQUEST_CODE_CHOICE_COUNRTY_CODE = 0x2001;
    /**
     * Bottom edge of the visible window frame, sampled 100 ms after resume while no keyboard is
     * assumed open; the layout listener subtracts later frame bottoms from it to get the keyboard
     * height.
     */
    private int mRootBottom;

    private View mActivityRoot;

    /**
     * The only slot for the version-update dialog, so a newer dialog dismisses the older one
     * first.
     */
    private MaterialDialog mLoginDialog;

    /**
     * A null activity is ignored, so no screen is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LoginActivity.class));
        }
    }

    /**
     * The name travels as an intent extra and only takes effect on resume; an empty or null name
     * falls back to the last logged-in account.
     */
    public static void launch(Activity activity, String userName) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, LoginActivity.class).putExtra(USER_NAME, userName));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // The title bar and the views must exist before onSafePostCreate and onSafePostResume
        // touch the text fields.
        initTitleBar();
        initView();
    }

    private void initView() {
        // The checkbox switches the password between plain and masked input; in both branches the
        // cursor is put back at the end of the text.
        CheckBox changePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        changePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT| InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }
            }
        });

        // Both buttons use OnNotFastClickListener so that a fast double tap does not start two
        // logins or two password-recovery screens.
        Button loginButton = (Button) findViewById(R.id.login_button);
        loginButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                login();
            }
        });
        Button findPwdButton = (Button) findViewById(R.id.find_pwd_button);
        findPwdButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                FindPasswordActivity.launchToFindPassword(getActivity());
            }
        });


        mCounrtyTextView = (TextView) findViewById(R.id.counrty_tv);
        mCodeTextView = (TextView) findViewById(R.id.code_tv);
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mCancleView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileView = (ImageView) findViewById(R.id.input_cancle_mobile);
        // Attaching the watchers here means the later setText in onSafePostResume already goes
        // through phone-number formatting.
        mUserNameEditText.addTextChangedListener(new LoginEditTextWatcher());
        mPasswordEditText.addTextChangedListener(new PasswordEditTextWatcher());
        // Clearing the text fires the watcher's afterTextChanged with empty text, which hides this
        // button again.
        mCancleView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mPasswordEditText.setText("");
            }
        });
        // The picker is started for a result; its choice comes back through onSafeActivityResult
        // with REQUEST_CODE_CHOICE_COUNRTY_CODE.
        findViewById(R.id.counrty_layout).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                ChoiceCountryCodeActivity.launch(getActivity(), REQUEST_CODE_CHOICE_COUNRTY_CODE);
            }
        });
        mCancleMobileView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mUserNameEditText.setText("");
            }
        });
        // A clear button shows on focus only when the field holds non-blank text, and it is hidden
        // on any focus loss; the text watchers can show it again while typing.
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

    /**
     * Asks the controller for the country matching the login account's language; the reply arrives
     * in onNext, which stores it and refreshes both labels.
     */
    private void initCounrtyCodeInfo() {
        CounrtyCodeController.getInstance().getCounrtyCodeInfoByLanguage(getContext(), getLoginAccount(), new Listener<CounrtyCodeInfoBean>() {

            @Override
            public void onNext(Controller controller, CounrtyCodeInfoBean result) {
                // From here on login() can pass its null check and reach isMobileAvailable.
                mCounrtyCodeBean = result;
                mCounrtyTextView.setText(mCounrtyCodeBean.getNameByLanguage(getLoginAccount()));
                mCodeTextView.setText(mCounrtyCodeBean.countryCode);
            }
        });
    }

    //当前选择的国家代码信息
    private CounrtyCodeInfoBean mCounrtyCodeBean;

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Runs once after creation; login() calls this again if the async result has not arrived
        // yet.
        initCounrtyCodeInfo();
    }

    @Override
    protected void onSafePostResume() {
        super.onSafePostResume();
        // Runs on every resume, so the field is rewritten each time with either the launch extra
        // or the last login account's name.
        String initUserName = getIntent().getStringExtra(USER_NAME);
        if (TextUtils.isEmpty(initUserName)) {
            mUserNameEditText.setText(AccountManager.getInstance().getLastLoginAccountUserName());
        } else {
            mUserNameEditText.setText(initUserName);
        }
        // The setText above ran the formatting watcher, so the cursor is moved to the end of the
        // possibly re-spaced text.
        mUserNameEditText.setSelection(mUserNameEditText.getText().toString().length());
        checkInputKeyBoardHeight();
        checkVersion();
    }

    /**
     * Uses the first child of the content frame as the root, for both the delayed baseline sample
     * and the layout listener.
     */
    private void checkInputKeyBoardHeight() {
        mActivityRoot = (((ViewGroup) findViewById(android.R.id.content))
                .getChildAt(0));
        // The 100 ms delay lets the window settle before the baseline is taken, and the destroyed
        // check keeps a finished screen from being read.
        mActivityRoot.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isDestroyedActivity()) {
                    Rect r = new Rect();
                    mActivityRoot.getWindowVisibleDisplayFrame(r);
                    //获取当前界面可视部分距离主窗口底部的距离的距离
                    mRootBottom = r.bottom;
                }
            }
        }, 100);
        // Every later layout pass, including those caused by the keyboard opening, reaches
        // CustomOnGlobalLayoutListener.onGlobalLayout.
        mActivityRoot
                .getViewTreeObserver()
                .addOnGlobalLayoutListener(
                        new CustomOnGlobalLayoutListener(mActivityRoot));
    }

    /**
     * Turns changes in the visible window height into a keyboard height and stores it in
     * SystemPreferencesStore when it looks like a real keyboard.
     */
    public class CustomOnGlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {


        /**
         * mLastVisibleHeight stays 0 until the first layout pass, which only records a baseline
         * and computes nothing.
         */
        private int mSoftKeyBoardHeight = 0;
        private int mLastVisibleHeight = 0;
        private View mActivityRoot;
        /**
         * Half the screen height; a stored value equal to this is treated as replaceable.
         */
        private int mDefaultKeyboardHeight;

        public CustomOnGlobalLayoutListener(View focusView) {
            this.mActivityRoot = focusView;
            mDefaultKeyboardHeight = ScreenUtils.getScreenHeight(mActivityRoot.getContext()) / 2;
        }

        @Override
        public void onGlobalLayout() {
            // r will be populated with the coordinates of your view that
            // area still visible.

            Rect r = new Rect();
            mActivityRoot.getWindowVisibleDisplayFrame(r);
            final int visibleHeight = r.height();
            // The height is computed only when the visible height differs from the last pass, so
            // repeated layouts without a resize do nothing.
            if (mLastVisibleHeight == 0) {
                mLastVisibleHeight = visibleHeight;
            } else if (mLastVisibleHeight != visibleHeight) {
                // Example: screen 1920, mRootBottom 1920, frame bottom 1100 gives 820, above the
                // quarter-screen floor of 480, so it is a keyboard height candidate.
                mLastVisibleHeight = visibleHeight;
                //获取mActivityRoot界面距离底部的高度
                mSoftKeyBoardHeight = mRootBottom - r.bottom;
                //键盘高度大于0 && 键盘高度大于屏幕的四分之一
                if (mSoftKeyBoardHeight > 0 && mSoftKeyBoardHeight > ScreenUtils.getScreenHeight(mActivityRoot.getContext()) / 4) {
                    int lastKeyboardHeight = SystemPreferencesStore.getInstance().getSoftKeyBoardHeight(mActivityRoot.getContext());
                    // Saves when the stored value equals the half-screen default or is smaller, so
                    // with 820 a stored 960 or 700 is overwritten and a stored 900 is kept.
                    if (lastKeyboardHeight == mDefaultKeyboardHeight || lastKeyboardHeight < mSoftKeyBoardHeight) {
                        //保存键盘高度
                        SystemPreferencesStore.getInstance().saveSoftKeyBoardHeight(mActivityRoot.getContext(), mSoftKeyBoardHeight);
                    }
                }
            }
        }
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Dismissing here keeps an update dialog from outliving the activity.
        dissmissDialog(mLoginDialog);
        KeyBoardUtils.clearKeyBoardListener(mUserNameEditText);
    }

    private void checkVersion() {
        BusinessControllers.getInstance().checkVersion(getLoginAccount(), new Listener<CheckVersionBean>() {
            @Override
            public void onNext(Controller controller, final CheckVersionBean checkVersionBean) {
                // Flag 2 shows its dialog only while BusinessPreferencesStore reports the version
                // as not yet checked; any flag other than 2 or 3 shows nothing.
                if (checkVersionBean.flag == 2) {//可选
                    if (!BusinessPreferencesStore.isCheckedVersion(getLoginAccount())) {
                        dissmissDialog(mLoginDialog);
                        mLoginDialog = new MaterialDialog.Builder(getActivity())
                                .title(checkVersionBean.title)
                                .content(checkVersionBean.content)
                                .positiveText(PetStringUtil.getString(R.string.pet_text_777))
                                .negativeText(PetStringUtil.getString(R.string.pet_text_783))
                                .callback(new MaterialDialog.ButtonCallback() {
                                    @Override
                                    public void onPositive(MaterialDialog dialog) {
                                        downloadAPK(checkVersionBean.url, checkVersionBean.openType);
                                    }
                                })
                                .show();
                    }
                } else if (checkVersionBean.flag == 3) {//强制
                    dissmissDialog(mLoginDialog);
                    // Not cancelable and with only a positive button, so the user can leave it
                    // only by starting the update.
                    mLoginDialog = new MaterialDialog.Builder(getActivity())
                            .title(checkVersionBean.title)
                            .content(checkVersionBean.content)
                            .cancelable(false)
                            .callback(new MaterialDialog.ButtonCallback() {
                                          @Override
                                          public void onPositive(MaterialDialog dialog) {
                                              downloadAPK(checkVersionBean.url, checkVersionBean.openType);
                                              // Closes the login screen right after the download
                                              // or link has been started.
                                              finish();
                                          }
                                      }
                            )
                            .positiveText(PetStringUtil.getString(R.string.pet_text_777))
                            .show();
                }
            }

            // Version-check completion and errors are ignored, so login stays usable when the
            // check fails.
            @Override
            public void onComplete(Controller controller) {

            }

            @Override
            public void onError(Controller controller, ClientException error) {

            }
        });
    }

    /**
     * 下载或打开新版本
     *
     * @param downloadUrl
     * @param type        0、1 系统下载 2 WebView打开 3 外部链接打开
     */
    private void downloadAPK(String downloadUrl, int type) {
        // A type outside 0 to 3 does nothing; type 2 passes an empty string as the web view's
        // extra argument.
        if (type == 0 || type == 1) {
            SystemDownloadManager.downloadUpdateApkFile(getApplicationContext(), downloadUrl);
        } else if (type == 2) {
            PublicWebViewActivity.launch(getActivity(), downloadUrl, "");
        } else if (type == 3) {
            // Before opening the link, it checks that some activity can handle the intent; if none
            // can, a toast is shown.
            Intent intent = IntentUtils.openLink(downloadUrl);
            if (IntentUtils.isIntentAvailable(getContext(), intent)) {
                startActivity(intent);
            } else {
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_714));
            }
        }
    }

    /**
     * The back arrow on the left finishes the activity, and the right view is hidden.
     */
    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_34));
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * Checks run in a fixed order and stop at the first failure: empty name, missing country info,
     * bad number, empty password, invalid password; only then is the request sent.
     */
    private void login() {
        // Removing every space drops the grouping spaces added by LoginEditTextWatcher, so "138
        // 1234 5678" is sent as "13812345678".
        String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
        String password = mPasswordEditText.getText().toString().trim();
        if (ValidationUtils.isEmpty(userName)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_201));
        } else if (mCounrtyCodeBean == null) {
            initCounrtyCodeInfo();
        } else if (!isMobileAvailable(userName)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_526));
        } else if (ValidationUtils.isEmpty(password)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_124));
        } else if (!ValidationUtils.isPassword(password)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_441));
        } else {
            // mCounrtyCodeBean is filled asynchronously by initCounrtyCodeInfo or by the country
            // picker result. A login attempt made before either has delivered requests the info
            // again and stops before isMobileAvailable.
            UserController.getInstance().login(Account.newAccount(0), 1, userName, password, "",  0, mCounrtyCodeBean.getCountryCode(), new Listener<Boolean>() {

                // The progress dialog is shown with false as its flag, and both onNext and onError
                // dismiss it.
                @Override
                public void onStart(Controller controller) {
                    getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_490), false);
                }

                @Override
                public void onNext(Controller controller, Boolean result) {
                    getDialogModule().dismissDialog();
                    // A statistics event is recorded for each successful login before the main
                    // screen is opened.
                    StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10001003));
                    // After a 500 ms delay, if the activity still exists, it opens MainActivity
                    // and closes every other activity except MainActivity, the login screen
                    // included.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isDestroyedActivity()) {
                                MainActivity.launch(LoginActivity.this.getActivity());
                                ActivitiesHelper.getInstance().closeExcept(MainActivity.class);
                            }
                        }
                    }, 500);
                }

                // The error's detail text is shown as a toast, and the fields keep their contents
                // for another try.
                @Override
                public void onError(Controller controller, ClientException error) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), error.getDetail());
                }
            });
        }
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // A result with another request code, or a cancel, leaves the current country unchanged.
        if (requestCode == REQUEST_CODE_CHOICE_COUNRTY_CODE && resultCode == Activity.RESULT_OK) {
            CounrtyCodeInfoBean countryInfoBean = (CounrtyCodeInfoBean) data.getSerializableExtra("result");
            // A null "result" extra keeps the previous selection instead of clearing it.
            if (countryInfoBean != null) {
                mCounrtyCodeBean = countryInfoBean;
                mCounrtyTextView.setText(mCounrtyCodeBean.getNameByLanguage(getLoginAccount()));
                mCodeTextView.setText(mCounrtyCodeBean.countryCode);
            }
        }
    }

    /**
     * Needs mCounrtyCodeBean to be set, which login() checks first. Any country needs 5 to 20
     * characters; for "+86" the name must also be exactly 11 characters and pass the China mobile
     * check, so a 10-digit "+86" number fails and a 5-digit number for another code passes.
     */
    private boolean isMobileAvailable(String userName) {
        return (userName.length() >= 5 && userName.length() <= 20)
                && (!"+86".equals(mCounrtyCodeBean.countryCode) || userName.length() == 11)
                && (!"+86".equals(mCounrtyCodeBean.countryCode) || ValidationUtils
                .isChinaMobileNumberValidation(userName));
    }

    /**
     * Shows the clear button while the password has text, and removes any character that
     * AndroidUtils.isChinese flags.
     */
    private class PasswordEditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                mCancleView.setVisibility(View.GONE);
            } else {
                mCancleView.setVisibility(View.VISIBLE);
            }
            StringBuilder sb = new StringBuilder();
            boolean isChinese = false;
            // Builds the kept characters and notes whether any were dropped; for example "ab中c"
            // gives "abc".
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (AndroidUtils.isChinese(c)) {
                    isChinese = true;
                } else {
                    sb.append(c);
                }
            }
            // setText runs this watcher again, but the new text has no such characters, so the
            // second pass does not call setText and the loop ends; the cursor goes to the end.
            if (isChinese) {
                mPasswordEditText.setText(sb.toString());
                mPasswordEditText.setSelection(sb.toString().length());
            }
        }
    }

    /**
     * Groups the typed number as 3-4-4 with spaces, for example "13812345678" becomes "138 1234
     * 5678", and moves the cursor past any spaces it adds.
     */
    private class LoginEditTextWatcher implements TextWatcher {

        /**
         * State shared across the three callbacks of one edit: lengths and space counts before and
         * after, whether this edit should be reformatted, and the working copy of the text.
         */
        private int beforeTextLength = 0;
        private int onTextLength = 0;
        private boolean isChanged = false;
        private int location = 0;// 记录光标的位置
        private char[] tempChar;
        private StringBuffer buffer = new StringBuffer();
        private int konggeNumberB = 0;
        private int konggeNumberC = 0;

        /**
         * Records the old length and its number of spaces, and empties the buffer so onTextChanged
         * can refill it with the new text.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
            beforeTextLength = s.length();
            if (buffer.length() > 0) {
                buffer.delete(0, buffer.length());
            }
            konggeNumberB = 0;
            for (int i = 0; i < s.length(); i++) {
                if (s.charAt(i) == ' ') {
                    konggeNumberB++;
                }
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
            onTextLength = s.length();
            buffer.append(s.toString());
            // isChanged flips on each length-changing edit longer than 3 characters. The setText
            // inside afterTextChanged fires these callbacks again while isChanged is still true,
            // so that nested pass resets it and returns, and the reformatted text is not formatted
            // a second time.
            if (onTextLength != beforeTextLength) {// 此处加此判断，避免重复调用
                // afterTextChanged
                if (onTextLength > 3) {
                    if (isChanged) {
                        isChanged = false;
                        return;
                    }
                    isChanged = true;
                } else {
                    isChanged = false;
                }
            } else {
                isChanged = false;
            }
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (TextUtils.isEmpty(s)) {
                mCancleMobileView.setVisibility(View.GONE);
            } else {
                mCancleMobileView.setVisibility(View.VISIBLE);
            }
            // Everything below runs only for an edit marked in onTextChanged; a nested or
            // unchanged-length edit only updates the clear button.
            if (isChanged) {
                location = mUserNameEditText.getSelectionEnd();
                int index = 0;
                // All spaces are removed first, so spaces the user typed and the old grouping
                // spaces are both rebuilt from scratch.
                while (index < buffer.length()) {
                    if (buffer.charAt(index) == ' ') {
                        buffer.deleteCharAt(index);
                    } else {
                        index++;
                    }
                }

                // A space goes in at index 3 and, once the text is long enough, at index 8. After
                // the first insert index 8 falls after the fourth digit of the second group, which
                // gives 3-4-4.
                index = 0;
                konggeNumberC = 0;
                while (index < buffer.length()) {
                    if ((index == 3 || index == 8)) {
                        buffer.insert(index, ' ');
                        konggeNumberC++;
                    }
                    index++;
                }

                // Example: typing "1" after "138" has no old spaces and one new space, so the
                // cursor moves from 4 to 5, after "138 1". The cursor moves only when spaces were
                // added.
                if (konggeNumberC > konggeNumberB) {
                    location += (konggeNumberC - konggeNumberB);
                }

                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
                String str = buffer.toString();
                // The cursor is clamped to the new text length, so Selection.setSelection gets a
                // valid index even when text shrinks.
                if (location > str.length()) {
                    location = str.length();
                } else if (location < 0) {
                    location = 0;
                }

                mUserNameEditText.setText(str);
                Editable etable = mUserNameEditText.getText();
                // Any exception from setting the selection is swallowed, which leaves the cursor
                // wherever setText put it.
                try {
                    Selection.setSelection(etable, location);
                } catch (Exception e) {
                }
                // Reset after the nested pass, so the next user edit starts from an unmarked
                // state.
                isChanged = false;
            }
        }

    }

}

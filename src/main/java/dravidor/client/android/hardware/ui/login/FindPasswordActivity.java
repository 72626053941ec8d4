/*
 * Runs a phone-number screen in one of two modes chosen by an intent extra: resetting a forgotten
 * password, or binding a phone number to the logged-in account. The country code loads
 * asynchronously and can be replaced through a picker screen. The phone field is regrouped with
 * spaces while typing, and the submit button is enabled only when the phone, password and code
 * fields are all non-empty. Sending a code starts a 60-second countdown kept in static fields, so
 * a later instance of the screen resumes it. Submitting validates the input locally, then sends a
 * UserController request and either reopens the login screen or finishes.
 */
package dravidor.client.android.hardware.ui.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.ValidationUtils;

import java.util.Timer;
import java.util.TimerTask;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.CounrtyCodeInfoBean;
import dravidor.client.android.hardware.library.bean.GetVerifyCodeBean;
import dravidor.client.android.hardware.library.bean.IdBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.CounrtyCodeController;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.exception.HttpException;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 找回密码
 *
 */
public class FindPasswordActivity extends PetstarActivity {
    /**
     * Intent extra that carries the mode. Its value is FIND_PASSWORD or BIND_PHONENUM;
     * onSafeCreate falls back to FIND_PASSWORD when the extra is absent or holds any other value.
     */
    private static final String KEY = "key";
    /** 找回密码*/
    private static final int FIND_PASSWORD = 16;
    /**绑定手机号*/
    private static final int BIND_PHONENUM = 32;
    /**
     * Request code passed to ChoiceCountryCodeActivity and matched in onSafeActivityResult to
     * receive the chosen country.
     */
    private static final int REQUEST_CODE_CHOICE_COUNRTY_CODE = 0x2001;
    
    /**
     * The input that most recently reported losing focus. showCardToast reads it when another
     * input gains focus, so the field just left gets validated. It is null until the first loss of
     * focus, and then nothing is checked.
     */
    private LostFocus mLostFocus;

    /**
     * Seconds left before another code may be requested. It is static, so it outlives this
     * activity and a new instance that sees a value above zero resumes the countdown. It is set to
     * 60 when a request starts, drops by one on each timer tick, and is reset to 0 whenever the
     * send button is enabled.
     */
    private static int sDownTime = 0;
    /**
     * Shared countdown timer. sendVerifyCodeButtonCountDown cancels the previous timer before
     * replacing it, so an older task is not scheduled again.
     */
    private static Timer sTimer;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private EditText mVerifyEditText;

    private TextView mCodeTextView;
    private Button mSendVerifyButton;

    private ImageView mCancleMobileView;
    private ImageView mCancleView;

    private FrameLayout mTopCardLayout;
    private TextView mToastTip;
    
    private TextView mCounrtyTextView;
    /**
     * Selected country, null until initCounrtyCodeInfo or the picker supplies one.
     * isMobileAvailable returns false while it is null, which keeps both requests from being sent
     * before a country is known.
     */
    private CounrtyCodeInfoBean mCounrtyCodeBean;
    private Button mFindPwdButton;

    /**
     * These three flags track whether the code, password and phone fields are non-empty.
     * setButtonEnabled enables the submit button only when all three are true.
     */
    private boolean isVerifyEnable;
    private boolean isPasswordEnable;
    private boolean isUsernameEnable;
    private CheckBox mChangePwdShowModeCheckBox;
    /**
     * Handles of in-flight requests. Each is cancelled before it is replaced, again in finish(),
     * and when its progress dialog is dismissed.
     */
    private Controller mFindPasswordObservableController;
    private Controller mBindPhoneNumberController;
    private Controller mGetVerifyObservableController;
    /**
     * Mode of this screen, FIND_PASSWORD or BIND_PHONENUM, fixed in onSafeCreate. It selects the
     * title bar layout, the submit text, the verification code type and which request
     * checkVerifyCode sends.
     */
    private int mCurrentKey;
    private TitleBar titleBar;

    /**
     * Opens the screen in password-reset mode. A null activity is ignored.
     */
    public static void launchToFindPassword(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity,FindPasswordActivity.class).putExtra(KEY, FIND_PASSWORD));
        }
    }

    /**
     * Opens the screen in phone-binding mode, which shows a skip action and sends an account-bind
     * request instead of a reset. A null activity is ignored.
     */
    public static void launchToBindPhoneNum(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity,FindPasswordActivity.class).putExtra(KEY, BIND_PHONENUM));
        }
    }

    private enum LostFocus {
        UserName, Password, Verify
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd);
        // The mode is read before initTitleBar and the button-text check below because both branch
        // on it.
        mCurrentKey=getIntent().getIntExtra(KEY,FIND_PASSWORD);
        if(mCurrentKey!=FIND_PASSWORD&&mCurrentKey!=BIND_PHONENUM){
            mCurrentKey=FIND_PASSWORD;
        }
        initTitleBar();
        initView();
        // Runs before any listener is attached. It only sets the send button's label and colours,
        // or resumes a countdown left by an earlier instance.
        setVerifyButtonEnable();
        if(mCurrentKey==BIND_PHONENUM){
            mFindPwdButton.setText(PetStringUtil.getString(R.string.pet_text_1463));
        }
        // The send button starts disabled in every case. The phone watcher enables it once the
        // field has text and sDownTime is not above zero.
        mSendVerifyButton.setEnabled(false);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Listeners are attached here, after onSafeCreate has found every view. setButtonEnabled
        // then applies the disabled state, because all three flags start out false.
        setListener();
        setButtonEnabled();
        // The result arrives asynchronously. Until then mCounrtyCodeBean stays null and every
        // phone check fails.
        initCounrtyCodeInfo();
    }

    private void initView() {
        this.mFindPwdButton = (Button) this.findViewById(R.id.find_pwd_button);
        this.mSendVerifyButton = (Button) this.findViewById(R.id.verify_button);
        this.mChangePwdShowModeCheckBox = (CheckBox) this.findViewById(R.id.change_pwd_show_mode);
        this.mUserNameEditText = (EditText) this.findViewById(R.id.username_edit);
        this.mPasswordEditText = (EditText) this.findViewById(R.id.password_edit);
        this.mVerifyEditText = (EditText) this.findViewById(R.id.verify_edit);
        this.mCancleView= (ImageView) this.findViewById(R.id.input_cancle);
        this.mCancleMobileView= (ImageView) this.findViewById(R.id.input_cancle_mobile);
        this.mTopCardLayout = (FrameLayout) this.findViewById(R.id.top_card_layout);
        this.mToastTip = (TextView) this.findViewById(R.id.toast_tip);
        this.mCounrtyTextView = (TextView) this.findViewById(R.id.counrty_tv);
        this.mCodeTextView = (TextView) this.findViewById(R.id.code_tv);
        // The country row opens the picker for a result, and the chosen bean comes back through
        // onSafeActivityResult.
        this.findViewById(R.id.counrty_layout).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                ChoiceCountryCodeActivity.launch(FindPasswordActivity.this.getActivity(), REQUEST_CODE_CHOICE_COUNRTY_CODE);
            }
        });
    }

    /**
     * Sets the send button from the current state. During a countdown it shows the remaining
     * seconds and restarts the timer from the current sDownTime. Otherwise it shows the normal
     * label, enabled only if the phone field has text once spaces are removed. The phone watcher
     * calls this on every edit, so an edit during a countdown replaces the timer without losing
     * the remaining count.
     */
    private void setVerifyButtonEnable() {
        if (sDownTime > 0) {
            setVerifyButtonEnable(false, sDownTime + " S");
            sendVerifyCodeButtonCountDown(false, false);
        } else {
            String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
            if (TextUtils.isEmpty(userName)) {
                setVerifyButtonEnable(false, PetStringUtil.getString(R.string.pet_text_601));
            } else {
                setVerifyButtonEnable(true, PetStringUtil.getString(R.string.pet_text_601));
            }
        }
    }

    /**
     * Asks CounrtyCodeController for a country based on the language and the login account, then
     * shows its localized name and dialling code.
     */
    private void initCounrtyCodeInfo(){
        CounrtyCodeController.getInstance().getCounrtyCodeInfoByLanguage(getContext(),getLoginAccount(),new Listener<CounrtyCodeInfoBean>(){
            @Override
            public void onNext(Controller controller, CounrtyCodeInfoBean result) {
                mCounrtyCodeBean=result;
                mCounrtyTextView.setText(mCounrtyCodeBean.getNameByLanguage(getLoginAccount()));
                mCodeTextView.setText(mCounrtyCodeBean.countryCode);
            }
        });
    }

    @Override
    public void finish() {
        super.finish();
        // The three request handles are passed to cancelController whenever the screen closes,
        // whether through a title bar button, a successful request or skip.
        cancelController(mGetVerifyObservableController);
        cancelController(mFindPasswordObservableController);
        cancelController(mBindPhoneNumberController);
    }

    private void setListener() {
        mSendVerifyButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                sendVerifyCode();
            }
        });

        
        mFindPwdButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                checkVerifyCode();
            }
        });

        
        
        // Toggles whether the password is visible. After each input type change the selection is
        // set to the end of the text, so the caret stays after the last character.
        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked) {
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }else{
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }
            }
        });
        // Clearing the text lets the phone watcher hide this icon and clear isUsernameEnable. The
        // password icon below works the same way through its own watcher.
        mCancleMobileView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mUserNameEditText.setText("");
            }
        });
        mCancleView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mPasswordEditText.setText("");
            }
        });

        mUserNameEditText.addTextChangedListener(new LoginEditTextWatcher());

        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides a shown error card. The flag and the clear icon then follow
                // whether the text is empty.
                hideTopCard();
                if (TextUtils.isEmpty(s)) {
                    mCancleView.setVisibility(View.GONE);
                    isPasswordEnable = false;
                } else {
                    mCancleView.setVisibility(View.VISIBLE);
                    isPasswordEnable = true;
                }

                setButtonEnabled();
                
                // Rebuilds the text without the characters AndroidUtils.isChinese accepts. setText
                // re-enters this watcher, but the second pass finds none of them and leaves the
                // text alone, so the recursion stops after one level. Example: if one of five
                // characters is rejected, the field keeps the other four and the caret moves to
                // position 4.
                StringBuilder sb = new StringBuilder();
                boolean isChinese = false;
                for (int i = 0; i < s.length(); i++) {
                    char c = s.charAt(i);

                    if (AndroidUtils.isChinese(c)) {
                        isChinese = true;
                    } else {
                        sb.append(c);
                    }
                }

                if (isChinese) {
                    mPasswordEditText.setText(sb.toString());
                    mPasswordEditText.setSelection(sb.toString().length());
                }
            }
        });

        // Gaining focus first validates the field that last lost focus, then shows the clear icon
        // if there is text. Losing focus records this field and hides the icon.
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCardToast();
                    if(!TextUtils.isEmpty(mUserNameEditText.getText().toString().trim())){
                        mCancleMobileView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mLostFocus = LostFocus.UserName;
                    mCancleMobileView.setVisibility(View.GONE);
                }
            }
        });

        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCardToast();
                    if (!TextUtils.isEmpty(mPasswordEditText.getText().toString().trim())) {
                        mCancleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    mLostFocus = LostFocus.Password;
                    mCancleView.setVisibility(View.GONE);
                }

            }
        });

        mVerifyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The flag is updated in onTextChanged, so the submit button follows every edit of
                // the code field.
                isVerifyEnable = !TextUtils.isEmpty(s);

                setButtonEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
                hideTopCard();

            }

        });
        // The code field takes part in the focus tracking but shows no clear icon.
        mVerifyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    showCardToast();
                } else {
                    mLostFocus = LostFocus.Verify;
                }

            }
        });

    }

    /**
     * 设置发送验证码按钮是否可点击及其文字
     */
    private void setVerifyButtonEnable(boolean enable, String text) {
        // Enabling also sets sDownTime to 0, so any call with true ends the shared countdown.
        // Otherwise the two states differ only in text colour and background.
        mSendVerifyButton.setEnabled(enable);
        mSendVerifyButton.setText(text);
        if (enable) {
            sDownTime = 0;
            mSendVerifyButton.setTextColor(getResources().getColor(R.color.vi));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg);
        } else {
            mSendVerifyButton.setTextColor(getResources().getColor(R.color.cccccc));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg_gray);
        }
    }

    /**
     * Requests a verification code for the space-free phone number with the selected country code.
     * An invalid number only shows a toast.
     */
    private void sendVerifyCode() {
        final String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");

         
        // isMobileAvailable also fails while no country is loaded, so mCounrtyCodeBean is non-null
        // past this check.
        if (!isMobileAvailable(userName)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_526));
        } else {
            if (mGetVerifyObservableController != null) {
                mGetVerifyObservableController.cancelController();
            }
            // Code type sent to the server: 2 in reset mode, 3 in binding mode.
            int type=mCurrentKey==FIND_PASSWORD?2:3;
            mGetVerifyObservableController = BusinessControllers.getInstance().getVerifyCode(getLoginAccount(), mCounrtyCodeBean.getCountryCode(), userName, type, new Listener<GetVerifyCodeBean>() {

                @Override
                public void onStart(Controller controller) {
                    // The countdown starts when the request starts, not when it succeeds. The
                    // button reads "60 S" at once, and the first tick 100 ms later shows "60 S"
                    // and lowers the count to 59.
                    sDownTime = 60;
                    sendVerifyCodeButtonCountDown(false, false);
                    setVerifyButtonEnable(false, sDownTime + " S");
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    // An HttpException with any code except 4106 stops the countdown and
                    // re-enables the button on the next tick. Code 4106 and errors that are not
                    // HttpException leave the countdown running.
                    if (e instanceof HttpException && 4106 != e.getCode()) {
                        sendVerifyCodeButtonCountDown(true, true);
                    }

                    if (e instanceof HttpException) {
                        showToast(e.getDetail());
                    } else {
                        showToast(PetStringUtil.getString(R.string.pet_text_961));
                    }
                }

                @Override
                public void onNext(Controller controller, GetVerifyCodeBean result) {
                    // A null result is treated as a failure: the countdown stops and the button is
                    // re-enabled.
                    if (result != null) {
                        showToast(PetStringUtil.getString(R.string.pet_text_863));
                    } else {
                        sendVerifyCodeButtonCountDown(true, true);
                        showToast(PetStringUtil.getString(R.string.pet_text_961));
                    }
                }
            });

        }

    }

    /**
     * Drives the send button from a shared Timer. With isStopTimer true, the first tick sets the
     * button to isVerifyButtonEnable with the normal label and cancels the timer. Otherwise each
     * tick shows sDownTime and then decrements it. Example from 2: the tick at 100 ms shows "2 S"
     * and leaves 1; the tick at 1100 ms shows "1 S", reaches 0, re-enables the button and cancels.
     */
    private void sendVerifyCodeButtonCountDown(final boolean isStopTimer, final boolean isVerifyButtonEnable) {
        if (sTimer != null) {
            sTimer.cancel();
        }
        sTimer = new Timer();
        TimerTask timerTask = new TimerTask() {

            @Override
            public void run() {
                // Timer runs its tasks on its own background thread, so the view updates are
                // posted to the UI thread.
                FindPasswordActivity.this.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        if (sTimer != null) {
                            if (isStopTimer) {
                                setVerifyButtonEnable(isVerifyButtonEnable, PetStringUtil.getString(R.string.pet_text_601));
                                sTimer.cancel();
                            } else {
                                mSendVerifyButton.setText(sDownTime + " S");
                                sDownTime--;
                                if (sDownTime <= 0) {
                                    setVerifyButtonEnable(true, PetStringUtil.getString(R.string.pet_text_601));
                                    sTimer.cancel();
                                }
                            }
                        }
                    }
                });
            }
        };
        // The first tick runs after 100 ms, then one runs every 1000 ms.
        sTimer.schedule(timerTask, 100, 1000);
    }

    /**
     * Validates the form in a fixed order and stops at the first failure. A phone error shows as a
     * toast; password and code errors show in the top card. Only when every check passes is the
     * request for the current mode sent.
     */
    private void checkVerifyCode() {
        // initUserName keeps the spaces added by the phone watcher and is handed to LoginActivity;
        // the server receives the space-free userName.
        final String initUserName = mUserNameEditText.getText().toString().trim();
        final String userName = initUserName.replaceAll(" ", "");
        final String password = mPasswordEditText.getText().toString().trim();
        final String verifyCode = mVerifyEditText.getText().toString().trim();
        if (!isMobileAvailable(userName)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_526));
        } else if (!ValidationUtils.isPassword(password)) {
            showTopCard(PetStringUtil.getString(R.string.pet_text_441));
        } else if (password.contains(" ")) {
            showTopCard(PetStringUtil.getString(R.string.pet_text_367));
        }else if (!(ValidationUtils.isNumber(verifyCode) && ValidationUtils.length(verifyCode, 4, 4))) {
            showTopCard(PetStringUtil.getString(R.string.pet_text_735));
        } else {
            hideTopCard();
            if(mCurrentKey==FIND_PASSWORD) {
                cancelController(mFindPasswordObservableController);
                // The reset request uses Account.newAccount(0L) rather than the login account,
                // together with the chosen country code.
                mFindPasswordObservableController = UserController.getInstance().findPassword(Account.newAccount(0L), userName, password, verifyCode, this.mCounrtyCodeBean.getCountryCode(), 1, new Listener<Boolean>() {
                    @Override
                    public void onStart(Controller controller) {
                        // Dismissing the progress dialog cancels the request.
                        getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_800), new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (mFindPasswordObservableController != null) {
                                    mFindPasswordObservableController.cancelController();
                                }
                            }
                        });
                    }

                    @Override
                    public void onNext(Controller controller, Boolean result) {
                        getDialogModule().dismissDialog();

                        // On true, any open LoginActivity is closed, a new one is opened with the
                        // phone number as typed, and this screen finishes. On false, only a toast
                        // is shown and the form stays.
                        if (result) {
                            showToast(PetStringUtil.getString(R.string.pet_text_26));
                            ActivitiesHelper.getInstance().closeTarget(LoginActivity.class);
                            LoginActivity.launch(FindPasswordActivity.this, initUserName);
                            FindPasswordActivity.this.finish();
                        } else {
                            showToast(PetStringUtil.getString(R.string.pet_text_259));
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        getDialogModule().dismissDialog();
                        // Same rule as in sendVerifyCode: an HttpException other than 4106 ends
                        // the countdown.
                        if (e instanceof HttpException && 4106 != e.getCode()) {
                            sendVerifyCodeButtonCountDown(true, true);
                        }

                        if (e instanceof HttpException) {
                            showToast(e.getDetail());
                        } else {
                            showToast(PetStringUtil.getString(R.string.pet_text_259));
                        }
                    }
                });

            }else{
                // Binding mode uses the login account and passes the space-free phone number in
                // two argument positions.
                cancelController(mBindPhoneNumberController);
                Account account = getLoginAccount();
                mBindPhoneNumberController = UserController.getInstance().accountBind(account, 1, userName, verifyCode,
                        password, userName, "", 0L, this.mCounrtyCodeBean.getCountryCode(), new Listener<IdBean>() {

                            @Override
                            public void onStart(Controller controller) {
                                super.onStart(controller);
                                getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_800), new DialogInterface.OnDismissListener() {      // 进度条
                                    public void onDismiss(DialogInterface dialog) {
                                        if (null != mBindPhoneNumberController) {
                                            mBindPhoneNumberController.cancelController();
                                        }
                                    }
                                });
                            }

                            // A successful bind closes the screen. An error only shows its detail
                            // and hides the dialog, so the form stays open.
                            @Override
                            public void onNext(Controller controller, IdBean result) {
                                super.onNext(controller, result);
                                getDialogModule().dismissDialog();
                                finish();
                            }

                            @Override
                            public void onError(Controller controller, ClientException error) {
                                super.onError(controller, error);
                                showToast(error.getDetail());
                                getDialogModule().dismissDialog();
                            }
                        });

            }

        }
    }

    /**
     * Sets the title for the mode. Binding mode hides the left view and shows a skip action that
     * finishes the screen; reset mode shows a back view and hides the right view. The left click
     * listener is set in both modes and also finishes the screen.
     */
    private void initTitleBar() {
        titleBar = (TitleBar) this.findViewById(R.id.titleBar);
        titleBar.setTitleView(mCurrentKey==FIND_PASSWORD? PetStringUtil.getString(R.string.pet_text_829):PetStringUtil.getString(R.string.pet_bind_phone_number));
        if(mCurrentKey==BIND_PHONENUM){
            titleBar.setRightView(PetStringUtil.getString(R.string.skip));
            titleBar.setLeftViewIsGone();
            titleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View view) {
                    finish();
                }
            });
        }else{
            titleBar.setLeftViewIsBack();
            titleBar.setRightViewIsGone();
        }
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * 输入框失去焦点时，显示错误提示
     */
    private void showCardToast() {
        // The phone is checked only when it is non-empty, and a failure shows a toast. A blank
        // field therefore shows nothing when the user leaves it.
        if (mLostFocus == LostFocus.UserName) {
            String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
            if (!TextUtils.isEmpty(userName)) {
                if (!isMobileAvailable(userName)) {
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_526));
                }
            }
        } else if (mLostFocus == LostFocus.Password) {
            String password = mPasswordEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(password)) {
                // The trimmed length must be from 6 to 16 inclusive. Example: 5 characters shows
                // the card, 16 characters passes to the space check.
                if (password.length() < 6 || password.length() > 16) {
                    showTopCard(PetStringUtil.getString(R.string.pet_text_441));
                } else if (password.contains(" ")) {
                    showTopCard(PetStringUtil.getString(R.string.pet_text_367));
                }
            }
        } else if (mLostFocus == LostFocus.Verify) {
        }
    }

    private void showToast(CharSequence text) {
        ToastUtils.show(getContext(), text);
    }

    /**
     * Makes the card visible and slides it down from minus height_25 to its resting position.
     */
    private void showTopCard(String text) {
        this.mTopCardLayout.setVisibility(View.VISIBLE);
        this.mToastTip.setText(text);
        ObjectAnimator.ofFloat(this.mTopCardLayout, "translationY", new float[] { -getResources().getDimensionPixelSize(R.dimen.height_25), 0 }).start();
    }

    /**
     * Acts only while the card is visible. It slides the card up and sets it to GONE when the
     * animation ends. The text watchers call it on every edit, so a shown message disappears as
     * soon as the user types.
     */
    private void hideTopCard() {
        if (this.mTopCardLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(this.mTopCardLayout, "translationY", new float[] { 0, -getResources()
                    .getDimensionPixelSize(R.dimen.height_25) });
            objectAnimator.addListener(new Animator.AnimatorListener() {

                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    FindPasswordActivity.this.mTopCardLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            objectAnimator.start();
        }
    }

    private void setButtonEnabled() {
        // The submit button is enabled only when all three fields are non-empty. The real format
        // checks happen on click in checkVerifyCode.
        if (isPasswordEnable && isVerifyEnable && isUsernameEnable) {

            mFindPwdButton.setEnabled(true);
            mFindPwdButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mFindPwdButton.setEnabled(false);
            mFindPwdButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }

    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // Only a successful picker result is used. A missing "result" extra leaves the current
        // country unchanged.
        if(requestCode == REQUEST_CODE_CHOICE_COUNRTY_CODE && resultCode == Activity.RESULT_OK){
            CounrtyCodeInfoBean bean=(CounrtyCodeInfoBean) data.getSerializableExtra("result");
            if(bean!=null){
                mCounrtyCodeBean=bean;
                mCounrtyTextView.setText(mCounrtyCodeBean.getNameByLanguage(getLoginAccount()));
                mCodeTextView.setText(mCounrtyCodeBean.countryCode);
            }
        }
    }

    /**
     * 手机号输入时按 3-4-4 格式插入空格
     */
    private class LoginEditTextWatcher implements TextWatcher {
        /**
         * beforeTextLength and onTextLength hold the text length before and after an edit.
         * isChanged marks an edit that needs regrouping and keeps the watcher from regrouping the
         * text it writes itself.
         */
        int beforeTextLength = 0;
        int onTextLength = 0;
        boolean isChanged = false;

        /**
         * location is where the caret should go after regrouping; buffer collects the new text,
         * and konggeNumberB counts its spaces before the edit.
         */
        int location = 0;// 记录光标的位置
        private char[] tempChar;
        private StringBuffer buffer = new StringBuffer();
        int konggeNumberB = 0;
        
        
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // Clears the buffer from the previous edit and counts the spaces in the text before
            // this edit.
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
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            onTextLength = s.length();
            buffer.append(s.toString());
            // Marks the edit for regrouping when the length changed, the new text is longer than 3
            // characters, and no regrouping is already in progress. The setText below re-enters
            // here while isChanged is still true, so the nested pass resets it to false and does
            // not regroup again.
            if (onTextLength != beforeTextLength && onTextLength > 3 && !isChanged) {
                isChanged = true;
            } else {
                isChanged = false;
            }

        }
        
        @Override
        public void afterTextChanged(Editable s) {
            // These updates run for every edit, including the watcher's own setText.
            hideTopCard();
            setVerifyButtonEnable();

            if (TextUtils.isEmpty(s)) {
                mCancleMobileView.setVisibility(View.GONE);
                isUsernameEnable = false;
                mSendVerifyButton.setEnabled(false);
                
            } else {
                mCancleMobileView.setVisibility(View.VISIBLE);
                isUsernameEnable = true;
                // The send button is enabled only when no countdown is running.
                mSendVerifyButton.setEnabled(sDownTime <= 0);
            }
            
            setButtonEnabled();
            
            if (isChanged) {
                
                // Caret position after the user's edit, before spaces are added or removed.
                location = mUserNameEditText.getSelectionEnd();
                
                
                // Strips every space so the grouping can be rebuilt from digits alone.
                int index = 0;
                while (index < buffer.length()) {
                    if (buffer.charAt(index) == ' ') {
                        buffer.deleteCharAt(index);
                    } else {
                        index++;
                    }
                }

                // Inserts a space at index 3 and at index 8, which gives a 3-4-4 grouping.
                // Example: "12345678901" becomes "123 45678901", then "123 4567 8901". A
                // 3-character buffer gets no space, because the loop ends before index 3.
                int konggeNumberC = 0;
                for (int i = 0; i < buffer.length(); i++) {
                    if (i == 3 || i == 8) {
                        buffer.insert(i, ' ');
                        konggeNumberC++;
                    }
                }

                // The caret moves right only by the number of spaces added. Example: typing the
                // fourth digit after "123" gives "123 4" with 1 space, up from 0, so the caret
                // moves from 4 to 5. A deletion leaves the caret where it was.
                if (konggeNumberC > konggeNumberB) {// 如果加了空格
                    location += (konggeNumberC - konggeNumberB);// 则将更新的光标加上相应的空格个数
                }

                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
                String str = buffer.toString();

                // Clamps the caret into 0 to the text length before it is applied.
                if (location > str.length()) {
                    location = str.length();
                } else if (location < 0) {
                    location = 0;
                }

                // setText re-enters this watcher, and the nested pass skips regrouping as
                // described above. isChanged is then cleared for the next user edit.
                mUserNameEditText.setText(str);
                Editable etable = mUserNameEditText.getText();
                Selection.setSelection(etable, location);
                isChanged = false;
            }
        }

    }

    /**
     * Returns false while no country is loaded. Otherwise the number must be 5 to 20 characters
     * long, and for "+86" it must also be exactly 11 characters and pass
     * ValidationUtils.isChinaMobileNumberValidation. Example: 10 digits passes for "+1" but fails
     * for "+86".
     */
    private boolean isMobileAvailable(String userName) {
        if (mCounrtyCodeBean == null) {
            return false;
        }

        return (userName.length() >= 5 && userName.length() <= 20) && (!"+86".equals(mCounrtyCodeBean.countryCode) || (("+86".equals(mCounrtyCodeBean.countryCode) && userName.length() == 11))
                && (!"+86".equals(mCounrtyCodeBean.countryCode) || (("+86".equals(mCounrtyCodeBean.countryCode) && ValidationUtils.isChinaMobileNumberValidation(userName)))));
    }
}

/*
 * Runs the final step of sign-up, where the user enters a code sent by SMS or email and submits it
 * together with the phone number or email and the password passed in the launching Intent.
 * onSafeCreate checks those extras and closes the screen if they are invalid. onSafePostCreate
 * wires the listeners, starts SMS listening and starts a 60-second resend countdown driven by a
 * Timer whose ticks are applied on the UI thread. Every code request and register call goes
 * through the single mLastController slot, so a new request cancels the previous one, and
 * onSafeRelease tears down the SMS listener, the controller and the timer.
 */
package dravidor.client.android.hardware.ui.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.SMSUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.ValidationUtils;

import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.GetVerifyCodeBean;
import dravidor.client.android.hardware.library.bean.LoginBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.StatisticsController;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.exception.HttpException;
import dravidor.client.android.hardware.library.statistics.CommonStatistics;
import dravidor.client.android.hardware.library.utils.ExceptionLogUtils;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class VerificationCodeActivity extends PetstarActivity {

    private Button mRegisterButton;

    private Button mSendVerifyButton;

    private EditText mVerifyEditText;

    private FrameLayout mTopCardLayout;

    private TextView mToastTip;

    /**
     * True while the code field is non-empty; set by the TextWatcher and read by
     * setRegisterButtonEnabled and the register click handler.
     */
    private boolean isVerifyEnable;

    /**
     * In email mode this holds the email address, because launchFromEmail stores it under the
     * "phoneNumber" key.
     */
    private String mPhoneNumber;

    private String mPhoneNumberFormat;

    private String mCounrtyCode;

    /**
     * Seconds left before the send button is enabled again; any value at or below zero means the
     * button is enabled.
     */
    private int mDownTime;

    private Timer mTimer;

    private String mPassword;

    private Controller mLastController;

    private boolean mIsEmailRegister;

    /**
     * Sender numbers whose incoming messages are scanned for a code; absent in email mode, in
     * which case SMS listening only starts after a successful SMS code request.
     */
    private String[] mSendVerifyCodePhones;

    // Fills in the verification code from an incoming SMS that mentions the app name
    private SMSUtils.OnSmsChangeListener mOnSmsChangeListener = new SMSUtils.OnSmsChangeListener() {
        @Override
        public void onSmsBody(String smsBody) {
            if (TextUtils.isEmpty(mVerifyEditText.getText().toString())) {
                if (!TextUtils.isEmpty(smsBody) && smsBody.indexOf(PetStringUtil.getString(R.string.app_name)) > 0) {
                    String verifyCode = getNumber(smsBody);
                    if (!TextUtils.isEmpty(verifyCode)) {
                        mVerifyEditText.setText(verifyCode);
                    }
                }
            }
        }
    };

    private SMSUtils mSMSUtils;

    /**
     * The extra keys, including the spellings "counrtyCode" and "passWord", must stay identical to
     * the keys read in onSafeCreate or the values arrive as null.
     */
    public static void launch(Activity activity, String phoneNumber, String phoneNumberFormat, String counrtyCode, String passWord, String[] sendVerifyCodePhones) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, VerificationCodeActivity.class).putExtra("phoneNumber", phoneNumber).putExtra
                    ("phoneNumberFormat", phoneNumberFormat).putExtra("counrtyCode", counrtyCode).putExtra("passWord", passWord).putExtra("sendVerifyCodePhones", sendVerifyCodePhones));
        }
    }

    /**
     * Email mode puts only the email (under "phoneNumber") and the password, so the country code
     * and sender list are null in that mode.
     */
    public static void launchFromEmail(Activity activity, String phoneNumber, String passWord) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, VerificationCodeActivity.class).putExtra("isEmailRegister", true).putExtra("phoneNumber", phoneNumber).putExtra("passWord", passWord));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mPhoneNumberFormat = getIntent().getStringExtra("phoneNumberFormat");
        mPhoneNumber = getIntent().getStringExtra("phoneNumber");
        mPassword = getIntent().getStringExtra("passWord");
        mCounrtyCode = getIntent().getStringExtra("counrtyCode");
        mSendVerifyCodePhones = getIntent().getStringArrayExtra("sendVerifyCodePhones");
        mIsEmailRegister = getIntent().getBooleanExtra("isEmailRegister", false);
        // Invalid input finishes the activity before setContentView, so none of the views or
        // listeners are created; in phone mode the number must be exactly 11 characters and pass
        // the mobile number check.
        if (mIsEmailRegister) {
            if (mPhoneNumber == null || mPassword == null || !ValidationUtils.isEmail(mPhoneNumber) || !ValidationUtils.isPassword(mPassword)) {
                finish();
                return;
            }
        } else {
            if (mPhoneNumber == null || mPassword == null || mPhoneNumber.length() != 11 || !ValidationUtils.isChinaMobileNumberValidation(mPhoneNumber) ||
                    !ValidationUtils.isPassword(mPassword)) {
                finish();
                return;
            }
        }
        setContentView(R.layout.activity_verify_code);
        initTitleBar();
        initView();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        setListener();
        mSMSUtils = new SMSUtils();
        mSMSUtils.register(getContext());
        // Listening starts here only when the launcher supplied sender numbers; otherwise the
        // onNext of sendSmsVerifyCode may start it later from the server's list.
        if (mSendVerifyCodePhones != null && mSendVerifyCodePhones.length > 0) {
            mSMSUtils.startListen(Arrays.asList(mSendVerifyCodePhones), mOnSmsChangeListener);
        }
        // The countdown starts on open without any request being sent, so the send button stays
        // disabled for the first 60 seconds.
        sendVerifyCodeButtonUI();
    }

    /**
     * Back from the key or the title bar asks for confirmation; only the positive button's
     * callback finishes the activity, and the other button has no callback.
     */
    private void goBack() {
        getDialogModule().showTwoButtonDialog(PetStringUtil.getString(R.string.pet_text_175), PetStringUtil.getString(R.string.pet_text_957), PetStringUtil.getString(R.string.pet_text_253), null, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                finish();
            }
        });
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Unregistering and nulling the SMS helper stops further message callbacks after the views
        // are released.
        if (mSMSUtils != null) {
            mSMSUtils.unregister(getContext());
            mSMSUtils = null;
        }
        cancelController(mLastController);
        // Nulling mTimer also makes any tick already queued on the UI thread skip its work,
        // because onTimer's runnable checks mTimer first.
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    private void initView() {
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mSendVerifyButton = (Button) findViewById(R.id.verify_button);
        mVerifyEditText = (EditText) findViewById(R.id.verify_edit);
        mTopCardLayout = (FrameLayout) findViewById(R.id.top_card_layout);
        mToastTip = (TextView) findViewById(R.id.toast_tip);
        ((TextView) findViewById(R.id.phoneNum)).setText(mIsEmailRegister ? mPhoneNumber : mPhoneNumberFormat);
        // Both buttons get their initial state here: register disabled because the field starts
        // empty, send disabled because mDownTime is still 0 only until onSafePostCreate starts the
        // countdown.
        setRegisterButtonEnabled();
        setVerifyButton();
    }

    /**
     * Slides the tip card from height_25 above its position down to 0; the card is hidden again by
     * hideTopCard on the next edit or send.
     */
    private void showTopCard(String text) {
        mTopCardLayout.setVisibility(View.VISIBLE);
        mToastTip.setText(text);
        ObjectAnimator.ofFloat(mTopCardLayout, "translationY", -getResources().getDimensionPixelSize(R.dimen.height_25), 0).start();
    }

    private void hideTopCard() {
        // The visibility check avoids animating a card that is already gone; GONE is only set once
        // the slide-up animation ends.
        if (mTopCardLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mTopCardLayout, "translationY", 0, -getResources().getDimensionPixelSize(R.dimen.height_25));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    mTopCardLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
            animator.start();
        }
    }

    private void setListener() {
        getUIModule().setViewInertOnClickListener(R.id.protocol_view, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The protocol URL is chosen by the current language of the logged-in account.
                PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getUserProtocolUrl(LanguageUtil.getCurrentLanguage(getLoginAccount())), PetStringUtil.getString(R.string.pet_text_1327));
            }
        });
        ((TextView) findViewById(R.id.protocol_view)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        ((TextView) findViewById(R.id.protocol_view)).getPaint().setAntiAlias(true);
        mVerifyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only emptiness is tracked here; the digit and length checks are left to the
                // register click.
                if (TextUtils.isEmpty(s)) {
                    isVerifyEnable = false;
                } else {
                    isVerifyEnable = true;
                }
                setRegisterButtonEnabled();
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit hides a previously shown error tip.
                hideTopCard();
            }
        });
        mSendVerifyButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                sendVerifyCode();
            }
        });
        mRegisterButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The register button is disabled while the field is empty, and this check also
                // guards the click handler itself against that state.
                if (isVerifyEnable) {
                    String verifyCode = mVerifyEditText.getText().toString().trim();
                    // Requires digits only and a length with both bounds 4, so "1234" registers
                    // while "12a4" or "12345" show the error tip instead of calling the server.
                    if (!ValidationUtils.isNumber(verifyCode) || !ValidationUtils.length(verifyCode, 4, 4)) {
                        showTopCard(PetStringUtil.getString(R.string.pet_text_735));
                    } else {
                        register(verifyCode);
                    }

                }
            }
        });
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) this.findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_265));
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                goBack();
            }
        });
    }

    /**
     * Sets 60 seconds, restarts the timer and immediately shows the disabled "60 S" state; called
     * on open and from each request's onStart.
     */
    private void sendVerifyCodeButtonUI() {
        mDownTime = 60;
        sendVerifyCodeButtonCountDown();
        setVerifyButton();
    }

    private void sendVerifyCode() {
        hideTopCard();
        if (mIsEmailRegister) {
            sendEmailVerifyCode();
        } else {
            sendSmsVerifyCode();
        }
    }

    /**
     * Cancels whatever request is pending, including a register call, before requesting an email
     * code for mPhoneNumber.
     */
    private void sendEmailVerifyCode() {
        cancelController(mLastController);
        mLastController = BusinessControllers.getInstance().getEmailVerifyCode(getLoginAccount(), 1, mPhoneNumber, new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {
                sendVerifyCodeButtonUI();
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                // An HttpException with any code other than 4106 sets mDownTime to 0; the next
                // tick decrements it to -1, re-enables the button and stops the timer, while 4106
                // and non-HTTP errors let the countdown keep running.
                if (e instanceof HttpException && 4106 != e.getCode()) {
                    mDownTime = 0;
                }
                // Server errors show the server's own detail text; other failures are logged and
                // shown with a generic message.
                if (e instanceof HttpException) {
                    ToastUtils.show(getContext(), e.getDetail());
                } else {
                    ExceptionLogUtils.postCatchedException("Register", e.getDetail(), e.getException());
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_961));
                }
            }

            @Override
            public void onNext(Controller controller, Boolean result) {
                // A false result shows nothing and leaves the countdown running.
                if (result) {
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_863));
                }
            }
        });
        registController(mLastController);
    }

    private void sendSmsVerifyCode() {
        cancelController(mLastController);
        // An empty country code falls back to "86" for the request.
        mLastController = BusinessControllers.getInstance().getVerifyCode(getLoginAccount(), StringUtils.isEmpty(mCounrtyCode) ? "86" : mCounrtyCode, mPhoneNumber, 1, new Listener<GetVerifyCodeBean>() {
            @Override
            public void onStart(Controller controller) {
                sendVerifyCodeButtonUI();
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                if (e instanceof HttpException && 4106 != e.getCode()) {
                    mDownTime = 0;
                }
                if (e instanceof HttpException) {
                    ToastUtils.show(getContext(), e.getDetail());
                } else {
                    ExceptionLogUtils.postCatchedException("Register", e.getDetail(), e.getException());
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_961));
                }
            }

            @Override
            public void onNext(Controller controller, GetVerifyCodeBean result) {
                // The server can return a comma-separated list of sender numbers, e.g. "a,b"
                // listens for both; mSMSUtils is created in onSafePostCreate, which runs before
                // the send button can be clicked.
                if (!TextUtils.isEmpty(result.sendPhone)) {
                    String[] sendPhones = result.sendPhone.split(",");
                    List<String> phones = Arrays.asList(sendPhones);
                    mSMSUtils.startListen(phones, mOnSmsChangeListener);
                }
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_863));
            }
        });
        registController(mLastController);
    }

    /**
     * Returns the first run of digits cut to at most 6, so "code 123456789" yields "123456" and
     * "code 12" yields null because the run is shorter than 4.
     */
    private static String getNumber(String text) {
        try {
            Pattern pattern = Pattern.compile("\\d{4,6}");
            Matcher m = pattern.matcher(text);
            if (m.find()) {
                return m.group();
            }
        } catch (Exception e) {
        }
        return null;
    }

    private void setVerifyButton() {
        // The enabled state is reached at zero or below, which covers the -1 that follows an error
        // reset to 0.
        if (mDownTime <= 0) {
            mSendVerifyButton.setText(PetStringUtil.getString(R.string.pet_text_601));
            mSendVerifyButton.setEnabled(true);
            mSendVerifyButton.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.vi));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg);
        } else {
            mSendVerifyButton.setEnabled(false);
            mSendVerifyButton.setText(mDownTime + " S");
            mSendVerifyButton.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.cccccc));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg_gray);
        }
    }

    /**
     * Any previous timer is cancelled first so two timers never decrement mDownTime at once; the
     * first tick comes after 100 ms and then every 1000 ms.
     */
    private void sendVerifyCodeButtonCountDown() {
        if (mTimer != null) {
            mTimer.cancel();
        }
        mTimer = new Timer();
        mTimer.schedule(new MyTimerTask(this), 100, 1000);
    }

    /**
     * Holds the activity through a WeakReference and only forwards a tick while mTimer is set and
     * the activity is still reachable.
     */
    private class MyTimerTask extends TimerTask {

        private WeakReference<VerificationCodeActivity> activityWeakReference;

        public MyTimerTask(VerificationCodeActivity activity) {
            activityWeakReference = new WeakReference<>(activity);
        }

        @Override
        public void run() {
            if (mTimer != null && activityWeakReference.get() != null) {
                activityWeakReference.get().onTimer();
            }
        }
    }

    private void onTimer() {
        // Ticks arrive on the Timer thread, so the decrement and button update are posted to the
        // UI thread, and nothing is posted once the activity is destroyed.
        if (!isDestroyedActivity()) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Rechecked on the UI thread because onSafeRelease or a newer countdown may
                    // have cleared the timer after this tick was queued.
                    if (mTimer != null) {
                        mDownTime--;
                        // With mDownTime at 60 this branch runs on the 60th tick, roughly 59.1
                        // seconds after the start, switching the button back to its send state and
                        // discarding the timer.
                        if (mDownTime <= 0) {
                            setVerifyButton();
                            if (mTimer != null) {
                                mTimer.cancel();
                                mTimer = null;
                            }
                        } else {
                            // Between the start and the last tick only the label changes; enabled
                            // state and colors were already set by setVerifyButton.
                            mSendVerifyButton.setText(mDownTime + " S");
                        }
                    }
                }
            });
        }
    }

    private void register(String verifyCode) {
        if (mIsEmailRegister) {
            emailRegister(verifyCode);
        } else {
            mobileRegister(verifyCode);
        }
    }

    /**
     * Registers a new account with the email, password and code, passing 7 and a fixed "86" where
     * mobileRegister passes 1 and the country code; any pending request is cancelled first.
     */
    private void emailRegister(String verifyCode) {
        cancelController(mLastController);
        mLastController = UserController.getInstance().register(Account.newAccount(0), 7, mPhoneNumber, mPassword, null, 0, "", verifyCode, "86", "", "", 2, -1, new Listener<LoginBean>() {
            @Override
            public void onStart(Controller controller) {
                // The progress dialog is created with false, and each of onNext and onError
                // dismisses it.
                getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_800), false);
            }

            @Override
            public void onNext(Controller controller, LoginBean result) {
                getDialogModule().dismissDialog();
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(11001059));
                // On success the flow goes straight to SubmitAccountInfoActivity without finishing
                // this screen.
                SubmitAccountInfoActivity.launch(getActivity());
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                getDialogModule().dismissDialog();
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10001002));
                ToastUtils.show(getContext(), error.getDetail());
                // The server's detail text is shown to the user and the same error is also posted
                // to the exception log.
                ExceptionLogUtils.postCatchedException("Register", error.getDetail(), error.getException());
            }
        });
        registController(mLastController);
    }

    private void mobileRegister(String verifyCode) {
        cancelController(mLastController);
        // Same call as emailRegister but with 1 and the country code, which falls back to "86"
        // when empty.
        mLastController = UserController.getInstance().register(Account.newAccount(0), 1, mPhoneNumber, mPassword, null, 0, "", verifyCode, StringUtils.isEmpty(mCounrtyCode) ? "86" : mCounrtyCode, "", "", 2, -1, new Listener<LoginBean>() {
            @Override
            public void onStart(Controller controller) {
                getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_800), false);
            }

            @Override
            public void onNext(Controller controller, LoginBean result) {
                getDialogModule().dismissDialog();
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10001001));
                // The launch is passed to runOnUiThread together with 500, and isDestroyedActivity
                // is checked again when it runs because the user may have left in the meantime.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (!isDestroyedActivity()) {
                            SubmitAccountInfoActivity.launch(getActivity());
                        }
                    }
                }, 500);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                getDialogModule().dismissDialog();
                ToastUtils.show(getContext(), error.getDetail());
                // Failure records the same statistics event code as the email path.
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10001002));
                ExceptionLogUtils.postCatchedException("Register", error.getDetail(), error.getException());
            }
        });
        registController(mLastController);
    }

    /**
     * Apart from the enabled flag, the background also switches, so the disabled state looks
     * pressed instead of hidden.
     */
    private void setRegisterButtonEnabled() {
        if (isVerifyEnable) {
            mRegisterButton.setEnabled(true);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mRegisterButton.setEnabled(false);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }
    }
}

/*
 * Runs a password-reset screen that takes an email address, an emailed verification code and a new
 * password. Text watchers on the three fields keep three flags that gate the submit button, and
 * the username watcher also refreshes the send-code button while no countdown runs. Sending a code
 * checks the email, starts a controller request and, once it starts, runs a 60-second countdown
 * from a Timer whose ticks move to the UI thread. mDownTime is shared by the timer, the send
 * button and both error handlers. Submitting checks the inputs locally, then calls findPassword
 * behind a progress dialog. Fields that lose focus are remembered so the next focus can show a
 * hint in a sliding top card.
 */
package dravidor.client.android.hardware.ui.login.email;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.InputType;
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
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.ValidationUtils;

import java.util.Timer;
import java.util.TimerTask;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.exception.HttpException;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class FindEmailPasswordActivity extends PetstarActivity {

    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private EditText mVerifyEditText;
    private Button mFindPwdButton;
    private Button mSendVerifyButton;
    private CheckBox mChangePwdShowModeCheckBox;
    private ImageView mCancleView;
    private ImageView mCancleMobileView;
    /**
     * Held so a repeated submit can cancel the earlier request, and so release can cancel it.
     */
    private Controller mFindPasswordObservableController;
    /**
     * Held so a new send-code request cancels the one still running, and so release can cancel it.
     */
    private Controller mGetVerifyObservableController;
    private FrameLayout mTopCardLayout;
    private TextView mToastTip;

    /**
     * Set by the username watcher when the field is non-empty; the three flags all start false, so
     * submit stays disabled until every field has text.
     */
    private boolean isUsernameEnable;
    private boolean isPasswordEnable;
    private boolean isVerifyEnable;

    /**
     * Non-null only while a countdown runs; the tick handler nulls it once the countdown ends, and
     * that null is how queued ticks know to stop.
     */
    private Timer mTimer;
    /**
     * Seconds left before another code may be requested; any value above zero locks the send
     * button and shows it as a label such as "45 S".
     */
    private int mDownTime;

    private enum LostFocus {
        UserName, Password, Verify;
    }

    /**
     * Null until a field first loses focus, so the first call to showCardToast shows nothing.
     */
    private LostFocus mLostFocus;

    /**
     * A null activity is ignored and nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, FindEmailPasswordActivity.class));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_find_pwd_email);
        initTitleBar();
        initView();
        // mDownTime is still 0 here, so this takes the idle branch and disables the send button
        // while the username field is blank.
        setVerifyButton();
    }

    private void initView() {
        mFindPwdButton = (Button) findViewById(R.id.find_pwd_button);
        mSendVerifyButton = (Button) findViewById(R.id.verify_button);

        mChangePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mVerifyEditText = (EditText) findViewById(R.id.verify_edit);
        mCancleView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileView = (ImageView) findViewById(R.id.input_cancle_mobile);

        mTopCardLayout = (FrameLayout) findViewById(R.id.top_card_layout);
        mToastTip = (TextView) findViewById(R.id.toast_tip);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        setListener();
        // Runs after the listeners are attached; with all three flags still false the submit
        // button starts disabled.
        setButtonEnabled();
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
        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // Shows the password as plain text while the box is checked.
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    // Changing the input type can move the cursor, so it is put back at the end of
                    // the current text.
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().length());
                }
            }
        });
        mCancleMobileView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Clearing the text fires the username watcher, which hides this icon and clears
                // isUsernameEnable.
                mUserNameEditText.setText("");
            }
        });
        mCancleView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Clearing the text fires the password watcher, which hides this icon and clears
                // isPasswordEnable.
                mPasswordEditText.setText("");
            }
        });
        mUserNameEditText.addTextChangedListener(new EditTextWatcher());
        mPasswordEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any edit dismisses a hint shown for an earlier input.
                hideTopCard();
                if (TextUtils.isEmpty(s)) {
                    mCancleView.setVisibility(View.GONE);
                    isPasswordEnable = false;
                } else {
                    mCancleView.setVisibility(View.VISIBLE);
                    isPasswordEnable = true;
                }
                setButtonEnabled();

                // Keeps only the characters AndroidUtils.isChinese rejects; for "ab中c" the builder
                // holds "abc" and isChinese becomes true.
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
                    // setText runs this watcher again, but the second pass finds nothing to strip,
                    // so the rewrite happens only once.
                    mPasswordEditText.setText(sb.toString());
                    // Puts the cursor after the filtered text, at index 3 for "abc".
                    mPasswordEditText.setSelection(sb.toString().length());
                }
            }
        });
        mUserNameEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 显示顶部提示
                    showCardToast();
                    // 显示用户名清空控件
                    if (!TextUtils.isEmpty(mUserNameEditText.getText().toString().trim())) {
                        mCancleMobileView.setVisibility(View.VISIBLE);
                    }

                } else {
                    // Recorded so the next field to gain focus checks the username.
                    mLostFocus = LostFocus.UserName;
                    // 当用户名输入框失去焦点的时候，不显示用户名清空的控件
                    mCancleMobileView.setVisibility(View.GONE);
                }
            }
        });
        mPasswordEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 显示顶部提示
                    showCardToast();
                    // 显示密码清空的控件
                    if (!TextUtils.isEmpty(mPasswordEditText.getText().toString().trim())) {
                        mCancleView.setVisibility(View.VISIBLE);
                    }
                } else {
                    // Recorded so the next field to gain focus checks the password.
                    mLostFocus = LostFocus.Password;
                    // 密码输入框失去焦点的时候，不显示清空密码框的控件
                    mCancleView.setVisibility(View.GONE);
                }
            }
        });

        mVerifyEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Done in onTextChanged, unlike the other fields, but the rule is the same: any
                // non-empty text counts as present.
                isVerifyEnable = !TextUtils.isEmpty(s);
                setButtonEnabled();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                hideTopCard();
            }
        });

        mVerifyEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // 显示顶部提示
                    showCardToast();
                } else {
                    // Recorded, but showCardToast has no check for this case, so no hint follows.
                    mLostFocus = LostFocus.Verify;
                }
            }
        });
    }

    /**
     * Username watcher; unlike the password watcher it keeps the send-code button in step with the
     * text.
     */
    private class EditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            hideTopCard();
            if (TextUtils.isEmpty(s)) {
                mCancleMobileView.setVisibility(View.GONE);
                isUsernameEnable = false;
            } else {
                mCancleMobileView.setVisibility(View.VISIBLE);
                isUsernameEnable = true;
            }

            // During a countdown the send button already shows the remaining seconds, so the
            // refresh is skipped until it reaches zero.
            if (mDownTime <= 0) {
                setVerifyButton();
            }

            setButtonEnabled();
        }
    }

    /**
     * Chooses between two states: idle, where the button is enabled only if the stripped username
     * is non-empty, and counting down, where it is disabled and shows the seconds left.
     */
    private void setVerifyButton() {
        if (mDownTime <= 0) {
            mSendVerifyButton.setText(PetStringUtil.getString(R.string.pet_text_601));

            // trim then removing spaces turns " a b " into "ab"; a field holding only spaces
            // becomes empty and disables the button.
            String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
            if (TextUtils.isEmpty(userName)) {
                mSendVerifyButton.setEnabled(false);
                mSendVerifyButton.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.cccccc));
                mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg_gray);
            } else {
                mSendVerifyButton.setEnabled(true);
                mSendVerifyButton.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.vi));
                mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg);
            }
        } else {
            mSendVerifyButton.setEnabled(false);
            mSendVerifyButton.setText(mDownTime + " S");
            mSendVerifyButton.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.cccccc));
            mSendVerifyButton.setBackgroundResource(R.drawable.corners_send_verify_code_btn_bg_gray);
        }
    }

    private void sendVerifyCode() {
        String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "").toLowerCase();
        if (!ValidationUtils.isEmail(userName)) {
            // An invalid address shows a hint in the top card and sends no request.
            showTopCard(PetStringUtil.getString(R.string.check_email_format));
        } else {
            // Cancels any send-code request still running before starting a new one.
            cancelController(mGetVerifyObservableController);
            mGetVerifyObservableController = BusinessControllers.getInstance().getEmailVerifyCode(getLoginAccount(),
                    2, userName, new Listener<Boolean>() {

                        @Override
                        public void onStart(Controller controller) {
                            // The countdown starts when the request starts, not when it succeeds,
                            // so the button locks at once.
                            mDownTime = 60;
                            sendVerifyCodeButtonCountDown();
                            setVerifyButton();
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            // An HttpException with any code other than 4106 sets mDownTime to 0;
                            // the next tick takes it to -1, restores the idle button and stops the
                            // timer. Other errors and code 4106 let the countdown run on.
                            if (error instanceof HttpException && 4106 != error.getCode()) {
                                mDownTime = 0;
                            }

                            // Server errors show the detail text from the HttpException; any other
                            // failure shows a generic string.
                            if (error instanceof HttpException) {
                                showToast(error.getDetail());
                            } else {
                                showToast(PetStringUtil.getString(R.string.pet_text_961));
                            }
                        }

                        @Override
                        public void onNext(Controller controller, Boolean result) {
                            showToast(PetStringUtil.getString(R.string.pet_text_863));
                        }
                    });
            registController(mGetVerifyObservableController);
        }
    }

    private void sendVerifyCodeButtonCountDown() {
        // Stops an earlier countdown so two timers never decrement mDownTime together.
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A cancelled java.util.Timer cannot schedule new tasks, so each countdown needs a new
        // Timer.
        mTimer = new Timer();
        TimerTask task = new TimerTask() {

            @Override
            public void run() {
                // TimerTask runs on the Timer's background thread; the counter change and the view
                // updates are posted to the UI thread.
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // A tick already queued when the countdown ended finds mTimer null and
                        // does nothing.
                        if (mTimer != null) {
                            mDownTime--;
                            if (mDownTime <= 0) {
                                setVerifyButton();
                                mTimer.cancel();
                                mTimer = null;
                            } else {
                                mSendVerifyButton.setText(mDownTime + " S");
                            }
                        }
                    }
                });
            }
        };
        // First tick after 100 ms, then one every 1000 ms: from 60 the label shows "59 S" almost
        // at once, and the 60th tick, about 59.1 s in, reaches 0 and ends the countdown.
        mTimer.schedule(task, 100, 1000);
    }

    /**
     * Checks run in order (email, password rule, spaces in password, numeric code with length
     * bounds 4 and 4), and only the first failure is shown before returning.
     */
    private void checkVerifyCode() {
        String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "").toLowerCase();
        String password = mPasswordEditText.getText().toString().trim();
        String verifyCode = mVerifyEditText.getText().toString().trim();
        if (!ValidationUtils.isEmail(userName)) {
            showTopCard(PetStringUtil.getString(R.string.check_email_format));
        } else if (!ValidationUtils.isPassword(password)) {
            showTopCard(PetStringUtil.getString(R.string.pet_text_441));
        } else if (password.contains(" ")) {
            showTopCard(PetStringUtil.getString(R.string.pet_text_367));
        } else if (!ValidationUtils.isNumber(verifyCode) || !ValidationUtils.length(verifyCode, 4, 4)) {
            showTopCard(PetStringUtil.getString(R.string.pet_text_735));
        } else {
            // All checks passed, so any hint still shown is cleared before the request.
            hideTopCard();

            // Cancels an earlier reset request before a new one replaces the field.
            if (mFindPasswordObservableController != null) {
                mFindPasswordObservableController.cancelController();
            }

            mFindPasswordObservableController = UserController.getInstance().findPassword(Account.newAccount(0L), userName,
                    password, verifyCode, "86", 7, new Listener<Boolean>() {

                        @Override
                        public void onStart(Controller controller) {
                            // Dismissing the progress dialog cancels the reset request still held
                            // in the field.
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
                            // True shows a success toast and closes the screen; false shows a
                            // failure toast and keeps the entered values.
                            if (result) {
                                showToast(PetStringUtil.getString(R.string.pet_text_26));
                                finish();
                            } else {
                                showToast(PetStringUtil.getString(R.string.pet_text_259));
                            }
                        }

                        @Override
                        public void onError(Controller controller, ClientException error) {
                            getDialogModule().dismissDialog();
                            // Same rule as the send-code error handler: an HttpException with any
                            // code other than 4106 ends a running countdown at the next tick.
                            if (error instanceof HttpException && 4106 != error.getCode()) {
                                mDownTime = 0;
                            }

                            if (error instanceof HttpException) {
                                showToast(error.getDetail());
                            } else {
                                showToast(PetStringUtil.getString(R.string.pet_text_259));
                            }
                        }
                    });
            registController(mFindPasswordObservableController);
        }
    }

    private void initTitleBar() {
        // The left view closes the screen, and the right view is hidden.
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_829));
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    /**
     * 上部提示信息显示
     */
    private void showCardToast() {
        // Only the field that last lost focus is checked; empty fields are skipped so no hint
        // shows before the user has typed.
        if (mLostFocus == LostFocus.UserName) {
            String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "").toLowerCase();
            if (!TextUtils.isEmpty(userName) && !ValidationUtils.isEmail(userName)) {
                showTopCard(PetStringUtil.getString(R.string.check_email_format));
            }
        } else if (mLostFocus == LostFocus.Password) {
            String password = mPasswordEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(password)) {
                // A plain length check here, unlike the ValidationUtils.isPassword call used on
                // submit: "abc" (length 3) or a 17-character value shows the password-rule hint.
                if (password.length() < 6 || password.length() > 16) {
                    showTopCard(PetStringUtil.getString(R.string.pet_text_441));
                } else if (password.contains(" ")) {
                    showTopCard(PetStringUtil.getString(R.string.pet_text_367));
                }
            }
        } else if (mLostFocus == LostFocus.Verify) {
        }
    }

    /**
     * Short messages for request results, shown through ToastUtils, separate from the top-card
     * hints.
     */
    private void showToast(CharSequence cs) {
        ToastUtils.show(getContext(), cs);
    }

    private void showTopCard(String msg) {
        // The card is made visible before the animation so the slide can be seen.
        mTopCardLayout.setVisibility(View.VISIBLE);
        mToastTip.setText(msg);
        // Slides the card down from height_25 pixels above its place to its layout position.
        ObjectAnimator.ofFloat(mTopCardLayout, "translationY", -getResources().getDimensionPixelSize
                (R.dimen.height_25),
                0).start();
    }

    private void hideTopCard() {
        // The slide-out runs only when the card is visible, so calls from every text watcher cost
        // nothing when no hint is shown.
        if (mTopCardLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mTopCardLayout, "translationY", 0, -getResources()
                    .getDimensionPixelSize(R.dimen.height_25));
            animator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The card is hidden only after the slide finishes, so it stays visible while
                    // it moves up.
                    mTopCardLayout.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }
            });
            animator.start();
        }
    }

    /**
     * Enables submit only when all three flags are true; otherwise it is disabled and given the
     * pressed-look background.
     */
    private void setButtonEnabled() {
        if (isPasswordEnable && isVerifyEnable && isUsernameEnable) {
            mFindPwdButton.setEnabled(true);
            mFindPwdButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mFindPwdButton.setEnabled(false);
            mFindPwdButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        cancelController(mGetVerifyObservableController);
        cancelController(mFindPasswordObservableController);
    }
}

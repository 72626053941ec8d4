/*
 * Runs the email registration screen: the user types an email and a password, the input is
 * checked, and a code request is sent. If the request succeeds, the verification code screen opens
 * with the email and password. Text watchers set two flags that enable the register button, and
 * each edit slides away the error card at the top. Focus listeners record which field was left
 * last, so the card shows that field's problem when another field gains focus. The send count and
 * cooldown are static, so all instances of this activity in the process share them.
 */
package dravidor.client.android.hardware.ui.login.email;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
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

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.ExceptionLogUtils;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.login.VerificationCodeActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class RegisterEmailActivity extends PetstarActivity {
    private FrameLayout mTopCardLayout;
    private TextView mToastTip;

    private EditText mUserNameEditText;
    private ImageView mCancleMobileInputView;
    private EditText mPasswordEditText;
    private ImageView mCanclePwdInputView;
    private CheckBox mChangePwdShowModeCheckBox;
    private Button mRegisterButton;

    /**
     * Each flag is true only while its field holds at least one character, even if that is only
     * whitespace; the real format checks happen in sendVerifyCode.
     */
    private boolean isPasswordEnable;
    private boolean isUsernameEnable;

    /**
     * Counts successful server responses, not taps, and it outlives this activity instance.
     */
    private static int sSendVerifyCodeCount;
    /**
     * Holds the time the cooldown ends, in epoch milliseconds; 0 means no cooldown has started
     * yet.
     */
    private static long sLastSendVerifyCodeTime;

    /**
     * Holds the pending code request, which is cancelled before a new one starts, so at most one
     * request from this screen is in flight.
     */
    private Controller mLastController;
    /**
     * Stays null until a field first loses focus, and until then showCardToast shows nothing.
     */
    private LostFocus mLostFocus;

    /**
     * A null activity is ignored rather than starting anything.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, RegisterEmailActivity.class));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_register_email);
        initTitleBar();
        initView();
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // setListener uses the views looked up in initView, so it must not run before onSafeCreate
        // has set the content view.
        setListener();
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_265));
        titleBar.setRightViewIsGone();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    private void initView() {
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mCanclePwdInputView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileInputView = (ImageView) findViewById(R.id.input_cancle_mobile);
        mChangePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mTopCardLayout = (FrameLayout) findViewById(R.id.top_card_layout);
        mToastTip = (TextView) findViewById(R.id.toast_tip);
        // Both flags start false, so the button starts disabled with the pressed-style background.
        setRegisterButtonEnabled();
    }

    private void setListener() {
        mRegisterButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The flags are checked again here, so a click that arrives while either field is
                // empty does nothing.
                if (isPasswordEnable && isUsernameEnable) {
                    sendVerifyCode();
                }
            }
        });
        mUserNameEditText.setOnFocusChangeListener(new LoginUserNameOnFocusChangeListener());
        mPasswordEditText.setOnFocusChangeListener(new LoginPasswordOnFocusChangeListener());
        mUserNameEditText.addTextChangedListener(new EditTextWatcher());
        mPasswordEditText.addTextChangedListener(new LoginPasswordEditTextWatcher());
        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    //可见密码
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    // The cursor is put back at the end after the input type changes; it uses the
                    // trimmed length, so with leading or trailing spaces it lands before the true
                    // end.
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().trim().length());
                } else {
                    //隐藏密码
                    mPasswordEditText.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().trim().length());
                }
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.protocol_view, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Picks the protocol page address from the current language of the login account.
                PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getUserProtocolUrl(LanguageUtil.getCurrentLanguage(getLoginAccount())), PetStringUtil.getString(R.string.pet_text_1327));
            }
        });

        ((TextView) findViewById(R.id.protocol_view)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); //下划线
        ((TextView) findViewById(R.id.protocol_view)).getPaint().setAntiAlias(true);//抗锯齿

        mCancleMobileInputView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mUserNameEditText.setText("");
            }
        });
        mCanclePwdInputView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mPasswordEditText.setText("");
            }
        });
    }

    /**
     * Slides the card down from height_25 above its place; if the card is already showing, it
     * jumps up and slides in again with the new text.
     */
    private void showTopCard(String text) {
        mTopCardLayout.setVisibility(View.VISIBLE);
        mToastTip.setText(text);
        ObjectAnimator animator = ObjectAnimator.ofFloat(mTopCardLayout, "translationY",
                -getResources().getDimensionPixelSize(R.dimen.height_25), 0);
        animator.start();
    }

    /**
     * Animates only when the card is visible, and sets it to GONE only once the slide up has
     * finished.
     */
    private void hideTopCard() {
        if (mTopCardLayout.getVisibility() == View.VISIBLE) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(mTopCardLayout, "translationY",
                    0, -getResources().getDimensionPixelSize(R.dimen.height_25));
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

    /**
     * Reports on the field recorded in mLostFocus, not on the one gaining focus; an empty field
     * gives no message in either branch.
     */
    private void showCardToast() {
        if (mLostFocus == LostFocus.UserName) {
            String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
            if (!TextUtils.isEmpty(userName) && !ValidationUtils.isEmail(userName)) {
                showTopCard(PetStringUtil.getString(R.string.check_email_format));
            }
        } else if (mLostFocus == LostFocus.Password) {
            String password = mPasswordEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(password)) {
                // Length is checked first, so "ab c" (4 characters) shows the length message,
                // while "abc de" (6 characters) passes length and shows the space message.
                if (password.length() < 6 || password.length() > 16) {
                    showTopCard(PetStringUtil.getString(R.string.pet_text_441));
                } else if (password.contains(" ")) {
                    showTopCard(PetStringUtil.getString(R.string.pet_text_367));
                }
            }
        }
    }

    private void setRegisterButtonEnabled() {
        // The button is enabled only when both fields are non-empty; any change to either field
        // recomputes this.
        if (isPasswordEnable && isUsernameEnable) {
            mRegisterButton.setEnabled(true);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mRegisterButton.setEnabled(false);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }
    }

    private void sendVerifyCode() {
        // The email is lowercased and has its spaces removed, so the address that is sent and
        // passed on is in that form.
        final String emailNumber = mUserNameEditText.getText().toString().trim().replaceAll(" ", "").toLowerCase();
        final String password = mPasswordEditText.getText().toString().trim();

        // The checks run in order and only the first failure is shown on the card; a request goes
        // out only when all three pass.
        if (!ValidationUtils.isEmail(emailNumber)) {
            showTopCard(PetStringUtil.getString(R.string.check_email_format));
        } else if (!ValidationUtils.isPassword(password)) {
            showTopCard(PetStringUtil.getString(R.string.pet_text_441));
        } else if (password.contains(" ")) {
            showTopCard(PetStringUtil.getString(R.string.pet_text_367));
        } else {
            // after 3 sends, further requests are blocked for one minute
            if (System.currentTimeMillis() >= sLastSendVerifyCodeTime && sLastSendVerifyCodeTime != 0) {
                sLastSendVerifyCodeTime = 0;
                sSendVerifyCodeCount = 0;
            }
            if (sSendVerifyCodeCount >= 3) {
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_160));
                // The end time is set only once per block, so repeated blocked taps do not push it
                // further away.
                if (sLastSendVerifyCodeTime == 0) {
                    sLastSendVerifyCodeTime = System.currentTimeMillis() + 1 * 60 * 1000;
                }
            } else {
                // Drops any earlier request still pending, so its callbacks cannot launch a second
                // verification screen.
                cancelController(mLastController);
                registController(mLastController = BusinessControllers.getInstance().getEmailVerifyCode(getLoginAccount(),
                        1, emailNumber, new Listener<Boolean>() {
                            @Override
                            public void onError(Controller controller, ClientException e) {
                                // Errors are logged and shown as a toast but are not counted
                                // toward the limit.
                                ExceptionLogUtils.postCatchedException("Register", e.getDetail(), e.getException());
                                ToastUtils.show(getContext(), e.getDetail());
                            }

                            @Override
                            public void onNext(Controller controller, Boolean result) {
                                // Every response counts toward the limit, a false result as well
                                // as a true one.
                                sSendVerifyCodeCount++;
                                if (result) {
                                    // Only a true result moves on, carrying the cleaned email and
                                    // the trimmed password to the code screen.
                                    VerificationCodeActivity.launchFromEmail(getActivity(), emailNumber, password);
                                }
                            }
                        }));
            }
        }
    }

    /**
     * Records which input field most recently lost focus.
     */
    private enum LostFocus {
        UserName, Password
    }

    private class LoginUserNameOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                // Gaining focus reports the problem with the field just left, since mLostFocus
                // still names it.
                showCardToast();
                // The clear button is shown on focus only when the field has non-whitespace text.
                if (!TextUtils.isEmpty(mUserNameEditText.getText().toString().trim())) {
                    //显示X
                    mCancleMobileInputView.setVisibility(View.VISIBLE);
                }
            } else {
                // Losing focus records this field so the next focus gain elsewhere can report on
                // it, and hides the clear button.
                mLostFocus = LostFocus.UserName;
                mCancleMobileInputView.setVisibility(View.GONE);
            }
        }
    }

    private class LoginPasswordOnFocusChangeListener implements View.OnFocusChangeListener {
        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showCardToast();
                if (!TextUtils.isEmpty(mPasswordEditText.getText().toString().trim())) {
                    //显示X
                    mCanclePwdInputView.setVisibility(View.VISIBLE);
                }
            } else {
                // Same as the username case: record the field and hide its clear button.
                mLostFocus = LostFocus.Password;
                mCanclePwdInputView.setVisibility(View.GONE);
            }
        }
    }

    private class LoginPasswordEditTextWatcher implements TextWatcher {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The flag and the clear button follow whether the raw text is empty; whitespace
            // counts as text here.
            if (TextUtils.isEmpty(s)) {
                mCanclePwdInputView.setVisibility(View.GONE);
                isPasswordEnable = false;
            } else {
                mCanclePwdInputView.setVisibility(View.VISIBLE);
                isPasswordEnable = true;
            }
            setRegisterButtonEnabled();
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Any edit dismisses the error card.
            hideTopCard();
            // strip Chinese characters from the password
            StringBuilder builder = new StringBuilder();
            boolean hasChinese = false;
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                // Builds the text again without the characters that AndroidUtils.isChinese marks,
                // and writes it back only if one was found.
                if (AndroidUtils.isChinese(c)) {
                    hasChinese = true;
                } else {
                    builder.append(c);
                }
            }
            if (hasChinese) {
                // setText runs this watcher again; that second pass finds none of those
                // characters, so it stops there, and the cursor is then moved to the end.
                mPasswordEditText.setText(builder.toString());
                mPasswordEditText.setSelection(builder.toString().length());
            }
        }
    }

    /**
     * Watches the email field; unlike the password field, it filters no characters and only tracks
     * emptiness.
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
            // Sets the username flag and the clear button from emptiness, then refreshes the
            // register button.
            if (TextUtils.isEmpty(s)) {
                mCancleMobileInputView.setVisibility(View.GONE);
                isUsernameEnable = false;
            } else {
                mCancleMobileInputView.setVisibility(View.VISIBLE);
                isUsernameEnable = true;
            }
            setRegisterButtonEnabled();
        }
    }
}

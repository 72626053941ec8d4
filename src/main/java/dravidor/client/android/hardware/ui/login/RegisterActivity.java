/*
 * Registration screen that collects a phone number with its country calling code and a password,
 * checks both locally, and then asks the server to send a verification code before opening the
 * code-entry screen. Text watchers keep two enable flags in step with whether each field is empty,
 * and those flags gate the register button; the phone watcher also regroups the digits with
 * spaces. Focus listeners record which field last lost focus, so that when a field gains focus the
 * field just left is validated and a toast or a sliding top card reports the problem. The country
 * code is loaded asynchronously after creation and can be replaced by the country picker's result;
 * phone validation fails until one is present. A static counter allows three successful sends
 * before a one-minute pause.
 */
package dravidor.client.android.hardware.ui.login;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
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
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.ValidationUtils;

import java.util.Arrays;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.bean.CounrtyCodeInfoBean;
import dravidor.client.android.hardware.library.bean.GetVerifyCodeBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.CounrtyCodeController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.exception.HttpException;
import dravidor.client.android.hardware.library.utils.ExceptionLogUtils;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class RegisterActivity extends PetstarActivity{
    /**
     * Request code for the country picker; onSafeActivityResult only accepts a result that carries
     * this same code.
     */
    private static final int REQUEST_CODE_CHOICE_COUNRTY_CODE = 0x2001;

    private TextView mCounrtyTextView;
    private TextView mCodeTextView;
    private EditText mUserNameEditText;
    private EditText mPasswordEditText;
    private ImageView mCanclePwdInputView;
    private ImageView mCancleMobileInputView;
    private CheckBox mChangePwdShowModeCheckBox;
    private Button mRegisterButton;
    private FrameLayout mTopCardLayout;
    private TextView mToastTip;

    /**
     * Country selected for the number, or null until the asynchronous load or the picker supplies
     * one; isMobileAvailable treats null as invalid.
     */
    private CounrtyCodeInfoBean mCounrtyCodeBean;

    /**
     * Handle of the latest verification-code request, kept so that it can be cancelled before a
     * new one starts.
     */
    private Controller mLastController;
    /**
     * Field that most recently lost focus; showCardToast validates this field when another field
     * gains focus.
     */
    private LostFocus mLostFocus;
    /**
     * These two flags are true while the matching field holds any text at all; they say nothing
     * about whether the text is valid.
     */
    private boolean isUsernameEnable;
    private boolean isPasswordEnable;

    private enum LostFocus {UserName, Password}
    /**
     * Static, so the count and the pause survive leaving and reopening this screen within the same
     * process; the count goes up only on a successful send.
     */
    private static int sSendVerifyCodeCount = 0;
    /**
     * Zero means no pause is running; otherwise it holds the time in milliseconds when the pause
     * ends.
     */
    private static long sLastSendVerifyCodeTime = 0;


    /**
     * A null activity is ignored, so nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, RegisterActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Views are bound here, and listeners are attached only in onSafePostCreate, because the
     * listeners use the fields that initView fills.
     */
    @Override
    protected void onSafeCreate(Bundle savedInstanceState){
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        initTitleBar();
        initView();
    }

    /**
     * Loading the country here means phone checks fail until the asynchronous result arrives.
     */
    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        setListener();
        initCounrtyCodeInfo();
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

    /**
     * The final call disables the button, since both enable flags start out false.
     */
    private void initView() {
        mCounrtyTextView =  (TextView) findViewById(R.id.counrty_tv);
        mCodeTextView = (TextView) findViewById(R.id.code_tv);
        mUserNameEditText = (EditText) findViewById(R.id.username_edit);
        mPasswordEditText = (EditText) findViewById(R.id.password_edit);
        mCanclePwdInputView = (ImageView) findViewById(R.id.input_cancle);
        mCancleMobileInputView = (ImageView) findViewById(R.id.input_cancle_mobile);
        mChangePwdShowModeCheckBox = (CheckBox) findViewById(R.id.change_pwd_show_mode);
        mRegisterButton = (Button) findViewById(R.id.register_button);
        mTopCardLayout = (FrameLayout) findViewById(R.id.top_card_layout);
        mToastTip = (TextView) findViewById(R.id.toast_tip);
        setRegisterButtonEnabled();
    }


    /**
     * Wires every control: the country picker, the register button, the focus and text watchers,
     * password visibility, the protocol link and the two clear icons.
     */
    private void setListener(){
        findViewById(R.id.counrty_layout).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                ChoiceCountryCodeActivity.launch(getActivity(), REQUEST_CODE_CHOICE_COUNRTY_CODE);
            }
        });

        mRegisterButton.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The button is normally disabled unless both flags are set; the flags are checked
                // again here before sending.
                if(isPasswordEnable && isUsernameEnable){
                    sendVerifyCode();
                }
            }
        });

        mUserNameEditText.setOnFocusChangeListener(new LoginUserNameOnFocusChangeListener());
        mPasswordEditText.setOnFocusChangeListener(new LoginPasswordOnFocusChangeListener());
        mUserNameEditText.addTextChangedListener(new LoginUserNameEditTextWatcher());
        mPasswordEditText.addTextChangedListener(new LoginPasswordEditTextWatcher());
        mChangePwdShowModeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each branch switches between visible and masked password input, then puts the
                // cursor at the end of the trimmed text.
                if (isChecked) {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().trim().length());
                } else {
                    mPasswordEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    mPasswordEditText.setSelection(mPasswordEditText.getText().toString().trim().length());
                }
            }
        });

        getUIModule().setViewInertOnClickListener(R.id.protocol_view, new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Opens the user protocol page at the URL chosen for the current account language.
                PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getUserProtocolUrl(LanguageUtil.getCurrentLanguage(getLoginAccount())),PetStringUtil.getString(R.string.pet_text_1327));
            }
        });
        ((TextView) findViewById(R.id.protocol_view)).getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        ((TextView) findViewById(R.id.protocol_view)).getPaint().setAntiAlias(true);//抗锯齿

        mCancleMobileInputView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Clearing the text fires the phone watcher, which hides this icon and clears the
                // phone enable flag.
                mUserNameEditText.setText("");
            }
        });
        mCanclePwdInputView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // As with the phone field, the password watcher hides this icon and disables the
                // button.
                mPasswordEditText.setText("");
            }
        });

    }

    /**
     * Slides the card in from one height_25 above its resting place down to its normal position.
     */
    private void showTopCard(String text) {
        mTopCardLayout.setVisibility(View.VISIBLE);
        mToastTip.setText(text);
        // The animator is started each time this is called, even if the card is already showing.
        ObjectAnimator.ofFloat(mTopCardLayout, "translationY", -getResources().getDimensionPixelSize(R.dimen.height_25), 0).start();
    }

    /**
     * Does nothing when the card is not visible; otherwise it slides the card up and sets it to
     * GONE only when the animation ends, so the card stays visible while it moves.
     */
    private void hideTopCard() {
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

    /**
     * Runs when a field gains focus and checks the field recorded in mLostFocus, not the one
     * gaining focus. Empty fields are never reported.
     */
    private void showCardToast() {
        if (mLostFocus == LostFocus.UserName) {
            // Spaces are removed because the phone watcher inserts display spaces, for example
            // "138 1234 5678" becomes "13812345678".
            String userName = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
            if (!TextUtils.isEmpty(userName) && !isMobileAvailable(userName)) {
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_526));
            }
        } else if (mLostFocus == LostFocus.Password) {
            String password = mPasswordEditText.getText().toString().trim();
            if (!TextUtils.isEmpty(password)) {
                // The length is taken after trimming, so only inner spaces reach the space check.
                // For example, "ab cdefg" is 8 characters long and gets the space message.
                if (password.length() < 6 || password.length() > 16) {
                    showTopCard(PetStringUtil.getString(R.string.pet_text_441));
                } else if (password.contains(" ")) {
                    showTopCard(PetStringUtil.getString(R.string.pet_text_367));
                }
            }
        }
    }

    /**
     * Until this listener runs, mCounrtyCodeBean stays null and every phone check fails.
     */
    private void initCounrtyCodeInfo() {
        CounrtyCodeController.getInstance().getCounrtyCodeInfoByLanguage(getContext(), getLoginAccount(), new Listener<CounrtyCodeInfoBean>() {
            @Override
            public void onNext(Controller controller, CounrtyCodeInfoBean result) {
                mCounrtyCodeBean = result;
                mCounrtyTextView.setText(mCounrtyCodeBean.getNameByLanguage(getLoginAccount()));
                mCodeTextView.setText(mCounrtyCodeBean.countryCode);
            }
        });
    }

    /**
     * Swaps the background along with the enabled state, so the button's look follows the two
     * flags.
     */
    private void setRegisterButtonEnabled() {
        if(isPasswordEnable && isUsernameEnable){
            mRegisterButton.setEnabled(true);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_button_selector);
        } else {
            mRegisterButton.setEnabled(false);
            mRegisterButton.setBackgroundResource(R.drawable.corners_vi_background_pressed);
        }
    }

    /**
     * Checks run in order and stop at the first failure: the phone number, then the library
     * password rule, then inner spaces. Only then do the rate limit and the request run.
     */
    private void sendVerifyCode(){
        // The bare digits are sent to the server; the spaced form typed by the user is also handed
        // on to the next screen.
        String phoneNumber = mUserNameEditText.getText().toString().trim().replaceAll(" ", "");
        String phoneNumberFormat = mUserNameEditText.getText().toString().trim();
        String password = mPasswordEditText.getText().toString().trim();
        // A true result here also guarantees that mCounrtyCodeBean is non-null, which the request
        // below needs.
        if (!isMobileAvailable(phoneNumber)) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_526));
        } else if(!ValidationUtils.isPassword(password)){
            showTopCard(PetStringUtil.getString(R.string.pet_text_441));
        } else if (password.contains(" ")) {
            showTopCard(PetStringUtil.getString(R.string.pet_text_367));
        } else {
            // Ends a pause once its end time has passed. For example, with the pause set at time
            // t, a press at t+30000 still counts as paused, while a press at t+61000 resets both
            // values and the send goes ahead.
            if(System.currentTimeMillis() >= sLastSendVerifyCodeTime &&sLastSendVerifyCodeTime != 0){
                sLastSendVerifyCodeTime = 0;
                sSendVerifyCodeCount = 0;
            }
            // The pause starts only on the first blocked press after the third successful send,
            // and lasts 60 seconds from that press; later blocked presses do not extend it.
            if(sSendVerifyCodeCount >= 3){
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_160));
                if(sLastSendVerifyCodeTime == 0){
                    sLastSendVerifyCodeTime = System.currentTimeMillis()+60*1000;
                }
            }else{
                // Only one request is outstanding at a time, because the earlier one is cancelled
                // first.
                cancelController(mLastController);
                mLastController = BusinessControllers.getInstance().getVerifyCode(getLoginAccount(), mCounrtyCodeBean.getCountryCode(), phoneNumber, 1, new Listener<GetVerifyCodeBean>() {
                    @Override
                    public void onError(Controller controller, ClientException e) {
                        // HTTP errors with code 4104 get a fixed message; any other error is
                        // logged and its detail is shown.
                        if (e instanceof HttpException && (((HttpException) e).getCode() == 4104)) {
                            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1008));
                        } else {
                            ExceptionLogUtils.postCatchedException("Register", e.getDetail(), e.getException());
                            ToastUtils.show(getContext(), e.getDetail());
                        }
                    }

                    @Override
                    public void onNext(Controller controller, GetVerifyCodeBean result) {
                        // Only a successful response counts toward the limit, so failed requests
                        // do not use up any of the three sends.
                        sSendVerifyCodeCount++;
                        // A comma-separated sendPhone becomes an array for the next screen. For
                        // example, "a,b" becomes {"a","b"}, while an empty value passes null.
                        if(!TextUtils.isEmpty(result.sendPhone)){
                            String[] phoneArray = result.sendPhone.split(",");
                            List<String> phoneList = Arrays.asList(phoneArray);
                            VerificationCodeActivity.launch(getActivity(), phoneNumber, phoneNumberFormat, mCounrtyCodeBean.countryCode, password, phoneList.toArray(new String[0]));
                        } else {
                            VerificationCodeActivity.launch(getActivity(), phoneNumber, phoneNumberFormat, mCounrtyCodeBean.countryCode, password, null);
                        }
                    }
                });
            }
        }
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_CHOICE_COUNRTY_CODE && resultCode == RESULT_OK) {
            CounrtyCodeInfoBean bean = (CounrtyCodeInfoBean) data.getSerializableExtra("result");
            if (bean != null) {
                mCounrtyCodeBean = bean;
                mCounrtyTextView.setText(mCounrtyCodeBean.getNameByLanguage(getLoginAccount()));
                mCodeTextView.setText(mCounrtyCodeBean.countryCode);
            }
        }
    }

    /**
     * Requires 5 to 20 characters. For +86 it also requires exactly 11 characters and the
     * library's China mobile check. For example, 10 digits pass with +44 but fail with +86.
     */
    private boolean isMobileAvailable(String userName){
        if (mCounrtyCodeBean == null) {
            return false;
        }
        return userName.length() >= 5 && userName.length() <= 20
                && (!"+86".equals(mCounrtyCodeBean.countryCode) || userName.length() == 11)
                && (!"+86".equals(mCounrtyCodeBean.countryCode) || ValidationUtils.isChinaMobileNumberValidation(userName));
    }

    private class LoginPasswordEditTextWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

            // Sets the password flag and the clear icon from emptiness alone; length rules are
            // checked later by showCardToast and sendVerifyCode.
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
            // Any edit hides a top card that is still showing.
            hideTopCard();
            StringBuilder sb = new StringBuilder();
            boolean isChinese = false;
            // Builds a copy without the characters that AndroidUtils.isChinese flags. setText runs
            // this watcher again, but the second pass finds none of them and stops.
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                if (AndroidUtils.isChinese(c)) {//如果是中文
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
    }

    /**
     * Regroups the phone number as 3-4-4 digits separated by spaces and keeps the cursor after the
     * character the user just typed.
     */
    private class LoginUserNameEditTextWatcher implements TextWatcher {
        private int beforeTextLength = 0;
        private int onTextLength = 0;
        private boolean isChanged = false;
        private int location = 0;
        private char[] tempChar;
        private StringBuffer buffer = new StringBuffer();
        private int konggeNumberB = 0;

        /**
         * Records the old length and counts the spaces in the old text, so the cursor shift can be
         * worked out afterwards.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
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
            // Skips reformatting when the length did not change or is 3 or less. When isChanged is
            // already set, this call comes from the setText below, so it clears the flag and
            // returns, and the nested pass does nothing.
            if (onTextLength == beforeTextLength || onTextLength <= 3 || isChanged) {
                isChanged = false;
                return;
            }
            isChanged = true;
        }

        @Override
        public void afterTextChanged(Editable s) {
            // These flag and icon updates run on every edit, including the nested pass caused by
            // setText.
            hideTopCard();
            if (TextUtils.isEmpty(s)) {
                mCancleMobileInputView.setVisibility(View.GONE);
                isUsernameEnable = false;
            } else {
                mCancleMobileInputView.setVisibility(View.VISIBLE);
                isUsernameEnable = true;
            }
            setRegisterButtonEnabled();

            // Reformatting happens only when onTextChanged marked this edit.
            if (isChanged) {
                location = mUserNameEditText.getSelectionEnd();
                int index = 0;
                // Removes every space first, so the groups are rebuilt from the bare digits
                // whatever grouping the user edited.
                while (index < buffer.length()) {
                    if (buffer.charAt(index) == ' ') {
                        buffer.deleteCharAt(index);
                    } else {
                        index++;
                    }
                }

                index = 0;
                int konggeNumberC = 0;
                while (index < buffer.length()) {
                    // Inserting at 3 and then at 8 gives the 3-4-4 pattern. For example,
                    // "13812345678" becomes "138 12345678" and then "138 1234 5678".
                    if ((index == 3 || index == 8)) {
                        buffer.insert(index, ' ');
                        konggeNumberC++;
                    }
                    index++;
                }

                // Shifts the cursor by the number of added spaces. For example, typing 5 after
                // "138 1234" moves it from 9 to 10, the end of "138 1234 5". Removed spaces do not
                // move it back.
                if (konggeNumberC > konggeNumberB) {
                    location += (konggeNumberC - konggeNumberB);
                }

                tempChar = new char[buffer.length()];
                buffer.getChars(0, buffer.length(), tempChar, 0);
                String str = buffer.toString();
                // Keeps the cursor within the new text, between 0 and its length.
                if (location > str.length()) {
                    location = str.length();
                } else if (location < 0) {
                    location = 0;
                }

                // This call fires the watcher again, and isChanged makes that nested call do
                // nothing.
                mUserNameEditText.setText(str);
                Editable etable = mUserNameEditText.getText();
                Selection.setSelection(etable, location);
                isChanged = false;
            }
        }
    }

    /**
     * On focus gain, validates the field that was just left and shows the clear icon when there is
     * text; on focus loss, records this field and hides its icon.
     */
    private class LoginPasswordOnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showCardToast();
                if (!TextUtils.isEmpty(mPasswordEditText.getText().toString().trim())) {
                    mCanclePwdInputView.setVisibility(View.VISIBLE);
                }
            } else {
                mLostFocus = LostFocus.Password;
                mCanclePwdInputView.setVisibility(View.GONE);
            }
        }

    }


    /**
     * Mirrors the password listener for the phone field, so moving focus between the two fields
     * validates the field that was left.
     */
    private class LoginUserNameOnFocusChangeListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if (hasFocus) {
                showCardToast();
                if (!TextUtils.isEmpty(mUserNameEditText.getText().toString().trim())) {
                    mCancleMobileInputView.setVisibility(View.VISIBLE);
                }
            } else {
                mLostFocus = LostFocus.UserName;
                mCancleMobileInputView.setVisibility(View.GONE);
            }
        }
    }

}

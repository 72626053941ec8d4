/*
 * Entry screen for users who are not logged in. Its four buttons open phone or email login and
 * registration. The launch intents may carry a code and detail, set after a forced logout;
 * onSafeCreate reads them to choose a dialog. The welcome animation runs only while the screen is
 * resumed.
 */
package dravidor.client.android.hardware.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import org.json.JSONObject;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.anim.WelcomeAnim;
import dravidor.client.android.hardware.ui.login.email.LoginEmailActivity;
import dravidor.client.android.hardware.ui.login.email.RegisterEmailActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;

/**
 * Visitor's hub: opens phone or email login and registration. After a forced logout it shows the
 * server's detail; code 4103 (account stopped) offers the appeal page, as the login screens do.
 */
public class StartActivity extends PetstarActivity {
    /**
     * Extra keys shared by the launch intents and onSafeCreate.
     */
    private static final String CODE = "code";
    private static final String DETAIL = "detail";

    private WelcomeAnim mWelcomeAnim;

    public static Intent getLaunchIntent(Context context) {
        return new Intent(context, StartActivity.class);
    }

    public static Intent getLaunchIntent(Context context, String detail) {
        return getLaunchIntent(context).putExtra(DETAIL, detail);
    }

    /**
     * The overloads chain, so this intent carries both extras.
     */
    public static Intent getLaunchIntent(Context context, int code, String detail) {
        return getLaunchIntent(context, detail).putExtra(CODE, code);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
        mWelcomeAnim = new WelcomeAnim((ImageView) findViewById(R.id.heart_logo_1), (ImageView) findViewById(R.id.heart_logo_2),
                (ImageView) findViewById(R.id.heart_logo_3), (ImageView) findViewById(R.id.hand_logo));
        findViewById(R.id.start_login).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                LoginActivity.launch(getActivity());
            }
        });
        findViewById(R.id.start_register).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                RegisterActivity.launch(getActivity());
            }
        });
        findViewById(R.id.start_login_email).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                LoginEmailActivity.launch(getActivity());
            }
        });
        findViewById(R.id.start_register_email).setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                RegisterEmailActivity.launch(getActivity());
            }
        });
        // With no code extra the code is 0, so a detail alone always gets the plain dialog.
        showLogoutDetail(getIntent().getIntExtra(CODE, 0), getIntent().getStringExtra(DETAIL));
    }

    private void showLogoutDetail(int code, final String detail) {
        // A normal launch has no detail and shows no dialog.
        if (TextUtils.isEmpty(detail)) {
            return;
        }
        // For this code the detail is JSON holding uid and code, not text to show.
        if (code == 4103) {
            getDialogModule().showTwoBtnDialog(PetStringUtil.getString(R.string.account_unenable_error_tip),
                    PetStringUtil.getString(R.string.account_unenable_appeal), PetStringUtil.getString(R.string.account_unenable_cancel), new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            // If the detail is not such JSON, the appeal button opens nothing.
                            try {
                                JSONObject jsonObject = new JSONObject(detail);
                                PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getAccountAppealWebUrl(jsonObject.getInt("uid"), jsonObject.getString("code")), "");
                            } catch (Exception e) {
                            }
                        }
                    }, null);
        } else {
            // Any other code shows the detail text itself with one confirm button.
            getDialogModule().showOneButtonDialog(detail, PetStringUtil.getString(R.string.sure), null);
        }
    }

    @Override
    protected void onSafeResume() {
        super.onSafeResume();
        // Started on every resume and stopped on every pause, so the animation never runs in the
        // background.
        mWelcomeAnim.start();
    }

    @Override
    protected void onSafePause() {
        super.onSafePause();
        mWelcomeAnim.stop();
    }
}

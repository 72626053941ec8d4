/*
 * Shows the about screen: a title bar whose back control closes the screen, a fixed version label,
 * and four tappable rows. The agreement and website rows open PublicWebViewActivity with a URL
 * from WebUrlConfig. The phone row dials PHONE_NUM and the email row opens a chooser to mail
 * EMAIL. When the device cannot handle the request, each of these two shows a toast instead.
 */
package dravidor.client.android.hardware.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.IntentUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 关于
 */
public class AboutActivity extends PetstarActivity{

	/**
	 * A null activity is ignored without throwing. No extras are passed, so the screen needs no
	 * input from its caller.
	 */
	public static void launch(Activity activity){
	    if(activity != null) {
            activity.startActivity(new Intent(activity, AboutActivity.class));
        }
	}

	private void initTitleBar(){
		final TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_42));
		mTitleBar.setRightViewIsGone();
		mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener(){

			@Override
			public void onSafeClickNotFast(View paramView) {
			    // Closing goes through this listener calling finish(), set after the left view is
			    // marked as back.
			    finish();
			}
			
		});
	}
	
	@Override
	protected void onSafeCreate(Bundle savedInstanceState) {
		super.onSafeCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		initTitleBar();
        ((TextView)findViewById(R.id.type)).setText("v 1.2.1");
		getUIModule().setViewInertOnClickListener(R.id.agreement, new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				// The agreement URL is chosen by the current language of the logged-in account, so
				// the page follows the account's language.
				PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getUserProtocolUrl(LanguageUtil.getCurrentLanguage(getLoginAccount())), PetStringUtil.getString(R.string.pet_text_1327));
			}
		});
		getUIModule().setViewInertOnClickListener(R.id.phone, new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				// Checked before the dial intent is built, so devices without telephony get their
				// own toast instead of the generic no-handler toast below.
				if (!Helper.isTelephonyEnabled(getContext())) {
					ToastUtils.show(getActivity(), PetStringUtil.getString(R.string.pet_text_1551));
					return;
				}
				Intent intent = IntentUtils.dialPhone(PHONE_NUM);
				// Starting an intent that no installed app resolves throws
				// ActivityNotFoundException, so availability is checked first and a toast replaces
				// the launch.
				if(IntentUtils.isIntentAvailable(getContext(), intent)) {
					startActivity(intent);
				} else {
					ToastUtils.show(getActivity(), PetStringUtil.getString(R.string.pet_text_1054));
				}
			}
		});
		getUIModule().setViewInertOnClickListener(R.id.email, new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				Intent intent = IntentUtils.sendEmail(EMAIL, "", "");
				if(IntentUtils.isIntentAvailable(getContext(), intent)) {
					// Wrapped in a chooser so the user picks the mail app; subject and body start
					// empty.
					startActivity(Intent.createChooser(intent, PetStringUtil.getString(R.string.pet_text_1049)));
				} else {
					ToastUtils.show(getActivity(), PetStringUtil.getString(R.string.pet_text_1196));
				}
			}
		});
		getUIModule().setViewInertOnClickListener(R.id.website, new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				// The website URL takes no language argument, unlike the agreement URL.
				PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getAboutUrl(), PetStringUtil.getString(R.string.pet_text_1146));
			}
		});
	}
	/**
	 * Contact constants read by the phone and email row listeners.
	 */
	private static final String PHONE_NUM = "4000000000";
    private static final String EMAIL = "support@company.example";
}

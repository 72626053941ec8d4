/*
 * Lets the user set the login account's gender to boy or girl, showing the choice by giving one
 * checkbox the highlight background. Tapping either row, the title bar's back view, or the
 * hardware back key saves mGender through UserController and closes the screen.
 */
package dravidor.client.android.hardware.ui.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class EditGenderActivity extends PetstarActivity {

    private ImageView mBoyCheckBox;
    private ImageView mGirlCheckBox;

    // 0 = unknown, 1 = boy, 2 = girl
    private int mGender = 0;

    public static void launch(Activity context) {
        if (context != null) {
            context.startActivity(new Intent(context, EditGenderActivity.class));
        }
    }
	@Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_gender);
        mBoyCheckBox = (ImageView)findViewById(R.id.gender_boy_cb);
        mGirlCheckBox = (ImageView)findViewById(R.id.gender_girl_cb);

        initTitleBar();
        getUIModule().setViewInertOnClickListener(R.id.boy_layout, mOnClickListener);
        getUIModule().setViewInertOnClickListener(R.id.girl_layout, mOnClickListener);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Any account that is not a boy is shown, and stored in mGender, as girl, so mGender is 1
        // or 2 from here on.
        refreshAccountInfo(getLoginAccount().isBoy());
    }

    private void save(){
		// No listener is passed, so the result is not reported, and the screen closes without
		// waiting.
		UserController.getInstance().updateGender(getLoginAccount(), mGender, null);
        finish();
    }

    private void initTitleBar(){
        TitleBar titleBar = (TitleBar)findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_1280));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                save();
            }
        });
    }


    private void refreshAccountInfo(boolean boy){
        if (boy) {
            mGender = 1;
            mBoyCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
            // Resource 0 removes the background, clearing the other box.
            mGirlCheckBox.setBackgroundResource(0);
        } else {
            mGender = 2;
            mBoyCheckBox.setBackgroundResource(0);
            mGirlCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Saving only on the first back event stops a held key from sending repeated updates; the
        // back key still goes on to the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
            save();
        }
        return super.onKeyDown(keyCode, event);
    }

    private OnNotFastClickListener mOnClickListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View v) {
            // A tap updates the boxes and saves right away, closing the screen; taps on other
            // views do nothing.
            if (v.getId() == R.id.boy_layout) {
                mGender = 1;
                refreshAccountInfo(true);
                save();
            } else if (v.getId() == R.id.girl_layout) {
                mGender = 2;
                refreshAccountInfo(false);
                save();
            }
        }
    };
}

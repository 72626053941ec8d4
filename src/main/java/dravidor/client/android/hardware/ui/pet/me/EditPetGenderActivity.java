/*
 * Lets the user pick a pet's gender from two tappable rows and sends the choice to PetController
 * when the title bar's right view is tapped. The pet arrives as a serializable intent extra, and
 * the screen closes at once if it is missing. Row taps and the first refresh in onSafePostCreate
 * all go through refreshPetInfo, which writes the gender into the held PetBean and moves the
 * highlight. The back view finishes without calling the controller.
 */
package dravidor.client.android.hardware.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class EditPetGenderActivity extends PetstarActivity {
	private TitleBar mTitleBar;
	private PetBean mPetBean;
	
	private ImageView mBoyCheckBox;
	private ImageView mGirlCheckBox;

	public static void launch(Activity from, PetBean petBean) {
		if (from!=null) {
			// The extra key must match the one read in onSafeCreate.
			from.startActivity(new Intent(from, EditPetGenderActivity.class).putExtra("pet", petBean));
		}
	}

	@Override
	protected void onSafeCreate(Bundle savedInstanceState) {
		super.onSafeCreate(savedInstanceState);
		setContentView(R.layout.activity_edit_pet_gender);

		mPetBean=(PetBean) getIntent().getSerializableExtra("pet");
		if (mPetBean == null) {
			finish();
			return;
		}
		
		mBoyCheckBox = (ImageView)findViewById(R.id.gender_boy_cb);
		mGirlCheckBox = (ImageView)findViewById(R.id.gender_girl_cb);
		getUIModule().setViewInertOnClickListener(R.id.boy_layout, new OnNotFastClickListener() {
			
			@Override
			public void onSafeClickNotFast(View v) {
				refreshPetInfo(true);
			}
		});
		getUIModule().setViewInertOnClickListener(R.id.girl_layout, new OnNotFastClickListener() {
			
			@Override
			public void onSafeClickNotFast(View v) {
				refreshPetInfo(false);
			}
		});
		
		initTitleBar();
	}

	@Override
	protected void onSafePostCreate() {
		super.onSafePostCreate();
		// Shows the pet's current gender on entry; this also writes 1 or 2 into the bean, so a pet
		// for which isBoy returns false is stored as 2 even before any tap.
		refreshPetInfo(mPetBean.isBoy());
	}
	
	// gender: 1 = boy, 2 = girl
	private void refreshPetInfo(boolean isBoy){
		if (isBoy) {
			mPetBean.gender=1;
			mBoyCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
			// A resource id of 0 clears the background, so only one row is highlighted at a time.
			mGirlCheckBox.setBackgroundResource(0);
		} else {
			mPetBean.gender=2;
			mBoyCheckBox.setBackgroundResource(0);
			mGirlCheckBox.setBackgroundResource(R.drawable.space_gender_check_light);
		}
	}
	
	private void save() {
		// Sends whatever value refreshPetInfo last wrote, passes null as the last argument, and
		// finishes straight away rather than waiting for the update's result.
		PetController.getInstance().updatePetGender(getLoginAccount(), mPetBean.id, mPetBean.gender, null);
		finish();
	}

	private void initTitleBar() {
		mTitleBar = (TitleBar)findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_30));
		mTitleBar.setRightView(PetStringUtil.getString(R.string.pet_text_1303));
		mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {

			@Override
			public void onSafeClickNotFast(View v) {
				finish();
			}
		});
		mTitleBar.setRightViewOnClickListener(new OnNotFastClickListener() {

			@Override
			public void onSafeClickNotFast(View v) {
				save();
			}
		});
	}
}

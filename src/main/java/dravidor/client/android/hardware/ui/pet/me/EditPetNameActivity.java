/*
 * Lets the user rename one pet. launch passes the pet in the intent, and onSafeCreate finishes at
 * once when it is absent; otherwise it wires the text field, length counter and title bar, and
 * onSafePostCreate then fills the field with the current name. Tapping the title bar's right view
 * runs save, which checks the trimmed name with newlines removed, sends it through PetController
 * and closes the screen without waiting for the reply. The left view just closes the screen.
 */
package dravidor.client.android.hardware.ui.pet.me;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.EditTextUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.StringUtils;
import callara.client.android.utils.ValidationUtils;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class EditPetNameActivity extends PetstarActivity{

	private TitleBar mTitleBar;
	private EditText mEditView;
	private ImageView mClearView;
	private TextView mCountView;

	/**
	 * Pet being edited, read from the pet intent extra. Its id identifies the pet in the update
	 * call and its name seeds the field.
	 */
	private PetBean mPetBean;

	public static void launch(Activity activity, PetBean petBean) {
		if (activity != null) {
			activity.startActivity(new Intent(activity, EditPetNameActivity.class)
					.putExtra("pet", petBean));
		}
	}

	@Override
	protected void onSafeCreate(Bundle savedInstanceState) {
		super.onSafeCreate(savedInstanceState);

		setContentView(R.layout.activity_edit_pet_name);

		mPetBean = (PetBean)getIntent().getSerializableExtra("pet");
		if(mPetBean == null){
			finish();
		}else{
			mEditView = (EditText) findViewById(R.id.edit);
			mClearView = (ImageView) findViewById(R.id.clear);
			mCountView = (TextView) findViewById(R.id.count);

			// The field is capped at 32 length units as counted by EditTextUtil. The listener
			// hides the clear button when the two counts are equal and otherwise shows it, then
			// displays half their difference over 16: counts of 32 and 20 give 6/16. Integer
			// division drops an odd leftover unit.
			EditTextUtil.autoLimitLength(mEditView, 32, new EditTextUtil.OnLimitLengthListener() {
				@Override
				public void limit(long limitCount, long overCount) {
					if(limitCount == overCount){
						mClearView.setVisibility(View.GONE);
					}else {
						mClearView.setVisibility(View.VISIBLE);
					}
					mCountView.setText((limitCount - overCount) / 2 + "/16");
				}
			});

			initTitleBar();
		}
	}

	@Override
	protected void onSafePostCreate() {
		super.onSafePostCreate();
		refreshPetInfo();
	}

	private void refreshPetInfo(){
		mEditView.setText(mPetBean.name);
		// Places the cursor after the last character so typing continues the existing name.
		mEditView.setSelection(mEditView.getText().toString().length());
		mClearView.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				mEditView.setText("");
			}
		});
	}

	private void save(){
		String name = mEditView.getText().toString().trim();
		name = StringUtils.filterNewline(name);

		// Measured with EditTextUtil.calculateLength and compared against the same 32 used as the
		// field limit. An empty name gets its own message before the length is judged.
		int nickNameLength = EditTextUtil.calculateLength(name, true);
		if (ValidationUtils.isEmpty(name)) {
			ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_797));
			return;
		} else if (nickNameLength > 32 || nickNameLength <= 0) {
			ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_410));
			return;
		}

		// Only failures are handled. finish runs right after this call, so the error may arrive
		// after the screen is gone, and the toast therefore uses the application context rather
		// than this activity.
		PetController.getInstance().updatePetName(getLoginAccount(), mPetBean.id, name, new Listener<Boolean>() {
			@Override
			public void onError(Controller controller, ClientException error) {
				super.onError(controller, error);
				ToastUtils.show(BaseApplication.app, error.getDetail());
			}
		});

		finish();
	}

	private void initTitleBar(){
		mTitleBar = (TitleBar) findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_134));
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

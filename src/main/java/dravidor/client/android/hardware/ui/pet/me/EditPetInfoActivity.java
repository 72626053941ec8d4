/*
 * Lets the user view and edit one pet's photo, name, gender, breed, birthday, food and weight, and
 * delete the pet. The pet detail comes from the intent or is loaded through PetController, and
 * refreshPetInfo and refreshPetFoodInfo copy it into the rows. Edits are sent to PetController
 * with no listener, so the screen changes after a remote edit only when the matching
 * Account*ChangeEvent arrives on the event bus. The bus is registered in onSafePostCreate and
 * unregistered in onSafeRelease, and both pending controllers are cancelled there too.
 */
package dravidor.client.android.hardware.ui.pet.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.AndroidUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;

import java.util.Locale;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.PetBreedBean;
import dravidor.client.android.hardware.library.bean.PetFoodBean;
import dravidor.client.android.hardware.library.bean.UploadFileResultBean;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.StatisticsController;
import dravidor.client.android.hardware.library.controller.UploadController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.AccountPetFoodChangeEvent;
import dravidor.client.android.hardware.library.event.AccountPetInfoChangeEvent;
import dravidor.client.android.hardware.library.event.AccountPetWeightChangeEvent;
import dravidor.client.android.hardware.library.http.bean.GetPetDetailBean;
import dravidor.client.android.hardware.library.statistics.CommonStatistics;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.media.ShowImagesActivity;
import dravidor.client.android.hardware.ui.pet.PetBreedChoiceOneActivity;
import dravidor.client.android.hardware.ui.pet.PetFoodListActivity;
import dravidor.client.android.hardware.uilibrary.publicview.ChoiceDayWindow;
import dravidor.client.android.hardware.uilibrary.publicview.ChoiceWeightIncludeDecimalWindow;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class EditPetInfoActivity extends PetstarActivity {

	/**
	 * Request codes passed to startActivityForResult and matched again in onSafeActivityResult.
	 */
	private static final int REQUEST_CODE_PHOTO = 0x6000;
	private static final int REQUEST_CODE_CHOICE_BREED = 0x6001;
	private static final int REQUEST_CODE_CHOICE_FOOD = 0x6002;

	private static final String PET_ID = "petid";
	private static final String PET_DETAIL = "petdetail";
	/**
	 * Opens the editor for petId; with a null activity nothing happens.
	 */
	public static void launch(Activity activity, long petId){
		if(activity != null){
			activity.startActivity(new Intent(activity, EditPetInfoActivity.class).putExtra(PET_ID, petId));
		}
	}

	/**
	 * Opens the editor with the "setWeight" action under request code 3; onBackPressed then
	 * returns RESULT_OK only if the pet has a non-zero weight record.
	 */
	public static void launchForSetWeight(Activity activity, long petId) {
		if(activity != null){
			Intent intent = new Intent(activity, EditPetInfoActivity.class).putExtra(PET_ID, petId);
			intent.setAction("setWeight");
			activity.startActivityForResult(intent,3);
		}
	}

	private TitleBar mTitleBar;

	private FrescoImageView mPetIcon;
	private TextView mNameTextView;
	private TextView mGenderTextView;
	private TextView mBreedTextView;
	private TextView mBirthdayTextView;
	private TextView mFoodTextView;
	private TextView mWeightTextView;
	private View mDeletePetButton;

	private View mIconLayout;
	private View mNameLayout;
	private View mGenderLayout;
	private View mBreedLayout;
	private View mBirthdayLayout;
	private View mFoodLayout;
	private View mWeightLayout;

	/**
	 * Detail shown on screen; every click handler and event handler reads pet data from it.
	 */
	private GetPetDetailBean mPetDetailBean;
	private long mPetId;

	private boolean mSetWeightAction;
	
	//体重
	private float mCurrentWeight = 1;
	
	/**
	 * Date the birthday picker opens on, filled by refreshPetInfo (today when the pet has no
	 * birthday) and by updateBirthDay.
	 */
	private int mBirthYear;
	private int mBirthMonth;
	private int mBirthDay;

	/**
	 * Pending photo upload, kept so the progress dialog's dismiss and onSafeRelease can cancel it.
	 */
	private Controller mLastController;
	/**
	 * Pending detail request; it is only set in onCacheFail, the case where a progress dialog is
	 * shown.
	 */
	private Controller mLastGetPetDetailController;
	
	@Override
	protected void onSafeCreate(Bundle savedInstanceState) {
		super.onSafeCreate(savedInstanceState);
		// A missing id reads as 0, which the check below treats as invalid.
		mPetId = getIntent().getLongExtra(PET_ID, 0);
		mPetDetailBean = (GetPetDetailBean) getIntent().getSerializableExtra(PET_DETAIL);
		mSetWeightAction = "setWeight".equals(getIntent().getAction());
		
		// A detail bean passed in the intent takes priority over the id extra.
		if(mPetDetailBean != null && mPetDetailBean.pet != null) {
			mPetId = mPetDetailBean.pet.id;
		}

		if(mPetDetailBean == null && mPetId <= 0){
			finish();
			return;
		}

		setContentView(R.layout.activity_edit_pet);

		initTitleBar();

		mPetIcon = findViewById(R.id.icon);
		mNameTextView = findViewById(R.id.name);
		// Caps the name width at the screen width minus 120dp, so a long name cannot push other
		// parts of the row off screen.
		mNameTextView.setMaxWidth(ScreenUtils.getScreenWidth(getContext()) - ScreenUtils.dp2px(getContext(), 120));
		mGenderTextView = findViewById(R.id.gender);
		mBreedTextView = findViewById(R.id.breed);
		mBirthdayTextView = findViewById(R.id.birthday);
		mFoodTextView = findViewById(R.id.food);
		mWeightTextView = findViewById(R.id.weight);
		mDeletePetButton = findViewById(R.id.delete_pet);

		mIconLayout = findViewById(R.id.icon_layout);
		mNameLayout = findViewById(R.id.name_layout);
		mGenderLayout = findViewById(R.id.gender_layout);
		mBreedLayout = findViewById(R.id.breed_layout);
		mBirthdayLayout = findViewById(R.id.birthday_layout);
		mFoodLayout = findViewById(R.id.food_layout);
		mWeightLayout = findViewById(R.id.weight_layout);

		initListener();
	}

	@Override
	protected void onSafePostCreate() {
		super.onSafePostCreate();
		EventBusUtil.getInstance().getCommonEventBus().register(this);
		// With a detail bean already passed in, the rows are filled at once; otherwise
		// onSafeCheckData starts loading it.
		if(mPetDetailBean != null){
			initAll();
		}
	}

    @Override
    protected void onSafeCheckData(){
        super.onSafeCheckData();
        if(mPetDetailBean == null){
            loadPetDetailData();
        }
    }
    
	private void initAll() {
		refreshPetInfo(mPetDetailBean.pet);
		refreshPetFoodInfo(mPetDetailBean.food);
	}
	
	/**
	 * Cancels any earlier detail request before starting a new one, so only one listener callback
	 * stream updates the screen.
	 */
	public void loadPetDetailData(){
        cancelController(mLastGetPetDetailController);
		PetController.getInstance().getPetDetail(getLoginAccount(), true, mPetId, mGetPetDetailListener);
	}
	
	@Override
	public void onSafeRelease() {
		super.onSafeRelease();
		EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        cancelController(mLastGetPetDetailController);
		cancelController(mLastController);
	}

	private void initListener(){
		mIconLayout.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				ActionSheet.createBuilder(getActivity(), getSupportFragmentManager())
						.setCancelButtonTitle(PetStringUtil.getString(R.string.pet_text_802))
						.setOtherButtonTitles(PetStringUtil.getString(R.string.pet_text_36),PetStringUtil.getString(R.string.pet_text_108))
						.setCancelableOnTouchOutside(true).setListener(new ActionSheet.ActionSheetListener() {

					@Override
					public void onDismiss(ActionSheet actionSheet, boolean isCancel) {

					}

					@Override
					public void onOtherButtonClick(ActionSheet actionSheet, int index) {
						// The index follows the order of the titles in setOtherButtonTitles: 0 is
						// the first title, 1 the second.
						if (index == 0) {
							getPickerModule().launchSystemCameraToAvatarForResult();
						} else if (index == 1) {
							getPickerModule().launchPickerToAvatarForResult();
						}
					}
				}).show();
			}
		});

		mPetIcon.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				ShowImagesActivity.launch(getActivity(), mPetDetailBean.pet.icon);
			}
		});

		mNameLayout.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				EditPetNameActivity.launch(getActivity(), mPetDetailBean.pet);
			}
		});


		mGenderLayout.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				EditPetGenderActivity.launch(getActivity(), mPetDetailBean.pet);
			}
		});

		mBreedLayout.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				// After the confirmation dialog, the breed picker opens; its result is sent to the
				// server in onSafeActivityResult.
				getDialogModule().showTwoButtonDialog(null, PetStringUtil.getString(R.string.pet_text_214), 
						PetStringUtil.getString(R.string.pet_text_802), PetStringUtil.getString(R.string.game_go_on),
						null, new MaterialDialog.SingleButtonCallback() {
					
					@Override
					public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
						PetBreedChoiceOneActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
					}
				});
			}
		});

		mBirthdayLayout.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				getDialogModule().showTwoButtonDialog(null, PetStringUtil.getString(R.string.pet_text_1328),
						PetStringUtil.getString(R.string.pet_text_802), PetStringUtil.getString(R.string.game_go_on), null,
						new MaterialDialog.SingleButtonCallback() {
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// The picker's latest allowed date is today, so a future birthday
								// cannot be chosen.
								long currentTime = System.currentTimeMillis();
								ChoiceDayWindow choiceDayWindow = new ChoiceDayWindow(
										EditPetInfoActivity.this, PetStringUtil.getString(R.string.pet_text_873));
								choiceDayWindow.setMaxDate(TimeUtils.getYear(currentTime), TimeUtils.getMonth(currentTime), TimeUtils.getDay(currentTime), PetStringUtil.getString(R.string.pet_text_873));
								choiceDayWindow.setOnChoiceDayListener(new ChoiceDayWindow.OnChoiceDayListener() {
									@Override
									public void onChoice(ChoiceDayWindow choiceDayWindow, int year, int month, int day) {
										updateBirthDay(year, month, day);
									}
								});
								choiceDayWindow.show(mTitleBar, mBirthYear, mBirthMonth, mBirthDay);
							}
						});
			}
		});

		mWeightLayout.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				ChoiceWeightIncludeDecimalWindow mChoiceWeightWindow= new ChoiceWeightIncludeDecimalWindow(EditPetInfoActivity.this);
				mChoiceWeightWindow.setChoiceWeightListener(new ChoiceWeightIncludeDecimalWindow.OnChoiceWeightListener() {
					@Override
					public void onChoiceWeight(ChoiceWeightIncludeDecimalWindow choiceWeightWindow,float Weight) {
						// The text changes at once, but pet.weightRecord is only updated when an
						// AccountPetWeightChangeEvent arrives. Until then onBackPressed still sees
						// the old value.
						mCurrentWeight = Weight;
						mWeightTextView.setText(mCurrentWeight + "kg");
						// Sends both the stored weight record and the new value; with a null
						// listener, a failure is not reported here.
						PetController.getInstance().updatePetWeight(getLoginAccount(), mPetDetailBean.pet.id, mPetDetailBean.pet.weightRecord, mCurrentWeight, null);
						StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10006055));
					}
				});
				mChoiceWeightWindow.show(mTitleBar, mCurrentWeight);
			}
		});

		mFoodLayout.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				// Food choices are filtered by the breed's raceId. With no breed set, the breed
				// choice opens first instead.
				if (mPetDetailBean.pet.breed == null) {
					PetBreedChoiceOneActivity.launch(getActivity(), REQUEST_CODE_CHOICE_BREED);
					return;
				}
				PetFoodListActivity.launchForChoice(getActivity(), mPetDetailBean.pet.breed.raceId,REQUEST_CODE_CHOICE_FOOD);
				StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10006054));
			}
		});

		mDeletePetButton.setOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				getDialogModule().showTwoButtonDialog(PetStringUtil.getString(R.string.pet_text_46), PetStringUtil.getString(R.string.pet_text_596), 
						PetStringUtil.getString(R.string.pet_text_48), null, new MaterialDialog.SingleButtonCallback() {
							
							@Override
							public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
								// Deletes by mPetId, which onSafeCreate sets from the detail bean
								// when one was passed in.
								PetController.getInstance().delPet(getLoginAccount(), mPetId,new Listener<Boolean>() {
	
									@Override
									public void onStart(Controller controller) {
										getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_800),false);
									}
	
									@Override
									public void onNext(Controller controller, Boolean result) {
										getDialogModule().dismissDialog();

										// The second activity is looked up before this one
										// finishes. On success both are closed, so the user does
										// not return to a screen for the deleted pet.
										Activity activity = ActivitiesHelper.getInstance().getSecondActivity();
										finish();
										if(activity != null){
											activity.finish();
										}
									}
	
									@Override
									public void onError(Controller controller, ClientException error) {
										getDialogModule().dismissDialog();
										ToastUtils.show(getContext(), error.getDetail());
									}
								});
							}
						});
			}
		});
	}

	/**
	 * 更新宠物生日
	 */
	private void updateBirthDay(int year, int month, int day) {
		mBirthYear = year;
		mBirthMonth = month;
		mBirthDay = day;
		PetController.getInstance().updatePetBirthday(getLoginAccount(), mPetDetailBean.pet.id, mBirthYear + "-" + mBirthMonth + "-" + mBirthDay, null);
		if (isEnglishLan()) {
			mBirthdayTextView.setText(mBirthYear + "/" + mBirthMonth + "/" + mBirthDay);
		} else {
			mBirthdayTextView.setText(mBirthYear + "-" + mBirthMonth + "-" + mBirthDay);
		}
	}

	/**
	 * Returns true only when the start date is strictly later than the end date. For example,
	 * 2021-5-1 against 2021-4-30 gives true through the month branch, and two equal dates give
	 * false.
	 */
	private boolean compareDate(int startYear, int startMonth, int startDay, int endYear, int endMonth, int endDay) {
		if (startYear > endYear) {
			return true;
		} else if (startYear == endYear) {
			if (startMonth > endMonth) {
				return true;
			} else if (startMonth == endMonth) {
				if (startDay > endDay) {
					return true;
				} else {
					return false;
				}
			} 
		}
		return false;
	}

	/**
	 * A null pet leaves every row unchanged.
	 */
	private void refreshPetInfo(PetBean pet){
		if(pet != null){
			mPetIcon.setImageURI(pet.getBigIconUri());
			mNameTextView.setText(pet.name);
			// Gender 1 shows one label; any other value, including 0, shows the other.
			if (pet.gender == 1) {
				mGenderTextView.setText("GG");
			} else {
				mGenderTextView.setText("MM");
			}
            if (pet.breed != null) {
                mBreedTextView.setText(pet.breed.name);
            }

			// A birthday of 0 means none is set. Today's date then seeds the picker, but the
			// birthday text is left unchanged.
			long birthday = 0;
			if (pet.birthday != 0) {
				birthday = pet.birthday;
			} else {
				birthday = System.currentTimeMillis();
			}

			mBirthYear = TimeUtils.getYear(birthday);
			mBirthMonth = TimeUtils.getMonth(birthday);
			mBirthDay = TimeUtils.getDay(birthday);
			if (pet.birthday != 0) {
				if (isEnglishLan()) {
					mBirthdayTextView.setText(mBirthYear + "/" + mBirthMonth + "/" + mBirthDay);
				} else {
					mBirthdayTextView.setText(mBirthYear + "-" + mBirthMonth + "-" + mBirthDay);
				}
			}
			// Reads mPetDetailBean.pet rather than the pet parameter; each caller has already made
			// the two the same object.
			mCurrentWeight = mPetDetailBean.pet.weightRecord;
			// A zero weight leaves the text unchanged, and the picker then opens at 0.
			if (mCurrentWeight != 0) {
				mWeightTextView.setText(mCurrentWeight + "kg");
			}
		}
	}

	private void refreshPetFoodInfo(PetFoodBean food){
		if(food == null){
			// With no food set, a placeholder string is shown instead of a name.
			mFoodTextView.setText(PetStringUtil.getString(R.string.pet_text_1400));
		}else{
			mFoodTextView.setText(food.name);
		}
	}
	
	@Override
	protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
		super.onSafeActivityResult(requestCode, resultCode, data);
		// Both results arrive in the "result" extra. The current food is passed along with the new
		// breed or food, and the rows refresh from the change events, not from here.
		if(requestCode == REQUEST_CODE_CHOICE_BREED && resultCode == RESULT_OK){
			PetBreedBean breedBean = (PetBreedBean) data.getSerializableExtra("result");
			PetController.getInstance().updatePetBreed(getLoginAccount(), mPetDetailBean.pet.id, mPetDetailBean.food, breedBean , null);

		} else if(requestCode == REQUEST_CODE_CHOICE_FOOD && resultCode == RESULT_OK){
			PetFoodBean foodBean = (PetFoodBean) data.getSerializableExtra("result");
			PetController.getInstance().updatePetFood(getLoginAccount(), mPetDetailBean.pet.id, mPetDetailBean.food, foodBean , null);
		}
	}
	
	private Listener<GetPetDetailBean> mGetPetDetailListener = new Listener<GetPetDetailBean>() {

		@Override
		public void onStart(Controller controller) {
		}
		
		@Override
		public void onCacheFail(Controller controller) {
			super.onCacheFail(controller);
			mLastGetPetDetailController = controller;
			getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_480), new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialog) {
					if(mLastGetPetDetailController != null){
                        cancelController(mLastGetPetDetailController);
                    }
				}
			});
		}
		
		@Override
		public void onCacheComplete(Controller controller, GetPetDetailBean result) {
			super.onCacheComplete(controller, result);
			mPetDetailBean = result;
			initAll();
		}

		@Override
		public void onNext(Controller controller, GetPetDetailBean result) {
            // Cleared before the dialog is dismissed, so the dismiss listener does not cancel a
            // request that has already completed.
            mLastGetPetDetailController = null;
			getDialogModule().dismissDialog();
			mPetDetailBean = result;
			initAll();
		}

		@Override
		public void onError(Controller controller, ClientException error) {
			ToastUtils.show(getApplicationContext(), error.getDetail());
			getDialogModule().dismissDialog();
			// With nothing loaded from the cache or the intent, there is nothing to edit and the
			// screen closes. Otherwise the cached data stays on screen.
			if(mPetDetailBean == null){
				finish();
			}else{
				initAll();
			}
		}

	};
	
	private void initTitleBar() {
		mTitleBar = findViewById(R.id.titleBar);
		mTitleBar.setLeftViewIsBack();
		mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_448));
		mTitleBar.setRightViewIsGone();
		// The back arrow goes through onBackPressed, so the setWeight result is also set from
		// here.
		mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
			@Override
			public void onSafeClickNotFast(View v) {
				onBackPressed();
			}
		});
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AccountPetInfoChangeEvent event){
		// Takes the updated pet from the account's list by id; if no pet matches, nothing changes.
		for(PetBean pet : getLoginAccount().getPets()){
			if(pet.id == mPetDetailBean.pet.id){
				mPetDetailBean.pet = pet;
				refreshPetInfo(pet);
				return;
			}
		}
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AccountPetFoodChangeEvent event){
		// Events for other pets are ignored.
		if(event.petId == mPetDetailBean.pet.id){
			mPetDetailBean.food = event.food;
			refreshPetFoodInfo(mPetDetailBean.food);
		}
	}
	
	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onEventMainThread(AccountPetWeightChangeEvent event){
		if(event.petId == mPetDetailBean.pet.id){
			// Stores the new weight, which onBackPressed checks for the setWeight result.
			mPetDetailBean.pet.weightRecord = event.weight;
			refreshPetFoodInfo(mPetDetailBean.food);
		}
	}
	
	@Override
	public void onPickerImage(Uri photoUri) {
		if(photoUri != null){
			// On success the uploaded file's URL becomes the new icon through PetController. The
			// photo on screen changes only when a pet info change event arrives.
			UploadController.getInstance().uploadFile(getLoginAccount(), 1, 0, photoUri.getPath(), new Listener<UploadFileResultBean>() {

				@Override
				public void onStart(Controller controller) {
					mLastController = controller;
					getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_1116), new DialogInterface.OnDismissListener() {
						
						@Override
						public void onDismiss(DialogInterface dialog) {
							cancelController(mLastController);
						}
					});
				}

				@Override
				public void onNext(Controller controller, UploadFileResultBean result) {
					// Cleared before the dismiss, so the dismiss listener's cancel no longer
					// refers to the finished upload.
					mLastController = null;
					getDialogModule().dismissDialog();
					PetController.getInstance().updatePetIcon(getLoginAccount(), mPetDetailBean.pet.id, result.url, null);
				}

				@Override
				public void onError(Controller controller, ClientException error) {
					mLastController = null;
					getDialogModule().dismissDialog();
					ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_375));
				}

			});
		}
	}

	@Override
	public void onBackPressed() {
		// Only a launch through launchForSetWeight reports RESULT_OK, and only once a weight
		// record is set.
		if(mSetWeightAction && mPetDetailBean.pet.weightRecord != 0){
			setResult(RESULT_OK);
		}
		super.onBackPressed();
	}

	/**
	 * 是不是英文
	 * */
	private boolean isEnglishLan() {
		Locale locale = AndroidUtils.getLanguage(getContext());
		// Locale.equals compares language and country together, so "en" and "en_US" match but
		// "en_GB" does not and gets the dash date format.
		return Locale.ENGLISH.equals(locale) || Locale.US.equals(locale);
	}
}

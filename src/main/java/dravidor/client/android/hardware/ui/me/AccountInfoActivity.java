/*
 * Shows and edits the logged-in account's profile: avatar, nickname, uid, gender, age and
 * province/city. One shared click listener sends each row to an editor screen, an avatar action
 * sheet or a location picker. Results come back through onPickerImage, which uploads the photo and
 * then updates the avatar, and through onSafeActivityResult, which checks a chosen location and
 * updates the city. The visible fields are redrawn from the account when an AccountInfoChangeEvent
 * arrives on the main thread. For this, the screen registers on the common event bus in
 * onSafePostCreate and unregisters in onSafeRelease. Visitor accounts are closed at once.
 */
package dravidor.client.android.hardware.ui.me;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.actionsheet.ActionSheet;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.CityBean;
import dravidor.client.android.hardware.library.bean.ProvinceBean;
import dravidor.client.android.hardware.library.bean.UploadFileResultBean;
import dravidor.client.android.hardware.library.controller.ProvinceController;
import dravidor.client.android.hardware.library.controller.StatisticsController;
import dravidor.client.android.hardware.library.controller.UploadController;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.AccountInfoChangeEvent;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.statistics.CommonStatistics;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.ui.media.ShowImagesActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class AccountInfoActivity extends PetstarActivity {
    
    private TitleBar mTitleBar;
    private FrescoImageView mIconIv;
    private TextView mNickNameTv;
    private TextView mUidTv;
    private TextView mGenderTv;
    private TextView mCityTv;
    private TextView mAgeTv;
    /**
     * Cached province and city of the account. It stays null until the lookup in refreshCityView
     * finds a province or a valid location comes back from the picker. It is passed to
     * ChoiceLocationActivity when the city row is tapped.
     */
    private ClientLocation mCurrentLocation;
    /**
     * The upload in progress, kept so that dismissing the progress dialog can cancel it. Cleared
     * to null when the upload succeeds or fails.
     */
    private Controller mLastController;
    
    /**
     * Matched in onSafeActivityResult to pick out the answer of the location picker opened from
     * the city row.
     */
    private static final int REQUEST_CODE_CHOICE_CITY = 0x3001;
    
    public static void launch(Activity activity) {
        if(activity != null) {
            activity.startActivity(new Intent(activity, AccountInfoActivity.class));
        }
    }
    
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        // A visitor account leaves the screen at once, before the layout is set or any view is
        // bound.
        if(getLoginAccount().isVistor()) {
            finish();
            return;
        }
        setContentView(R.layout.activity_account_info);
        initTitleBar();
        initView();
    }
    
    private void initView() {
        mIconIv = (FrescoImageView) findViewById(R.id.icon_iv);
        mNickNameTv = (TextView) findViewById(R.id.nickName_tv);
        mUidTv = (TextView) findViewById(R.id.uid_tv);
        mGenderTv = (TextView) findViewById(R.id.gender_tv);
        mCityTv = (TextView) findViewById(R.id.city_tv);
        mAgeTv = (TextView) findViewById(R.id.age_tv);
        
        View iconLayout = findViewById(R.id.icon_layout);
        View nickNameLayout = findViewById(R.id.nickName_layout);
        View genderLayout = findViewById(R.id.gender_layout);
        View cityLayout = findViewById(R.id.city_layout);
        View ageLayout = findViewById(R.id.age_layout);
        
        // The avatar image and its row share mOncliListener, which tells them apart by view id.
        // The row opens the photo action sheet, and the image opens a full view of the current
        // avatar.
        mIconIv.setOnClickListener(mOncliListener);
        iconLayout.setOnClickListener(mOncliListener);
        nickNameLayout.setOnClickListener(mOncliListener);
        genderLayout.setOnClickListener(mOncliListener);
        cityLayout.setOnClickListener(mOncliListener);
        ageLayout.setOnClickListener(mOncliListener);
    }
    
    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView(PetStringUtil.getString(R.string.pet_text_481));
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }
    
    /**
     * One listener for every row, dispatched on the clicked view's id; ids not listed reach
     * default and do nothing.
     */
    private OnNotFastClickListener mOncliListener = new OnNotFastClickListener() {
        
        @Override
        public void onSafeClickNotFast(View v) {
            switch (v.getId()) {
            case R.id.icon_layout:
                ActionSheet.createBuilder(getActivity(), getSupportFragmentManager()).setCancelButtonTitle(PetStringUtil.getString(R.string.pet_text_802)).
                setOtherButtonTitles(PetStringUtil.getString(R.string.pet_text_36), PetStringUtil.getString(R.string.pet_text_108)).
                setCancelableOnTouchOutside(true).
                setListener(new ActionSheet.ActionSheetListener() {

                    @Override
                    public void onDismiss(ActionSheet actionSheet, boolean isCancel) {
                        
                    }

                    @Override
                    public void onOtherButtonClick(ActionSheet actionSheet, int index) {
                        // The index follows the order given to setOtherButtonTitles: 0 is the
                        // first title and starts the camera, 1 is the second and opens the picker.
                        if (index == 0) {
                            getPickerModule().launchSystemCameraToAvatarForResult();
                        }
                        else if (index == 1) {
                            getPickerModule().launchPickerToAvatarForResult();
                        }
                    }
                }).show();
                break;
            case R.id.icon_iv:
                ShowImagesActivity.launch(getActivity(), getLoginAccount().getAvatar());
                break;
            case R.id.nickName_layout:
                EditNickNameActivity.launch(getActivity());
                break;
            case R.id.gender_layout:
                EditGenderActivity.launch(getActivity());
                break;
            case R.id.city_layout:
                // Passes the cached location, which may still be null, with the request code that
                // onSafeActivityResult checks. A statistics event is logged with each open.
                ChoiceLocationActivity.launch(getActivity(), mCurrentLocation, REQUEST_CODE_CHOICE_CITY);
                StatisticsController.getInstance().onStatisticsEvent(CommonStatistics.newCommonStatistics(10006053));
                break;
            case R.id.age_layout:
                EditAgeActivity.launch(getActivity());
                break;
            default:
                break;
            }
        }
    };
    
    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Registered here and unregistered in onSafeRelease, so onEventMainThread receives
        // AccountInfoChangeEvent only between the two.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        
        refreshAccountInfo();
        refreshCityView();
    }
    
    /**
     * Copies the account's current values into the views bound in initView. It reads
     * getLoginAccount() on every call, so calling it again after a change shows the new values.
     */
    private void refreshAccountInfo() {
        Account account = getLoginAccount();
        mIconIv.setImageURI(account.getBigIconUri());
        mNickNameTv.setText(account.getNickName());
        mUidTv.setText(String.valueOf(account.getUid()));
        mGenderTv.setText(account.isBoy() ? PetStringUtil.getString(R.string.pet_text_938) : PetStringUtil.getString(R.string.pet_text_225));
        int age = PetTimeUtils.getUserAge(account.getBirthday());
        // An age of 0 or below leaves the age text empty rather than showing a number. An age such
        // as 25 is formatted into the string resource's pattern.
        if (age > 0) {
            mAgeTv.setText(String.format(PetStringUtil.getString(R.string.pet_text_812), age));
        }
        else {
            mAgeTv.setText("");
        }
    }
    
    private void refreshCityView() {
        // The city is looked up only while nothing is cached. Once mCurrentLocation is set, later
        // calls such as the one from the change event reuse it without a lookup.
        if(mCurrentLocation == null) {
            final Account account = getLoginAccount();
            ProvinceController.getInstance().getCityById(account, account.getCityId(), new Listener<CityBean>() {
                @Override
                public void onNext(Controller controller, CityBean cityBean) {
                    super.onNext(controller, cityBean);
                    
                    // The province is resolved synchronously from the returned city id. The
                    // location is stored and shown only when a province is found; otherwise
                    // mCurrentLocation stays null and the next refresh starts the lookup again.
                    ProvinceBean provinceBean = ProvinceController.getInstance().getProvinceByCityIdSync(cityBean.cityID);
                    ClientLocation clientLocation = new ClientLocation();
                    if(provinceBean != null) {
                        clientLocation.provinceName = provinceBean.provinceName;
                        clientLocation.provinceNameUS = provinceBean.provinceNameUS;
                        clientLocation.provinceNameTW = provinceBean.provinceNameTW;
                        clientLocation.provinceId = provinceBean.provinceID;
                        // The province names are filled in before this line because the position
                        // is found by the province name in the account's language, read back from
                        // clientLocation.
                        clientLocation.provincePosition = ProvinceController.getInstance().getProvincePositionByNameSync(clientLocation.getProviceNameByLanguage(account));
                        clientLocation.cityName = cityBean.name;
                        clientLocation.cityNameUS = cityBean.nameUS;
                        clientLocation.cityNameTW = cityBean.nameTW;
                        clientLocation.cityId = cityBean.cityID;
                        // The city names must be set above first, because this lookup reads the
                        // city name in the account's language from clientLocation.
                        clientLocation.cityPosition = ProvinceController.getInstance().getCityPositionByNameSync(clientLocation.getCityNameByLanguage(account));
                        mCurrentLocation = clientLocation;
                        mCityTv.setText(mCurrentLocation.getProviceNameByLanguage(account) + " " + mCurrentLocation.getCityNameByLanguage(account));
                    }
                }

                @Override
                public void onError(Controller controller, ClientException e) {
                    // On failure nothing is cached, so the city text keeps what it showed and a
                    // later refresh tries again.
                    super.onError(controller, e);
                }
            });
        }
        // Covers a location that was already cached, or one set by the lookup if it answered
        // before this point.
        if(mCurrentLocation != null) {
            mCityTv.setText(mCurrentLocation.getProviceNameByLanguage(getLoginAccount()) + " " + mCurrentLocation.getCityNameByLanguage(getLoginAccount()));
        }
    }
    
    @Override
    public void onPickerImage(Uri photoUri) {
        super.onPickerImage(photoUri);
        // A null Uri means nothing was picked, so nothing is uploaded; otherwise the file at the
        // Uri's path is uploaded.
        if(photoUri != null) {
            
            UploadController.getInstance().uploadFile(getLoginAccount(), 
                    1, 
                    0, 
                    photoUri.getPath(), 
                    new Listener<UploadFileResultBean>() {

                        /**
                         * Notify upload start.
                         */
                        public void onStart(Controller controller) {
                            // Saved so the dismiss listener below can cancel this upload when the
                            // user closes the progress dialog.
                            mLastController = controller;
                            getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_1116), new DialogInterface.OnDismissListener() {
                                
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    // Cancels whatever upload mLastController holds; the result
                                    // callbacks below clear that field before they dismiss the
                                    // dialog.
                                    cancelController(mLastController);
                                }
                            });
                        }

                        /**
                         * Notify result context
                         */
                        public void onNext(Controller controller, UploadFileResultBean result) {
                            mLastController = null;
                            getDialogModule().dismissDialog();
                            // The uploaded file's URL becomes the new avatar. The listener is
                            // null, so the outcome of that update is not handled here.
                            UserController.getInstance().updateAvatar(getLoginAccount(), result.url, null);
                        }

                        @Override
                        public void onError(Controller controller, ClientException e) {
                            mLastController = null;
                            getDialogModule().dismissDialog();
                            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_375));
                        }
                });
        }
    }
    
    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // Only a successful answer to the city request is handled; cancels and other request codes
        // are ignored.
        if(requestCode == REQUEST_CODE_CHOICE_CITY && resultCode == Activity.RESULT_OK) {
            // The picked location comes back in the "clientLocation" extra, the same key
            // ChoiceCityActivity puts its result under.
            ClientLocation location = (ClientLocation) data.getSerializableExtra("clientLocation");
            // A location outside the current country's range is dropped: mCurrentLocation keeps
            // its old value and no update is sent.
            if(isValidLocation(location)) {
                mCurrentLocation = location;
                // Only the city id is sent. A failure is shown as a toast with the exception
                // detail; success has no handler here.
                UserController.getInstance().updateCity(getLoginAccount(), mCurrentLocation.cityId, new Listener<Boolean>() {
                    @Override
                    public void onError(Controller controller, ClientException e) {
                        super.onError(controller, e);
                        ToastUtils.show(getContext(), e.getDetail());
                    }
                });
            }
        }
    }
    
    /**
     * Checks the province id against a range that depends on the country flags. For
     * isUSWithCountry the range is 43 to 93 inclusive, for isAUWithCountry it is 35 to 42, and
     * otherwise it is 1 to 34. For example, id 40 passes under isAUWithCountry but fails under
     * isUSWithCountry and the default range.
     */
    private boolean isValidLocation(ClientLocation location) {
        if (LanguageUtil.isUSWithCountry()) {
            return location.provinceId >= 43 && location.provinceId <= 93;
        }
        else if (LanguageUtil.isAUWithCountry()) {
            return location.provinceId >= 35 && location.provinceId <= 42;
        }
        else {
            return location.provinceId >= 1 && location.provinceId <= 34;
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountInfoChangeEvent event) {
        refreshAccountInfo();
        refreshCityView();
    }
    
    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }
}

/*
 * Shows a map screen for one chosen pet with a fence circle drawn around the user's own position.
 * Lifecycle hooks read the pet list from the arguments, set up the map, start a walk session for
 * eligible pets and ask for the client location. Location results and bus events then move the
 * user marker, the pet marker and the circle. A settings popup changes whether the fence is on and
 * its radius. The radius is drawn at once, sent to the server, and kept in mRadius only when the
 * server accepts it.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.animation.AnimatorSet;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.dialog.DraviDorDialogBuilder;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarApplication;
import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.HardwareWalkTimeIntervalBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.PictureController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.hardware.DeviceClientLocationUpdateEvent;
import dravidor.client.android.hardware.library.event.hardware.DeviceOnlineStatusEvent;
import dravidor.client.android.hardware.library.event.hardware.SocketLocationUpdateEvent;
import dravidor.client.android.hardware.library.http.bean.PetLocationBean;
import dravidor.client.android.hardware.library.http.bean.PetLocationListBean;
import dravidor.client.android.hardware.library.location.ClientLatLng;
import dravidor.client.android.hardware.library.location.ClientLocationStore;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.GuideTipPreferencesStore;
import dravidor.client.android.hardware.library.store.local.sharepre.HardwarePreferencesStore;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.module.LocationModule;
import dravidor.client.android.hardware.ui.beibei.manager.HardwareManager;
import dravidor.client.android.hardware.ui.guide.GuideTipUtil;
import dravidor.client.android.hardware.uilibrary.publicview.FenceSettingPopWindow;

/**
 * Owns the map overlays and all fence state for the selected pet. Every map change is made from
 * lifecycle callbacks, main-thread bus events or listener callbacks.
 */
public class ElectricFenceAMapFragment extends PetstarFragment {
    private AMap mAMap;
    private MapView mMapView;
    /**
     * Copy of the "pets" argument. Online-status events change its beans in place, so later calls
     * to getWalkPets see the new status.
     */
    private final List<PetBean> mAllPetList = new ArrayList<>();
    /**
     * Selected pet, first taken from the "choose_pet" argument. Most fence reads and writes are
     * keyed by its id, so the popup and fence calls expect it to be non-null.
     */
    private PetBean mChoosePet;
    /**
     * Last known position of the phone. The user marker and the fence circle are centred here, not
     * on the pet.
     */
    private ClientLatLng mClientLatLng;
    private Marker mPetMarker;
    /**
     * Position used for the pet marker. It comes from the cached preference, the server response
     * or a socket update, whichever arrived last.
     */
    private PetLocationBean mChoicePetLocation;
    /**
     * True once startWalk has completed for the current set of pets. beginWalk then only refreshes
     * the pet location instead of starting a new walk.
     */
    private boolean mIsInitBeginWalk = false;
    private LayoutInflater mInflater;
    private View mRootView;
    /**
     * Created lazily on the first fence draw and reused afterwards. When the fence is disabled its
     * radius is set to 0 rather than removing it.
     */
    private Circle mFenceCircle;
    /**
     * Fence radius passed to the map circle, which AMap measures in metres. It also picks the zoom
     * level, and it is the value restored when a new radius is rejected.
     */
    private int mRadius;
    private View mBackgoundView;
    private View mTipView;
    private View mSettingIcon;
    private TextView mSettingTv;
    private View mSettingLayout;
    private FenceSettingPopWindow mFenceSettingPopWindow;
    private Marker mUserIconMarker;
    private MaterialDialog mOverdueTipDialog;
    private AnimatorSet mAnimatorSet;

    /**
     * Pending setFence request, cancelled before a new one is sent so that only the latest radius
     * request stays active.
     */
    private Controller mFenceController;
    /**
     * Pending last-location request for the selected pet, cancelled whenever a new fetch starts.
     */
    private Controller mLasrPetLocationController;

    public static ElectricFenceAMapFragment newInstance() {
        return new ElectricFenceAMapFragment();
    }

    @Nullable
    @Override
    public View onSafeCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        mInflater = inflater;
        mRootView = inflater.inflate(R.layout.fragment_electric_fence_amap, null, false);
        return mRootView;
    }

    @Override
    public void onSafeViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onSafeViewCreated(view, savedInstanceState);
        // The bundle is read first so that mChoosePet exists before onSafePostCreate calls
        // choosePet. initMapView must run before initView, because later marker code uses mAMap.
        initBundle();
        initMapView(savedInstanceState);
        initView();
    }

    @Override
    protected void onSafePostResume() {
        super.onSafePostResume();
        // Runs on every post-resume, so a new dialog is built each time the status check still
        // matches.
        showOverdueTip();
    }

    /**
     * Shows a non-cancelable dialog when the selected pet's device status is 4, the same test
     * isDeviceOverdue uses. The positive button opens the hardware settings screen and closes the
     * host activity. The negative button only closes the dialog.
     */
    public void showOverdueTip() {
        if (mChoosePet != null && mChoosePet.deviceInfo != null) {
            if (mChoosePet.deviceInfo.onlineStatus == 4) {
                mOverdueTipDialog = new DraviDorDialogBuilder(getActivity())
                        .content(PetStringUtil.getString(R.string.beibei_overdue_tip))
                        .positiveText(PetStringUtil.getString(R.string.recharge))
                        .negativeText(PetStringUtil.getString(R.string.pet_text_802))
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                PetHardwareSettingActivity.launch(getActivity(), mChoosePet);
                                // getActivity can be null if the fragment was detached while the
                                // dialog was open.
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }
                        })
                        .onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        })
                        .show();
            }
        }
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // The location module must be registered before getLocationModule is called below.
        registerModule(LocationModule.class);
        // Starts the walk and location fetch for the pet passed in the arguments. Nothing is drawn
        // for a pet until this runs.
        if (mChoosePet != null) {
            choosePet(mChoosePet);
        }
        ClientLatLng clientLatLng = ClientLocationStore.getInstance().getLastClientLatLng();
        // The blocking progress dialog appears only when no cached client position exists and the
        // device status is not 4. It is dismissed in both onGetClientLocation and
        // onGetClientLocationError.
        if (clientLatLng == null && !isDeviceOverdue()) {
            getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_639), false);
        }
        getLocationModule().getClientLocation(true, false, true, true);
        // Both buses deliver the three onEventMainThread handlers below. They are unregistered in
        // onSafeRelease.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        EventBusUtil.getInstance().getMessageEventBus().register(this);
    }

    @Override
    public void onCheckGpsDisEnable() {
        // Posted with a 500 ms delay. By then the fragment may have detached, which is why
        // getActivity is checked inside.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getActivity() != null) {
                    if (!isDeviceOverdue()) {
                        new DraviDorDialogBuilder(getActivity())
                                .content(PetStringUtil.getString(R.string.pet_text_1170))
                                .positiveText(PetStringUtil.getString(R.string.pet_text_397))
                                .negativeText(PetStringUtil.getString(R.string.pet_text_802))
                                .cancelable(true)
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        Intent GPSIntent = IntentUtils.openGPS();
                                        // If no activity can handle the GPS settings intent, a
                                        // long toast is shown instead, so startActivity is never
                                        // called with an unresolvable intent.
                                        if (IntentUtils.isIntentAvailable(getContext(), GPSIntent)) {
                                            startActivity(GPSIntent);
                                        } else {
                                            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1254), Toast.LENGTH_LONG);
                                        }
                                    }
                                })
                                .show();
                    }
                }
            }
        }, 500);
    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isCache) {
        super.onGetClientLocation(clientLatLng, isCache);
        // The progress dialog is dismissed even for a null location. Only a non-null result moves
        // the user marker and the fence.
        getDialogModule().dismissDialog();
        if (clientLatLng != null) {
            mClientLatLng = clientLatLng;
            addUserLocationMarker();
        }
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        super.onGetClientLocationError(e);
        getDialogModule().dismissDialog();
        LogUtils.e("wlocation", "onGetClientLocationError");
        if (e != null) {
            // Only an IllegalAccessException wrapped inside the ClientException produces a toast.
            // Other location errors are just logged.
            if (e.getException() instanceof IllegalAccessException) {
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_324));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // AMap's MapView requires its host to forward lifecycle calls. onCreate is forwarded in
        // initMapView and onResume, onPause and onDestroy below.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onSafePause() {
        super.onSafePause();
        mMapView.onPause();
    }

    @Override
    public void onSafeResume() {
        super.onSafeResume();
        PetstarApplication petstarApplication = ((PetstarApplication) PetstarApplication.app);
        // Stops the application-wide fence beep whenever this screen becomes visible again.
        petstarApplication.stopGPSFenceBeepManager();
        mMapView.onResume();
    }

    @Override
    public void onSafeDestroy() {
        super.onSafeDestroy();
        mMapView.onDestroy();
    }

    private void initBundle() {
        // Clearing first keeps the list from growing if the view is created again with the same
        // arguments.
        mAllPetList.clear();
        Bundle bundle = getArguments();
        if (bundle != null) {
            // A missing "pets" key leaves the list empty. getWalkPets then returns nothing, and
            // beginWalk stops any running walk.
            List<PetBean> tempAllPetList = (List<PetBean>) bundle.getSerializable("pets");
            if (tempAllPetList != null) {
                mAllPetList.addAll(tempAllPetList);
            }
            PetBean careCenterBean = (PetBean) bundle.getSerializable("choose_pet");
            mChoosePet = careCenterBean;
        }
    }

    private boolean isDeviceOverdue() {
        // Null-safe form of the status-4 test used to suppress the progress and GPS dialogs.
        return mChoosePet != null && mChoosePet.deviceInfo != null && mChoosePet.deviceInfo.onlineStatus == 4;
    }

    private void initView() {
        mSettingIcon = mRootView.findViewById(R.id.setting_icon);
        mSettingTv = (TextView) mRootView.findViewById(R.id.setting_tv);
        mSettingLayout = mRootView.findViewById(R.id.setting_layout);
        // The settings row is the only entry to the fence popup.
        mSettingLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                showFenceSettingPop();
            }
        });
        mTipView = mRootView.findViewById(R.id.img_tip_electric_fence);
        mBackgoundView = mRootView.findViewById(R.id.background_layout);
        initTipView();
    }

    /**
     * Makes petBean the selected pet. It saves it as the last walked pet, drops the old pet
     * marker, loads its stored radius and then starts or refreshes the walk. petBean must be
     * non-null, since its id is read at once.
     */
    public void choosePet(PetBean petBean) {
        mChoosePet = petBean;
        HardwarePreferencesStore.saveLastChoiceWalkPet(getLoginAccount(), petBean.id);
        // The marker icon is the previous pet's avatar. Destroying it makes addPetsLocationMarker
        // create a fresh marker with the new pet's icon.
        if (mPetMarker != null) {
            mPetMarker.destroy();
            mPetMarker = null;
        }
        int temp = HardwarePreferencesStore.getFenceByPetId(getLoginAccount(), mChoosePet.id);
        // A stored radius of 0 or below, such as an unset value, falls back to 100. A stored 50 is
        // kept as 50.
        if (temp <= 0) {
            temp = 100;
        }
        mRadius = temp;
        beginWalk();
    }

    /**
     * 获取最后的位置点
     */
    private void getLastPetLocation() {
        // A null selection makes this a no-op. Otherwise the cached location is drawn first, and
        // the server answer replaces it when it arrives.
        if (mChoosePet != null) {
            cancelController(mLasrPetLocationController);
            List<Long> petIds = new ArrayList<>();
            petIds.add(mChoosePet.id);
            // Asks the server for the location of only the selected pet's id. The 2 is passed
            // through as given.
            mLasrPetLocationController = HardwareController.getInstance().getDeviceLocation(getLoginAccount(), 2, petIds, new Listener<PetLocationListBean>() {
                @Override
                public void onStart(Controller controller) {
                    super.onStart(controller);
                    // Draws the cached last position as soon as the request starts, so a marker
                    // shows before the network answers.
                    mChoicePetLocation = HardwarePreferencesStore.getLastWalkPetLocation(getLoginAccount(), mChoosePet.id);
                    addPetsLocationMarker();
                }

                @Override
                public void onNext(Controller controller, PetLocationListBean result) {
                    super.onNext(controller, result);
                    if (result != null && result.petLocations != null) {
                        if (!result.petLocations.isEmpty()) {
                            for (PetLocationBean petLocationBean : result.petLocations) {
                                // Only entries for the selected pet are used. Each match triggers
                                // its own icon download and marker move.
                                if (petLocationBean.petId == mChoosePet.id) {
                                    mChoicePetLocation = petLocationBean;
                                    addPetsLocationMarker();
                                }
                            }
                        }
                    }
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    // The error detail from the server is shown as it is. The marker keeps
                    // whatever position onStart drew.
                    ToastUtils.show(BaseApplication.app, error.getDetail());
                }
            });
        }
    }

    private void initTipView() {
        // Posted with a 100 ms delay so the guide animation runs after layout. The tip appears
        // only under the Chinese-locale check and only until it has been dismissed once for this
        // account.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (LanguageUtil.isCNWithCountry()) {
                    if (!GuideTipPreferencesStore.hasShowedTipElectricFence(AccountManager.getInstance().getLoginAccount())) {
                        mBackgoundView.setVisibility(View.VISIBLE);
                        mTipView.setVisibility(View.VISIBLE);
                        mAnimatorSet = GuideTipUtil.showAnimator(mTipView);
                    }
                }
            }
        }, 100);
        // Tapping either the dark background or the tip hides both and stores the flag, so the tip
        // never appears again for this account.
        mBackgoundView.setOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                mTipView.setVisibility(View.GONE);
                mBackgoundView.setVisibility(View.GONE);
                GuideTipPreferencesStore.saveHasShowedTipElectricFence(AccountManager.getInstance().getLoginAccount(), true);
            }
        });
        mTipView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                mTipView.setVisibility(View.GONE);
                mBackgoundView.setVisibility(View.GONE);
                GuideTipPreferencesStore.saveHasShowedTipElectricFence(AccountManager.getInstance().getLoginAccount(), true);
            }
        });
    }

    private void initMapView(Bundle savedInstanceState) {
        mMapView = (MapView) mRootView.findViewById(R.id.mapView);
        // MapView.onCreate has to run before getMap returns a usable map. A null map leaves the
        // settings below unapplied.
        mMapView.onCreate(savedInstanceState);
        mAMap = mMapView.getMap();
        if (mAMap != null) {
            // The built-in location layer and its controls are turned off, because this class
            // draws its own user marker and controls the camera itself.
            mAMap.setMyLocationEnabled(false);
            mAMap.getUiSettings().setMyLocationButtonEnabled(false);
            mAMap.getUiSettings().setZoomControlsEnabled(false);
            mAMap.getUiSettings().setCompassEnabled(false);
            mAMap.setMyLocationType(com.amap.api.maps.model.MyLocationStyle.LOCATION_TYPE_SHOW);
            mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
            mAMap.setMapTextZIndex(2);
        }
    }

    private void setFence(int radius) {
        setFence(radius, null);
    }

    /**
     * Cancels any pending radius request and sends the new one. The listener, which may be null,
     * gets the server's accept or reject flag.
     */
    private void setFence(int radius, Listener<Boolean> listener) {
        cancelController(mFenceController);
        mFenceController = HardwareController.getInstance().setFence(getLoginAccount(), mChoosePet.id, radius, listener);
    }

    /**
     * With a walk already started, only the pet position is refreshed. Otherwise a walk starts for
     * the eligible pets, or stops when none are eligible. Success and failure both end in
     * getLastPetLocation, and failure also clears the flag so the next call tries again.
     */
    private void beginWalk() {
        if (mIsInitBeginWalk) {
            getLastPetLocation();
        } else {
            List<Long> petIds = getWalkPets();
            if (!petIds.isEmpty()) {
                HardwareManager.getInstance().startWalk(getActivity().getApplication(), getWalkPets(), new Listener<HardwareWalkTimeIntervalBean>() {
                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        mIsInitBeginWalk = false;
                        getLastPetLocation();
                        ToastUtils.show(BaseApplication.app, PetStringUtil.getString(R.string.pet_text_2024));
                    }

                    @Override
                    public void onComplete(Controller controller) {
                        super.onComplete(controller);
                        mIsInitBeginWalk = true;
                        getLastPetLocation();
                    }
                });
            } else {
                // No pet has its fence enabled with device status 1, so any running walk is
                // stopped and no location is fetched.
                HardwareManager.getInstance().stopWalk();
            }
        }
    }

    /**
     * Collects the ids of pets whose fence is enabled and whose device status is 1. For example,
     * three pets where only one has the fence on and status 1 give a single id.
     */
    private List<Long> getWalkPets() {
        List<Long> pets = new ArrayList<>();
                if (!mAllPetList.isEmpty()) {
                    for (PetBean petBean : mAllPetList) {
                        if (HardwarePreferencesStore.getFenceEnableByPetId(getLoginAccount(), petBean.id) && petBean.deviceInfo.onlineStatus == 1) {
                            pets.add(petBean.id);
                        }
                    }
                }
        return pets;
    }

    /**
     * Maps the four preset radii to fixed zoom levels and uses 16 for any other value. For
     * example, 50 gives 18, 100 gives 17, and 150 or 200 fall to the default of 16.
     */
    private int getCameraZoom(int radius) {
        int cameraZoom = 16;
        switch (radius) {
            case 10:
                cameraZoom = 32;
                break;
            case 50:
                cameraZoom = 18;
                break;
            case 100:
                cameraZoom = 17;
                break;
            default:
                cameraZoom = 16;
                break;
        }
        return cameraZoom;
    }

    private void addUserLocationMarker() {
        // The marker is built once with a centred anchor, then only moved on later updates.
        if (mUserIconMarker == null) {
            MarkerOptions mLocationMarkerOptions = new MarkerOptions();
            mLocationMarkerOptions.position(new LatLng(mClientLatLng.latitude, mClientLatLng.longitude));
            mLocationMarkerOptions.anchor(0.5f, 0.5f);
            mLocationMarkerOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.walk_pet_location_icon));
            mUserIconMarker = mAMap.addMarker(mLocationMarkerOptions);
        } else {
            mUserIconMarker.setPosition(new LatLng(mClientLatLng.latitude, mClientLatLng.longitude));
        }
        // Pans to the user over 200 ms and then zooms in a second step. Zooming on both finish and
        // cancel makes the radius-based zoom apply even when another camera move interrupts the
        // pan.
        mAMap.animateCamera((CameraUpdateFactory.changeLatLng(new LatLng(mClientLatLng.latitude, mClientLatLng.longitude))), 200, new AMap.CancelableCallback() {
            @Override
            public void onFinish() {
                animateCamera();
            }

            @Override
            public void onCancel() {
                animateCamera();
            }
        });
        // The fence follows the user, so each new client position re-centres the circle with the
        // current radius.
        updateFenceCircle(mRadius);
    }

    private void animateCamera() {
        // Zooms to the level chosen for mRadius. The zoom is skipped while the map has no camera
        // position yet.
        if (mAMap.getCameraPosition() != null) {
            mAMap.animateCamera((CameraUpdateFactory.zoomTo(getCameraZoom(mRadius))));
        }
    }

    /**
     * Downloads the selected pet's avatar as a circular bitmap and uses it as the marker icon. The
     * position is read from mChoicePetLocation when the bitmap arrives, so a later update that
     * lands first is the one drawn.
     */
    private void addPetsLocationMarker() {
        if (mChoicePetLocation != null) {
            PictureController.getInstance().downloadPicToCircularBitmap(getLoginAccount(), ImageDisplayer.getS60PicUrl(getPetIcon(mChoosePet.id)),
                    new Listener<Bitmap>() {
                        @Override
                        public void onNext(Controller controller, Bitmap result) {
                            super.onNext(controller, result);
                            // A failed or empty download leaves the existing marker untouched, or
                            // draws no marker at all.
                            if (result != null) {
                                if (mPetMarker == null) {
                                    MarkerOptions petMarkerOptions = new MarkerOptions();
                                    petMarkerOptions.position(new LatLng(mChoicePetLocation.getLat(), mChoicePetLocation.getLng()));
                                    petMarkerOptions.anchor(0.5f, 0.5f);
                                    petMarkerOptions.icon(com.amap.api.maps.model.BitmapDescriptorFactory.fromBitmap(result));
                                    mPetMarker = mAMap.addMarker(petMarkerOptions);
                                } else {
                                    mPetMarker.setPosition(new LatLng(mChoicePetLocation.getLat(), mChoicePetLocation.getLng()));
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Lets the host mark the walk as already started, so the next beginWalk only refreshes the
     * location.
     */
    public void setIsInitBeginWalk(boolean isInitBeginWalk) {
        this.mIsInitBeginWalk = isInitBeginWalk;
    }

    /**
     * Linear search over the argument list. It returns an empty string when the pet is not in the
     * list.
     */
    private String getPetIcon(long petId) {
        String petIcon = "";
        for (PetBean petBean : mAllPetList) {
            if (petId == petBean.id) {
                petIcon = petBean.icon;
                break;
            }
        }
        return petIcon;
    }

    /**
     * Highlighting disables the host activity's title bar while the popup is open, and the reverse
     * branch enables it again. This cast assumes the host is HardwareWalkActivity.
     */
    private void setFenceSettingLight(boolean isLight) {
        if (isLight) {
            ((HardwareWalkActivity) getActivity()).disableTitleBar();
            mSettingIcon.setBackgroundResource(R.drawable.walk_setting_press);
            mSettingTv.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c5788ff));
        } else {
            mSettingIcon.setBackgroundResource(R.drawable.selector_walk_setting);
            mSettingTv.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c999999));
            ((HardwareWalkActivity) getActivity()).enableTitleBar();
        }
    }


    /**
     * Opens the fence popup for the selected pet, reusing one popup instance. The callbacks turn
     * the fence on or off, change the radius through the server, or switch the host to another
     * walk mode after a confirmation.
     */
    private void showFenceSettingPop() {
        dismissFenceSettingPop();
        setFenceSettingLight(true);
        if (mFenceSettingPopWindow == null) {
            mFenceSettingPopWindow = new FenceSettingPopWindow(getActivity());
        }
        // Reloads the stored radius each time the popup opens. Only -1 is mapped to 100 here,
        // while choosePet maps every value of 0 or below.
        mRadius = HardwarePreferencesStore.getFenceByPetId(getLoginAccount(), mChoosePet.id);
        if (mRadius == -1) {
            mRadius = 100;
        }
        mFenceSettingPopWindow.setmCallback(new FenceSettingPopWindow.FenceSettingCallback() {
            @Override
            public void onFenceCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The enable flag is stored locally first, because updateFenceCircle and
                // getWalkPets both read it from preferences.
                HardwarePreferencesStore.saveFenceEnableByPetId(getLoginAccount(), mChoosePet.id, isChecked);
                updateFenceCircle(mRadius);
                if (isChecked) {
                    animateCamera();
                }
                // Changing the enable flag changes which pets qualify, so the walk is restarted
                // with a fresh eligible list.
                mIsInitBeginWalk = false;
                beginWalk();
            }

            @Override
            public void onFenceRadiusSelected(int index, final int value) {
                LogUtils.e("wrh", "onFenceRadiusSelect: " + value);
                // The circle is previewed at the picked radius before the server answers. mRadius
                // still holds the last accepted value for rollback.
                if (HardwarePreferencesStore.getFenceEnableByPetId(getLoginAccount(), mChoosePet.id)) {
                    updateFenceCircle(value);
                    animateCamera();
                }
                setFence(value, new Listener<Boolean>() {
                    @Override
                    public void onNext(Controller controller, Boolean result) {
                        super.onNext(controller, result);
                        // On acceptance mRadius becomes the new value. On rejection or error the
                        // circle is redrawn at the old mRadius and a toast is shown. For example,
                        // picking 50 while at 100 and getting false redraws the circle at 100.
                        if (result) {
                            mRadius = value;
                            if (HardwarePreferencesStore.getFenceEnableByPetId(getLoginAccount(), mChoosePet.id)) {
                                updateFenceCircle(value);
                                animateCamera();
                            }
                            addSetRadiusStatistics(value);
                        } else {
                            updateFenceCircle(mRadius);
                            ToastUtils.show(BaseApplication.app, PetStringUtil.getString(R.string.beibei_text_1016));
                        }
                    }

                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        updateFenceCircle(mRadius);
                        ToastUtils.show(BaseApplication.app, PetStringUtil.getString(R.string.beibei_text_1016));
                    }
                });
            }

            @Override
            public void switchToBlueWalk(View view) {
                getDialogModule().showTwoBtnDialog(PetStringUtil.getString(R.string.beibei_text_1003),
                        PetStringUtil.getString(R.string.sure), PetStringUtil.getString(R.string.cancel), new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                if (getActivity() != null) {
                                    // Closes the popup and stops the walk before switching the
                                    // host to mode 34 and swapping its fragment.
                                    dismissFenceSettingPop();
                                    HardwareManager.getInstance().stopWalk();
                                    ((HardwareWalkActivity) getActivity()).setCurrentMode(34);
                                    ((HardwareWalkActivity) getActivity()).switchFragment();
                                    HardwareStatistics.addStatisticEvent(10003012);
                                }
                            }
                        }, null);
            }

            @Override
            public void onPopDismiss() {
                setFenceSettingLight(false);
            }
        });
        // The popup opens with the stored enable flag and the radius resolved above.
        mFenceSettingPopWindow.show(getRootView(), HardwarePreferencesStore.getFenceEnableByPetId(getLoginAccount(), mChoosePet.id), mRadius);
    }


    private void dismissFenceSettingPop() {
        if (mFenceSettingPopWindow != null) {
            mFenceSettingPopWindow.dismiss();
        }
    }

    /**
     * No circle is drawn until both a selected pet and a client position exist. When the fence is
     * disabled an existing circle shrinks to radius 0 instead of being removed, so enabling it
     * later reuses the same object.
     */
    private void updateFenceCircle(int radius) {
        if (mChoosePet != null && mClientLatLng != null) {
            if (!HardwarePreferencesStore.getFenceEnableByPetId(getLoginAccount(), mChoosePet.id)) {
                if (mFenceCircle != null) {
                    mFenceCircle.setRadius(0);
                }
            } else {
                if (mFenceCircle == null) {
                    mFenceCircle = mAMap.addCircle(new CircleOptions()
                            .center(new LatLng(mClientLatLng.latitude, mClientLatLng.longitude))
                            .radius(radius)
                            .strokeColor(Color.argb(179, 178, 201, 255))
                            .fillColor(Color.argb(13, 87, 136, 255))
                            .strokeWidth(3));
                    // The radius was already set in the options, so this repeats it. The centre
                    // comes from mClientLatLng on both branches.
                    mFenceCircle.setRadius(radius);
                } else {
                    mFenceCircle.setRadius(radius);
                    mFenceCircle.setCenter(new LatLng(mClientLatLng.latitude, mClientLatLng.longitude));
                }
            }
        }
    }

    @Override
    public void onSafeDestroyView() {
        // The popup is closed before the view goes away, so it is not left attached to a destroyed
        // window.
        dismissFenceSettingPop();
        super.onSafeDestroyView();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Pairs with the registration in onSafePostCreate. It also cancels the guide animation and
        // drops the overdue dialog.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
        if (mAnimatorSet != null) {
            mAnimatorSet.cancel();
        }
        if (mOverdueTipDialog != null) {
            mOverdueTipDialog.dismiss();
            mOverdueTipDialog = null;
        }
    }

    /**
     * Returns true when the back press only closed an open popup. Returns false when the caller
     * should handle back itself.
     */
    public boolean onBackPressed() {
        if (mFenceSettingPopWindow != null && mFenceSettingPopWindow.isShow()) {
            dismissFenceSettingPop();
            return true;
        }
        return false;
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final DeviceClientLocationUpdateEvent event) {
        LogUtils.e("wrh", "call onEventMainThread(DeviceClientLocationUpdateEvent event)");
        // The same path as onGetClientLocation: moves the user marker, re-centres the camera and
        // redraws the fence.
        if (event.clientLatLng != null) {
            mClientLatLng = event.clientLatLng;
            addUserLocationMarker();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final SocketLocationUpdateEvent event) {
        // Updates for any other pet are ignored. The marker moves only while the selected pet's
        // fence is enabled and its device status is 1.
        if (mChoosePet != null && event != null && event.petLocationBean != null && mChoosePet.id == event.petLocationBean.petId) {
            LogUtils.e("wrh", "call onEventMainThread(SocketLocationUpdateEvent event)");
            if (HardwarePreferencesStore.getFenceEnableByPetId(getLoginAccount(), mChoosePet.id) && mChoosePet.deviceInfo.onlineStatus == 1) {
                mChoicePetLocation = event.petLocationBean;
                addPetsLocationMarker();
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final DeviceOnlineStatusEvent event) {
        // Writes the new status into the matching pet bean, so the next getWalkPets uses it. Only
        // while the host is in mode 17 is the walk restarted. It returns after the first matching
        // pet that has device info.
        if (!mAllPetList.isEmpty() && event != null) {
            for (PetBean petBean : mAllPetList) {
                if (event.receiveHardwareOnlineStatusResponseBody.petId == petBean.id) {
                    if (petBean.deviceInfo != null) {
                        petBean.deviceInfo.onlineStatus = event.receiveHardwareOnlineStatusResponseBody.onlineStatus;
                        if (getActivity() != null) {
                            if (((HardwareWalkActivity) getActivity()).getCurrentMode() == 17) {
                                mIsInitBeginWalk = false;
                                beginWalk();
                            }
                        }
                        return;
                    }
                }
            }
        }
    }

    private void addSetRadiusStatistics(int radius) {
        // Maps a preset radius to a statistics type. For example, 150 gives 4, and any value
        // outside the five presets is sent as 0.
        byte type = 0;
        if (radius == 10) {
            type = 1;
        } else if (radius == 50) {
            type = 2;
        } else if (radius == 100) {
            type = 3;
        } else if (radius == 150) {
            type = 4;
        } else if (radius == 200) {
            type = 5;
        }
        HardwareStatistics.addStatisticEvent(10003009, "type", type);
    }

}

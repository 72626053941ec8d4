/*
 * Shows one pet's tracked position on an AMap map, and optionally the user's own position, for a
 * list of pets passed in through the fragment arguments. Choosing a pet saves the choice, asks
 * HardwareManager to start tracking, then requests the latest location from HardwareController.
 * The result is drawn as a dot marker, an avatar pin and repeating ripple circles, and is
 * reverse-geocoded into the city and address texts. Socket events posted on the EventBus replace
 * the shown location in place. Most UI state lives in fields shared by the click handlers,
 * controller callbacks and delayed runnables, and onSafeRelease cancels requests, tracking and bus
 * registration.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.geocoder.GeocodeSearch;
import com.amap.api.services.geocoder.RegeocodeAddress;
import com.amap.api.services.geocoder.RegeocodeQuery;
import com.facebook.drawee.generic.RoundingParams;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.dialog.DraviDorDialogBuilder;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.executor.AsyncExecutor;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.HardwareWalkTimeIntervalBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.PictureController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.hardware.SocketLocationUpdateEvent;
import dravidor.client.android.hardware.library.http.bean.PetLocationBean;
import dravidor.client.android.hardware.library.http.bean.PetLocationListBean;
import dravidor.client.android.hardware.library.location.ClientLatLng;
import dravidor.client.android.hardware.library.location.ClientLocation;
import dravidor.client.android.hardware.library.location.ClientLocationStore;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.HardwarePreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.module.LocationModule;
import dravidor.client.android.hardware.ui.beibei.manager.HardwareManager;
import dravidor.client.android.hardware.ui.beibei.manager.LocationAddCircleRunnable;
import dravidor.client.android.hardware.ui.location.utils.NavigationUtils;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class HardwareLocationAMapFragment extends PetstarFragment {
    /**
     * AMap view hosting the map; it must receive the lifecycle calls forwarded in initMapView,
     * onSafeResume, onSafePause, onSaveInstanceState and onSafeDestroy.
     */
    private MapView mMapView;

    private FrescoImageView mPublicPetIcon;
    private TitleBar mTitleBar;
    private LayoutInflater mLayoutInflater;
    private View mChoosePetLayout;
    private GridView mRecyclerView;
    private PetsRecyclerAdapter mPetsRecyclerAdapter;
    /**
     * Pets passed in under the "pets" argument; initBundle replaces a missing or empty list with
     * an empty one so later size checks and the adapter never see null.
     */
    private List<PetBean> mAllPetList = new ArrayList<PetBean>();
    /**
     * Pet whose location is shown; choosePet only replaces it with a pet whose id differs.
     */
    private PetBean mChoosePet;
    private AMap mAMap;

    private View mLocationPowerLayout;
    private View mLocationMeLayout;
    private View mLocationPetLayout;
    private View mGpsLayout;
    private View mBottomLayout;
    private View mAddressLayout;
    private ImageView mLocationArrowIcon;

    /**
     * Avatar pin anchored at its bottom centre, drawn with the cached pet descriptor.
     */
    private Marker mPetMarker;
    private Marker mUserMarker;
    /**
     * Small centred dot drawn at the same point as the avatar pin; it is replaced on every
     * location update.
     */
    private Marker mPetPointMarker;
    private Marker mUserPointMarker;
    /**
     * Latest location of the chosen pet, from the HTTP request, a socket event or the local cache;
     * most view updates read it, and a null value means nothing is known yet.
     */
    private PetLocationBean mChoosePetLocation;
    /**
     * Request for the backend address used for navigation; it is cancelled before each new one and
     * on release.
     */
    private Controller mGetPetLocationController;
    /**
     * Request for the chosen pet's location; only one is kept, so a new request cancels the
     * previous one.
     */
    private Controller mGetPetsLocationController;

    private BitmapDrawable mBitmapDrawableUser;
    private BitmapDrawable mBitmapDrawablePet;

    private View mBackgroundView;

    private TextView mCityView;
    private TextView mAddressView;

    /**
     * Starting radius of each ripple circle; each step of the ripple adds 10 to it.
     */
    private static final int CIRCLE_RADIUS = 20;
    /**
     * Number of ripple steps, also used as the starting alpha of the circle fill, so each step
     * fades the circle by one alpha unit.
     */
    private static final int ADD_CIRCLE_COUNT = 26;

    private ImageView mLocationPowerIcon;
    private ImageView mLocationMeIcon;
    private ImageView mLocationPetIcon;
    private TextView mLocationPetNameView;
    private TextView mLocationMeTextView;

    private TextView mPetNameView;
    private TextView mTypeView;

    /**
     * Map icon built from the chosen pet's avatar; it is cached here so later updates skip the
     * download, and choosePet recycles it when the pet changes.
     */
    private BitmapDescriptor mLastChooseBitmapDescriptorPet;

    /**
     * True while the pet picker panel is shown; showPets and hidePets keep it in step with the
     * panel.
     */
    private boolean isPetsShow;
    /**
     * True while a 300 ms camera pan runs; the next marker update is then posted 300 ms later so
     * it does not cut the pan short.
     */
    private boolean isMoveAnimation;
    private View mFragmentView;
    private BitmapDescriptor mBitmapDescriptorUser;
    /**
     * Runnable driving the newest ripple circle; removeCircle works only on this one.
     */
    private LocationAddCircleRunnable mAddCircleRunnable;
    private MaterialDialog mOverdueTipDialog;

    /**
     * Number of reverse-geocode retries left; it is a field, so retries used by one lookup are not
     * available to later lookups.
     */
    private int mRequestAddressRetryMaxCount = 3;
    private static final int MAX_RETRY_COUNT_REQUEST_ADDRESS = 3;
    private Handler mHandler = new Handler();

    /**
     * Set once the user has been told that live data arrived; choosePet clears it so each newly
     * chosen pet can show the message once.
     */
    private boolean mIsShowRealTimeLocation;
    /**
     * Whether the bottom address panel is slid down; the arrow click flips it after animating.
     */
    private boolean mHideBottomView;
    /**
     * Guards startLocation so tracking is started once per chosen pet; choosePet clears it before
     * calling startLocation.
     */
    private boolean mIsInitLocationStart;

    public static HardwareLocationAMapFragment newInstance() {
        return new HardwareLocationAMapFragment();
    }

    @Override
    public View onSafeCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mLayoutInflater = inflater;
        // The view is inflated without a parent and returned to the fragment machinery, which
        // attaches it.
        mFragmentView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_location_pet_amap, null, false);
        return mFragmentView;
    }

    @Override
    public void onSafeViewCreated(View view, Bundle savedInstanceState) {
        super.onSafeViewCreated(view, savedInstanceState);
        initBundle();
        initTitleBar();
        initMapView(savedInstanceState);
        initView();
        initAdapter();
    }

    /**
     * 检查Bundle
     */
    private void initBundle() {
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            mAllPetList = (List<PetBean>) mBundle.getSerializable("pets");
        }

        // With no pets there is nothing to show, so the hosting activity is finished, but an empty
        // list is still set so the rest of setup can run without null checks.
        if (mAllPetList == null || mAllPetList.isEmpty()) {
            mAllPetList = new ArrayList<PetBean>();
            getActivity().finish();
        }
    }

    private void initMapView(Bundle savedInstanceState) {
        mMapView = (MapView) mFragmentView.findViewById(R.id.mapview);
        // AMap requires the saved state to be handed to MapView.onCreate before getMap is used.
        mMapView.onCreate(savedInstanceState);

        mAMap = mMapView.getMap();
        if (mAMap != null) {
            // The built-in my-location layer, location button, zoom controls and compass are all
            // turned off; the user position is drawn by this fragment's own markers instead.
            mAMap.setMapTextZIndex(2);
            mAMap.setMyLocationEnabled(false);
            mAMap.getUiSettings().setMyLocationButtonEnabled(false);
            mAMap.getUiSettings().setZoomControlsEnabled(false);
            mAMap.getUiSettings().setCompassEnabled(false);
            mAMap.setMyLocationType(com.amap.api.maps.model.MyLocationStyle.LOCATION_TYPE_SHOW);
            mAMap.setMapType(AMap.MAP_TYPE_NORMAL);
        }
    }

    private void initAdapter() {
        mPetsRecyclerAdapter = new PetsRecyclerAdapter();
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        registerModule(LocationModule.class);
        mBitmapDrawableUser = (BitmapDrawable) ContextCompat.getDrawable(BaseApplication.app, R.drawable.location_marker_user);
        mBitmapDrawablePet = (BitmapDrawable) ContextCompat.getDrawable(BaseApplication.app, R.drawable.location_marker_pet);
        choosePet(initSelectPet());
        isManualGetUserLocation = false;
        getLocationModule().getClientLocation(true, false, false, true);
        // Both buses are registered so onEventMainThread receives socket location updates;
        // onSafeRelease unregisters them.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        EventBusUtil.getInstance().getMessageEventBus().register(this);
    }

    @Override
    protected void onSafeCheckData() {
        super.onSafeCheckData();
    }

    /**
     * True once the user has tapped the "me" button; location callbacks are acted on only while it
     * is set, and it is not cleared afterwards, so later callbacks also redraw the user marker.
     */
    private boolean isManualGetUserLocation;

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isCache) {
        if (isManualGetUserLocation) {
            LogUtils.e("wlocation", "onGetClientLocation:latitude" + clientLatLng.latitude + ",longitude" + clientLatLng.longitude + ".isCache:" + isCache);
            getDialogModule().dismissDialog();
            addUserLocationMarket(clientLatLng);
        }
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        if (isManualGetUserLocation) {
            getDialogModule().dismissDialog();
            LogUtils.e("wlocation", "onGetClientLocationError");
            if (e != null) {
                if (e.getException() instanceof IllegalAccessException) {
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_324));
                }
            }
        }
    }

    @Override
    public void onCheckGpsDisEnable() {
        super.onCheckGpsDisEnable();
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new DraviDorDialogBuilder(getActivity())
                        .content(PetStringUtil.getString(R.string.pet_text_1170))
                        .positiveText(PetStringUtil.getString(R.string.pet_text_397))
                        .negativeText(PetStringUtil.getString(R.string.pet_text_802))
                        .cancelable(true)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                Intent GPSIntent = IntentUtils.openGPS();
                                if (IntentUtils.isIntentAvailable(getContext(), GPSIntent)) {
                                    startActivity(GPSIntent);
                                } else {
                                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1254), Toast.LENGTH_LONG);
                                }
                            }
                        })
                        .show();
            }
        }, 500);
    }

    private void initView() {
        // Tapping the picker's backdrop layout closes the panel.
        mChoosePetLayout = mFragmentView.findViewById(R.id.pets_recycler_view_layout);
        mChoosePetLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                hidePets();
            }
        });

        mRecyclerView = (GridView) mFragmentView.findViewById(R.id.pets_recycler_view);
        // The grid is 72dp per pet wide, capped at the screen width, and shows at most 4 columns.
        // For 3 pets it is the pixel width of 216dp split into 3 columns; for 6 pets a 432dp width
        // is capped at the screen width and split into 4 columns.
        int width = Math.min(ScreenUtils.dp2px(getContext(), mAllPetList.size() * 72), ScreenUtils.getScreenWidth(getContext()));
        ViewGroup.LayoutParams params = mRecyclerView.getLayoutParams();
        params.width = width;
        mRecyclerView.setLayoutParams(params);
        int petSize = mAllPetList.size() <= 4 ? mAllPetList.size() : 4;
        int column = 0;
        // With no pets, column stays 0 so the division cannot fail.
        if (petSize > 0) {
            column = width / petSize;
        }
        mRecyclerView.setColumnWidth(column);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PetBean petBean = ((PetBean) parent.getAdapter().getItem(position));
                if (petBean != null) {
                    // Tracking for the old pet is stopped before choosePet starts tracking for the
                    // new one. Choosing the same pet again only closes the panel.
                    if (mChoosePet == null || petBean.id != mChoosePet.id) {
                        HardwareManager.getInstance().stopLocation();
                    } else {
                        hidePets();
                    }
                    choosePet(petBean);
                    // The overdue dialog is shown for the newly chosen pet, and also when the same
                    // pet is tapped again.
                    showOverdueTip();
                }
            }
        });

        mLocationPowerLayout = mFragmentView.findViewById(R.id.location_power_layout);
        mLocationMeLayout = mFragmentView.findViewById(R.id.location_me_layout);
        mLocationPetLayout = mFragmentView.findViewById(R.id.location_pet_layout);
        mGpsLayout = mFragmentView.findViewById(R.id.gps_layout);
        mLocationPetNameView = (TextView) mFragmentView.findViewById(R.id.location_pet_name);
        mLocationMeTextView = (TextView) mFragmentView.findViewById(R.id.location_me_text);
        mLocationMeIcon = (ImageView) mFragmentView.findViewById(R.id.location_me_icon);
        mLocationPetIcon = (ImageView) mFragmentView.findViewById(R.id.location_pet_icon);
        mLocationPowerIcon = (ImageView) mFragmentView.findViewById(R.id.location_power_icon);

        mLocationArrowIcon = (ImageView) mFragmentView.findViewById(R.id.arrow);
        View mArrowLayout = mFragmentView.findViewById(R.id.arrow_layout);
        mBottomLayout = mFragmentView.findViewById(R.id.bottom_layout);
        mAddressLayout = mFragmentView.findViewById(R.id.address_layout);

        mPetNameView = (TextView) mFragmentView.findViewById(R.id.pet_name);
        mCityView = (TextView) mFragmentView.findViewById(R.id.city);
        mAddressView = (TextView) mFragmentView.findViewById(R.id.address);
        mTypeView = (TextView) mFragmentView.findViewById(R.id.type);

        mLocationMeLayout.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The button toggles: if both user markers are on the map they are removed and the
                // button greyed; otherwise the button is highlighted, a progress dialog shown and
                // a fresh location requested, and onGetClientLocation then draws the markers.
                if (mUserMarker != null && mUserPointMarker != null) {
                    mUserPointMarker.remove();
                    mUserPointMarker = null;
                    mUserMarker.remove();
                    mUserMarker = null;
                    setMeLayoutView(false);
                } else {
                    setMeLayoutView(true);
                    getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_639), false);
                    isManualGetUserLocation = true;
                    getLocationModule().getClientLocation(true, false, false, false);
                }
            }
        });

        mLocationPetLayout.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // A refresh request: the camera is not moved to the result, and a toast is shown
                // when the progress dialog closes.
                getPetLocation(true);
                HardwareStatistics.addStatisticEvent(10003014);
            }
        });

        mLocationPowerLayout.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                showPowerDialog();
            }
        });

        mGpsLayout.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // Asks the backend for the pet's address and then starts navigation from the
                // user's last known location to the pet.
                requestPetAddress();
                HardwareStatistics.addStatisticEvent(10003015);
            }
        });

        mArrowLayout.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // The panel is animated from its current state, and only then is the flag flipped
                // to record the new one.
                if (mHideBottomView) {
                    showBottomview();
                } else {
                    hideBottomview();
                }
                mHideBottomView = !mHideBottomView;
            }
        });
    }

    /**
     * Highlights or greys the "me" button; it marks whether the user markers are shown.
     */
    private void setMeLayoutView(boolean isLight) {
        if (isLight) {
            mLocationMeTextView.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c5788ff));
            mLocationMeIcon.setBackgroundResource(R.drawable.location_me_button_pressed);
        } else {
            mLocationMeTextView.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c999999));
            mLocationMeIcon.setBackgroundResource(R.drawable.location_me_button);
        }
    }

    /**
     * Highlights the pet button while a location request is running; the progress dialog's dismiss
     * listener greys it again.
     */
    private void setPetLayoutView(boolean isLight) {
        if (isLight) {
            mLocationPetNameView.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c5788ff));
            mLocationPetIcon.setBackgroundResource(R.drawable.location_pet_button_pressed);
        } else {
            mLocationPetNameView.setTextColor(ContextCompat.getColor(BaseApplication.app, R.color.c999999));
            mLocationPetIcon.setBackgroundResource(R.drawable.location_pet_button);
        }
    }

    /**
     * Does nothing until a pet location is known. At 20 or less the first message is formatted
     * with the battery value; above 20 a fixed message is shown.
     */
    private void showPowerDialog() {
        if (mChoosePetLocation != null) {
            if (mChoosePetLocation.electricity <= 20) {
                getDialogModule().showOneButtonDialog(String.format(PetStringUtil.getString(R.string.pet_text_1533), mChoosePetLocation.electricity), PetStringUtil.getString(R.string.pet_text_508), null);
            } else {
                getDialogModule().showOneButtonDialog(PetStringUtil.getString(R.string.pet_text_1535), PetStringUtil.getString(R.string.pet_text_508), null);
            }
        }
    }

    /**
     * This restores the pet last chosen by this account. If that pet is not in the list, or
     * nothing was saved (-1), it falls back to the first pet. An empty list gives null, because
     * initBundle finishes the activity in that case.
     */
    private PetBean initSelectPet() {
        if (mAllPetList.isEmpty()) {
            return null;
        }
        long petId = HardwarePreferencesStore.getLastChoiceLocationPet(getLoginAccount());
        if (petId != -1) {
            for (PetBean petBean : mAllPetList) {
                if (petBean.id == petId) {
                    return petBean;
                }
            }
            return mAllPetList.get(0);
        }
        return mAllPetList.get(0);
    }

    /**
     * Does nothing for null or for the pet already chosen. Otherwise it saves the choice for this
     * account, removes the old avatar pin, recycles the old avatar icon so a new one is built, and
     * clears both per-pet flags before starting tracking, so startLocation runs again and the
     * live-data toast can show again.
     */
    private void choosePet(PetBean pet) {
        if (pet != null && (mChoosePet == null || pet.id != mChoosePet.id)) {
            mChoosePet = pet;
            refreshDefaultPetIcon(mChoosePet);
            hidePets();
            HardwarePreferencesStore.saveLastChoiceLocationPet(getLoginAccount(), mChoosePet.id);
            if (mPetMarker != null) {
                mPetMarker.remove();
            }
            if (mLastChooseBitmapDescriptorPet != null) {
                mLastChooseBitmapDescriptorPet.recycle();
                mLastChooseBitmapDescriptorPet = null;
            }
            mIsInitLocationStart = false;
            mIsShowRealTimeLocation = false;
            startLocation();
        }
    }

    /**
     * The backend address is stored on the current location before navigating; if no last client
     * location is stored, a toast is shown instead of navigating.
     */
    private void requestPetAddress() {
        if (mChoosePetLocation == null) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1380));
        } else {
            cancelController(mGetPetLocationController);
            mGetPetLocationController = BusinessControllers.getInstance().getAddress(getLoginAccount(), mChoosePetLocation.getLat(), mChoosePetLocation.getLng(), new Listener<String>() {
                @Override
                public void onNext(Controller controller, String result) {
                    mChoosePetLocation.address = result;

                    ClientLocation clientLocation = ClientLocationStore.getInstance().getLastClientLocation();
                    if (clientLocation != null) {
                        NavigationUtils.navigation(getActivity(), clientLocation, mChoosePetLocation);
                    } else {
                        ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_189));
                    }
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1465));
                }
            });
        }
    }

    public boolean onBackPressed() {
        // Tracking is stopped whenever back is pressed; returning false leaves the back press to
        // the caller.
        HardwareManager.getInstance().stopLocation();
        return false;
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) mFragmentView.findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                getActivity().finish();
            }
        });

        mBackgroundView = mFragmentView.findViewById(R.id.background_layout);
        mBackgroundView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                hidePets();
            }
        });

        mPublicPetIcon = (FrescoImageView) mFragmentView.findViewById(R.id.public_pet_icon);
        // With a single pet the picker indicator is hidden and the avatar gets no click listener,
        // so the picker can never open.
        if (mAllPetList.size() == 1) {
            mFragmentView.findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        } else {
            mFragmentView.findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mPublicPetIcon.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    switchPetsListShown();
                    HardwareStatistics.addStatisticEvent(10003016);
                }
            });
        }
    }

    private void switchPetsListShown() {
        if (!isPetsShow()) {
            showPets();
        } else {
            hidePets();
        }
    }

    /**
     * Shows the pet's avatar in the title bar in place of the title text and removes any title bar
     * click listener.
     */
    public void refreshDefaultPetIcon(PetBean pet) {
        if (pet != null) {
            mPublicPetIcon.setVisibility(View.VISIBLE);
            mPublicPetIcon.setImageURI(pet.getBigIconUri());

            mTitleBar.setTitleViewIsGone();
            mTitleBar.setOnClickListener(null);
        }
    }

    private boolean isPetsShow() {
        return isPetsShow;
    }

    /**
     * The three map buttons are disabled while the picker is open. The panel is made visible when
     * its slide starts, by 421dp in full-screen mode and 396dp otherwise, and the grid is rebound
     * so the selection mark follows mChoosePet.
     */
    private void showPets() {
        isPetsShow = true;
        mLocationMeLayout.setEnabled(false);
        mLocationPetLayout.setEnabled(false);
        mGpsLayout.setEnabled(false);

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mChoosePetLayout, "translationY", ScreenUtils.dp2px(getContext(), Helper.isFullScreen() ? 421 : 396));
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {
                mChoosePetLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationEnd(Animator animation) {
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
        mBackgroundView.setVisibility(View.VISIBLE);

        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    /**
     * The buttons are enabled again and the panel slides up by 421dp; it becomes GONE only when
     * the slide ends, so it stays visible while moving.
     */
    private void hidePets() {
        mTitleBar.setTitleViewIsGone();
        mPublicPetIcon.setVisibility(View.VISIBLE);
        mLocationMeLayout.setEnabled(true);
        mLocationPetLayout.setEnabled(true);
        mGpsLayout.setEnabled(true);

        isPetsShow = false;
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(mChoosePetLayout, "translationY", -ScreenUtils.dp2px(getContext(), 421));
        objectAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                mChoosePetLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        objectAnimator.start();
        mBackgroundView.setVisibility(View.GONE);
    }

    /**
     * Grid adapter over mAllPetList; item ids are positions, and rows are rebound from the list on
     * every call.
     */
    private class PetsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mAllPetList.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mAllPetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder holder;
            // Recycled rows keep their holder in the view tag, so findViewById runs only when a
            // row is first inflated.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_public_share_pet_list_item, parent, false);
                holder = new PetViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PetViewHolder) convertView.getTag();
            }
            PetBean item = mAllPetList.get(position);
            holder.icon.setImageURI(item.getBigIconUri());

            // Both branches set the hierarchy and the select mark, because a recycled row may
            // still show the previous pet's selection.
            if (mChoosePet != null && mChoosePet.id == item.id) {
                holder.icon.setDraweeHierarchy(R.drawable.cc507daf, RoundingParams.asCircle());
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setDraweeHierarchy(0, RoundingParams.asCircle());
                holder.selectView.setVisibility(View.GONE);
            }
            holder.name.setText(item.name);
            return convertView;
        }

    }

    /**
     * Caches the icon, name and selection mark views of one grid row.
     */
    private class PetViewHolder {
        public FrescoImageView icon;
        public TextView name;
        public ImageView selectView;

        public PetViewHolder(View view) {
            icon = (FrescoImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
            selectView = (ImageView) view.findViewById(R.id.pet_select);
        }
    }

    /**
     * 宠物是否过期
     */
    private boolean isDeviceOverdue() {
        // True only when the chosen pet has device info whose onlineStatus is 4.
        return mChoosePet != null && mChoosePet.deviceInfo != null && mChoosePet.deviceInfo.onlineStatus == 4;
    }

    /**
     * 展示过期提示框
     */
    private void showOverdueTip() {
        // Nothing is shown without a chosen pet or device info. The dialog cannot be cancelled;
        // its positive button opens the settings screen for this pet and finishes the activity,
        // and the negative button just closes it. The dialog is kept so onSafeRelease can dismiss
        // it.
        if ((mChoosePet == null || mChoosePet.deviceInfo == null)) {
            return;
        }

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

    /**
     * 获取宠物最新位置
     */
    private void getPetLocation(final boolean isRefresh) {
        // isRefresh is true for the pet button and false for the first load after tracking starts;
        // it decides whether the camera pans to the result, whether a refresh toast is shown, and
        // whether the 30 s check for live data runs.
        if (mChoosePet != null) {

            List<Long> petIds = new ArrayList<>();
            petIds.add(mChoosePet.id);
            cancelController(mGetPetsLocationController);
            mGetPetsLocationController = HardwareController.getInstance().getDeviceLocation(getLoginAccount(), 1, petIds, new Listener<PetLocationListBean>() {

                @Override
                public void onStart(Controller controller) {
                    // For an overdue device no progress dialog is shown, so its dismiss listener
                    // never runs and the pet button stays highlighted.
                    setPetLayoutView(true);
                    if (!isDeviceOverdue()) {
                        getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_1543), false, new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                setPetLayoutView(false);
                                if (isRefresh) {
                                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.beibei_location_refresh_toast));
                                }
                                setPowerIcon(isRefresh);
                            }
                        });
                    }
                }

                @Override
                public void onNext(Controller controller, PetLocationListBean result) {
                    if (getActivity() != null) {
                        // An empty result only closes the progress dialog. Otherwise the first
                        // location is used, and the dialog is closed later by setAddressView when
                        // the address lookup ends.
                        if (result.petLocations == null || result.petLocations.isEmpty()) {
                            getDialogModule().dismissDialog();
                        } else {
                            mChoosePetLocation = result.petLocations.get(0);
                            // The camera pans to the pet only on the first load, not on a refresh.
                            addPetLocationMarket(!isRefresh);
                            setBottomView();
                        }

                    }
                }

                @Override
                public void onComplete(Controller controller) {
                    if (getActivity() != null) {
                        setPowerIcon(isRefresh);

                        // On the first load, if the data is not yet new, a toast is shown 30 s
                        // later only if the location has still not turned new by then; a socket
                        // event can update mChoosePetLocation in the meantime. onSafeRelease
                        // removes this pending runnable.
                        if (!isRefresh) {
                            if (mChoosePetLocation != null && mChoosePetLocation.isNewdata()) {
                                mIsShowRealTimeLocation = true;
                                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1544));
                            } else {
                                mHandler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (mChoosePetLocation == null || !mChoosePetLocation.isNewdata()) {
                                            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1545));
                                        }
                                    }
                                }, 30000);
                            }
                        }
                    }
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    // After the error toast the last cached location is shown instead.
                    if (getActivity() != null) {
                        ToastUtils.show(getContext(), error.getDetail());
                        getCachePetLocation();
                    }
                }
            });
        }
    }

    /**
     * 获取缓存的宠物位置
     */
    private void getCachePetLocation() {
        // The cached location for this pet is read from preferences. If there is one it is drawn
        // with a camera pan; if not, the dialog is closed and the address shown is that of the
        // current camera centre, since mChoosePetLocation is null. The type line is hidden in both
        // cases.
        if (mChoosePet != null) {
            mChoosePetLocation = HardwarePreferencesStore.getLastLocaPetLocation(getLoginAccount(), mChoosePet.id);
            if (mChoosePetLocation != null) {
                mPetNameView.setText(mChoosePet.name + PetStringUtil.getString(R.string.pet_text_1531));
                mTypeView.setVisibility(View.INVISIBLE);
                addPetLocationMarket(true);
            } else {
                getDialogModule().dismissDialog();
                mPetNameView.setText(mChoosePet.name + PetStringUtil.getString(R.string.pet_text_1531));
                mTypeView.setVisibility(View.INVISIBLE);
                requestAddress();
            }
        }
    }

    /**
     * Runs once per chosen pet. On success the flag is set; on error it stays false so a later
     * call can retry. The first location request is made in both cases.
     */
    private void startLocation() {
        if (!mIsInitLocationStart) {
            HardwareManager.getInstance().startLocation(getContext(), mChoosePet.id, new Listener<HardwareWalkTimeIntervalBean>() {
                @Override
                public void onNext(Controller controller, HardwareWalkTimeIntervalBean result) {
                    mIsInitLocationStart = true;
                    getPetLocation(false);
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    mIsInitLocationStart = false;
                    ToastUtils.show(BaseApplication.app, PetStringUtil.getString(R.string.pet_text_2023));
                    getPetLocation(false);
                }
            });
        }
    }

    /**
     * The type line needs a time, a type and an accuracy; if lastLocationTime is 0, the type is
     * empty or accuracy is 0 it is hidden. Otherwise it joins the formatted time, a separator, the
     * type and the formatted accuracy.
     */
    private void setBottomView() {
        if (mChoosePetLocation != null) {
            mPetNameView.setText(mChoosePet.name + PetStringUtil.getString(R.string.pet_text_1531));
            if (mChoosePetLocation.lastLocationTime == 0 || TextUtils.isEmpty(mChoosePetLocation.getType()) || mChoosePetLocation.accuracy == 0) {
                mTypeView.setVisibility(View.INVISIBLE);
            } else {
                mTypeView.setVisibility(View.VISIBLE);
                mTypeView.setText(new StringBuilder()
                        .append(PetTimeUtils.timeFormat(mChoosePetLocation.lastLocationTime))
                        .append(PetStringUtil.getString(R.string.pet_text_1532))
                        .append(mChoosePetLocation.getType())
                        .append(String.format(PetStringUtil.getString(R.string.pet_text_1536), mChoosePetLocation.accuracy))
                );
            }
        }
    }

    /**
     * Battery levels map to five icons in steps of 20: for example 35 gives icon2 and 100 gives
     * icon5. A value above 100 leaves the icon unchanged. Data that is not new hides the layout
     * only when isRefresh is false; a refresh leaves it as it was.
     */
    private void setPowerIcon(boolean isRefresh) {
        if (mChoosePetLocation != null) {
            if (mChoosePetLocation.isNewdata()) {
                mLocationPowerLayout.setVisibility(View.VISIBLE);
                if (mChoosePetLocation.electricity <= 20) {
                    mLocationPowerIcon.setImageResource(R.drawable.location_power_icon1);
                } else if (mChoosePetLocation.electricity <= 40) {
                    mLocationPowerIcon.setImageResource(R.drawable.location_power_icon2);
                } else if (mChoosePetLocation.electricity <= 60) {
                    mLocationPowerIcon.setImageResource(R.drawable.location_power_icon3);
                } else if (mChoosePetLocation.electricity <= 80) {
                    mLocationPowerIcon.setImageResource(R.drawable.location_power_icon4);
                } else if (mChoosePetLocation.electricity <= 100) {
                    mLocationPowerIcon.setImageResource(R.drawable.location_power_icon5);
                }
            } else if (!isRefresh) {
                mLocationPowerLayout.setVisibility(View.GONE);
            }
        }
    }

    private void setAddressView(final RegeocodeAddress regeocodeAddress) {
        // Both texts start as the same fallback string, used when the lookup failed or a field is
        // empty. The city text is city plus district. The address is the formatted address after
        // the first occurrence of that city text; for example "CityDistrict Road 5" becomes " Road
        // 5". If the city text is not found, the whole formatted address is used.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String city = PetStringUtil.getString(R.string.pet_text_632);
                String address = PetStringUtil.getString(R.string.pet_text_632);
                if (regeocodeAddress != null) {

                    if (!TextUtils.isEmpty(regeocodeAddress.getCity())) {
                        city = regeocodeAddress.getCity();
                        if (!TextUtils.isEmpty(regeocodeAddress.getDistrict())) {
                            city = city + regeocodeAddress.getDistrict();
                        }
                    }
                    if (!TextUtils.isEmpty(regeocodeAddress.getFormatAddress())) {
                        int index = regeocodeAddress.getFormatAddress().indexOf(city);
                        if (index != -1) {
                            address = regeocodeAddress.getFormatAddress().substring(city.length() + index, regeocodeAddress.getFormatAddress().length());
                        } else {
                            address = regeocodeAddress.getFormatAddress();
                        }
                    }
                }
                LogUtils.e("wrh", "city:" + city + ",address:" + address);
                mCityView.setText(city);
                mAddressView.setText(address);
                // This is where the location progress dialog is closed after a lookup, whether it
                // succeeded or not.
                getDialogModule().dismissDialog();
            }
        });
    }

    @Override
    protected void onSafePostResume() {
        super.onSafePostResume();
        // The overdue dialog is checked again each time the fragment resumes.
        showOverdueTip();
    }

    private void requestAddress() {
        // The reverse-geocode runs on AsyncExecutor because GeocodeSearch.getFromLocation is a
        // blocking network call. It looks up the pet's location, or the camera centre when no pet
        // location is known.
        AsyncExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LatLng target;
                if (mChoosePetLocation == null) {
                    target = mAMap.getCameraPosition().target;
                } else {
                    target = new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng());
                }

                LatLonPoint latLonPoint = new LatLonPoint(target.latitude, target.longitude);
                LogUtils.e("wrh", "latitude:" + target.latitude + ",longitude:" + target.longitude);

                GeocodeSearch geocoderSearch = new GeocodeSearch(getContext());
                // The lookup radius is 1 and the coordinates are given in the AMap system.
                RegeocodeQuery query = new RegeocodeQuery(latLonPoint, 1, GeocodeSearch.AMAP);
                try {
                    RegeocodeAddress regeocodeAddress = geocoderSearch.getFromLocation(query);
                    setAddressView(regeocodeAddress);
                } catch (Exception e) {
                    // Each failure uses one retry and queues a new lookup, so with the starting
                    // count of 3 there are up to 4 attempts before setAddressView(null) shows the
                    // fallback texts.
                    if (mRequestAddressRetryMaxCount == 0) {
                        setAddressView(null);
                    } else {
                        mRequestAddressRetryMaxCount--;
                        requestAddress();
                    }
                }
            }
        });
    }

    /**
     * 添加宠物位置标记
     *
     * @param isNeedAnim 是否需要移动动画
     */
    private void addPetLocationMarket(final boolean isNeedAnim) {
        // The redraw is posted on the UI thread, delayed 300 ms if a camera pan is running. It
        // restarts the ripple circles, replaces the dot marker, then replaces the avatar pin with
        // the cached icon, downloading and building it first if none is cached.
        LogUtils.e("wrh", "addPetLocationMarket Anim:" + isNeedAnim);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mChoosePetLocation != null) {
                    removeCircle();
                    addCircle(ADD_CIRCLE_COUNT);

                    // The old dot marker is removed before the new one is added, so only one is on
                    // the map.
                    if (mPetPointMarker != null) {
                        mPetPointMarker.remove();
                    }
                    MarkerOptions pointOptions = new MarkerOptions();
                    pointOptions.position(new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng()));
                    pointOptions.anchor(0.5f, 0.5f);
                    pointOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker_pet_drop));
                    mPetPointMarker = mAMap.addMarker(pointOptions);

                    final MarkerOptions mLocationMarkerOptions = new MarkerOptions();
                    mLocationMarkerOptions.position(new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng()));
                    mLocationMarkerOptions.anchor(0.5f, 1f);
                    if (mLastChooseBitmapDescriptorPet == null) {
                        // The round avatar is combined with the pin drawable's bitmap; if that
                        // gives null the bare avatar is used. The result is cached, so later
                        // updates for this pet skip the download.
                        PictureController.getInstance().downloadPicToCircularBitmap(getLoginAccount(), mChoosePet.getSmallIconUri().toString(), new Listener<Bitmap>() {
                            @Override
                            public void onNext(Controller controller, Bitmap result) {
                                Bitmap petBitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(result, mBitmapDrawablePet.getBitmap(), 3);
                                if (petBitmap != null) {
                                    mLastChooseBitmapDescriptorPet = BitmapDescriptorFactory.fromBitmap(petBitmap);
                                } else {
                                    mLastChooseBitmapDescriptorPet = BitmapDescriptorFactory.fromBitmap(result);
                                }
                                mLocationMarkerOptions.icon(mLastChooseBitmapDescriptorPet);
                                if (mPetMarker != null) {
                                    mPetMarker.remove();
                                }
                                mPetMarker = mAMap.addMarker(mLocationMarkerOptions);

                                // With animation the camera pans for 300 ms and then zooms to
                                // level 15, whether the pan finished or was cancelled, and the
                                // address lookup starts at the same time. Without animation only
                                // the address is looked up.
                                if (isNeedAnim) {
                                    isMoveAnimation = true;
                                    requestAddress();
                                    mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng())), 300, new AMap.CancelableCallback() {
                                        @Override
                                        public void onFinish() {
                                            isMoveAnimation = false;
                                            mAMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                                        }

                                        @Override
                                        public void onCancel() {
                                            isMoveAnimation = false;
                                            mAMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                                        }
                                    });
                                } else {
                                    requestAddress();
                                }
                            }
                        });
                    } else {
                        // Same steps as the download branch, using the cached icon at once.
                        if (mPetMarker != null) {
                            mPetMarker.remove();
                        }
                        mLocationMarkerOptions.icon(mLastChooseBitmapDescriptorPet);
                        mPetMarker = mAMap.addMarker(mLocationMarkerOptions);

                        if (isNeedAnim) {
                            isMoveAnimation = true;
                            requestAddress();
                            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng())), 300, new AMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    isMoveAnimation = false;
                                    mAMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                                }

                                @Override
                                public void onCancel() {
                                    isMoveAnimation = false;
                                    mAMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                                }
                            });
                        } else {
                            requestAddress();
                        }
                    }
                }
            }
        }, isMoveAnimation ? 300 : 0);
    }

    /**
     * Stops the newest ripple; older circles are not referenced here and end through their own
     * onComplete.
     */
    private void removeCircle() {
        if (mAddCircleRunnable != null) {
            mAddCircleRunnable.remodeCircle();
        }
    }

    /**
     * The circle starts at CIRCLE_RADIUS with alpha allCount. At step count it has radius 20 + 10
     * * count and alpha allCount - count. With 26, step 18 reaches radius 200 and alpha 8 and
     * starts the next circle, and onComplete removes the old one.
     */
    private void addCircle(final int allCount) {
        Circle addCircle = mAMap.addCircle(new CircleOptions()
                .center(new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng()))
                .radius(CIRCLE_RADIUS)
                .strokeWidth(0)
                .fillColor(Color.argb(allCount, 0, 74, 255)));
        mAddCircleRunnable = new LocationAddCircleRunnable(addCircle, allCount);
        mAddCircleRunnable.setOnAddCircleCallback(new LocationAddCircleRunnable.OnAddCircleCallback() {
            @Override
            public void onStart(final Circle circle) {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The runnable calls back off the UI thread, so every change to the circle
                        // is posted to the UI thread. The centre is reset at each step so the
                        // ripple follows the latest pet location.
                        circle.setRadius(CIRCLE_RADIUS);
                        circle.setCenter(new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng()));
                    }
                });
            }

            @Override
            public void onNext(final Circle circle, final int count) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        circle.setRadius(CIRCLE_RADIUS + (count * 10));
                        circle.setFillColor(Color.argb((allCount - count), 0, 74, 255));
                        circle.setCenter(new LatLng(mChoosePetLocation.getLat(), mChoosePetLocation.getLng()));
                        // 当前圆淡出到一定程度时开始下一圈扩散
                        if (allCount - count == 8) {
                            // The next circle replaces mAddCircleRunnable, so removeCircle then
                            // acts on the newest ripple.
                            addCircle(ADD_CIRCLE_COUNT);
                        }
                    }
                });
            }

            @Override
            public void onComplete(final Circle circle) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        circle.remove();
                    }
                });
            }
        });
        AsyncExecutor.getInstance().execute(mAddCircleRunnable);
    }

    /**
     * Works like the pet marker update: a centred dot plus an avatar pin built from the account's
     * picture, cached in mBitmapDescriptorUser. The camera always pans to the user and then zooms
     * to level 15.
     */
    private void addUserLocationMarket(final ClientLatLng clientLatLng) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mUserPointMarker != null) {
                    mUserPointMarker.remove();
                }
                MarkerOptions pointOptions = new MarkerOptions();
                pointOptions.position(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
                pointOptions.anchor(0.5f, 0.5f);
                pointOptions.icon(BitmapDescriptorFactory.fromResource(R.drawable.location_marker_user_drop));
                mUserPointMarker = mAMap.addMarker(pointOptions);

                final MarkerOptions locationMarkerOptions = new MarkerOptions();
                locationMarkerOptions.position(new LatLng(clientLatLng.latitude, clientLatLng.longitude));
                locationMarkerOptions.anchor(0.5f, 1f);
                if (mBitmapDescriptorUser == null) {
                    PictureController.getInstance().downloadPicToCircularBitmap(getLoginAccount(), getLoginAccount().getSmallIconUri().toString(), new Listener<Bitmap>() {
                        @Override
                        public void onNext(Controller controller, Bitmap result) {
                            Bitmap userBitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(result, mBitmapDrawableUser.getBitmap(), 3);
                            if (userBitmap != null) {
                                mBitmapDescriptorUser = BitmapDescriptorFactory.fromBitmap(userBitmap);
                            } else {
                                mBitmapDescriptorUser = BitmapDescriptorFactory.fromBitmap(result);
                            }
                            locationMarkerOptions.icon(mBitmapDescriptorUser);
                            if (mUserMarker != null) {
                                mUserMarker.remove();
                            }
                            mUserMarker = mAMap.addMarker(locationMarkerOptions);
                            isMoveAnimation = true;
                            mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(clientLatLng.latitude, clientLatLng.longitude)), 300, new AMap.CancelableCallback() {
                                @Override
                                public void onFinish() {
                                    isMoveAnimation = false;
                                    mAMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                                }

                                @Override
                                public void onCancel() {
                                    isMoveAnimation = false;
                                    mAMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                                }
                            });
                        }
                    });
                } else {
                    locationMarkerOptions.icon(mBitmapDescriptorUser);
                    if (mUserMarker != null) {
                        mUserMarker.remove();
                    }
                    mUserMarker = mAMap.addMarker(locationMarkerOptions);
                    isMoveAnimation = true;
                    mAMap.animateCamera(CameraUpdateFactory.changeLatLng(new LatLng(clientLatLng.latitude, clientLatLng.longitude)), 300, new AMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            isMoveAnimation = false;
                            mAMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                        }

                        @Override
                        public void onCancel() {
                            isMoveAnimation = false;
                            mAMap.animateCamera(CameraUpdateFactory.zoomTo(15));
                        }
                    });
                }
            }
        }, isMoveAnimation ? 300 : 0);
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        getDialogModule().dismissDialog();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }

        if (mLastChooseBitmapDescriptorPet != null) {
            mLastChooseBitmapDescriptorPet.recycle();
        }
        if (mBitmapDescriptorUser != null) {
            mBitmapDescriptorUser.recycle();
        }
        if (mOverdueTipDialog != null) {
            mOverdueTipDialog.dismiss();
            mOverdueTipDialog = null;
        }
        cancelController(mGetPetLocationController);
        cancelController(mGetPetsLocationController);
        HardwareManager.getInstance().stopLocation();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    /**
     * Used for socket updates: there is no camera pan, and setPowerIcon(true) keeps the power
     * layout shown even if the data is not new.
     */
    private void updatePetLocation(boolean isNeedAnim) {
        addPetLocationMarket(isNeedAnim);
        setBottomView();
        setPowerIcon(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SocketLocationUpdateEvent event) {
        // Events for other pets are ignored. The first live update for the chosen pet shows a
        // toast once, since mIsShowRealTimeLocation stays set until another pet is chosen.
        if (event != null && event.petLocationBean != null && mChoosePet.id == event.petLocationBean.petId) {
            mChoosePetLocation = event.petLocationBean;
            LogUtils.e("wrh", "SocketLocationUpdateEvent--->isNewData: " + mChoosePetLocation.isNewdata());
            if (!mIsShowRealTimeLocation) {
                mIsShowRealTimeLocation = true;
                ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_1544));
            }

            updatePetLocation(false);
        }
    }

    @Override
    public void onSafeResume() {
        super.onSafeResume();
        // MapView must be told of resume and pause to start and stop its rendering along with the
        // fragment.
        mMapView.onResume();

    }

    @Override
    public void onSafePause() {
        super.onSafePause();
        mMapView.onPause();

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The map's own state is saved into the same bundle that initMapView hands to
        // MapView.onCreate.
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onSafeDestroy() {
        super.onSafeDestroy();
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    /**
     * Slides the bottom panel back up from the address layout's measured height and turns the
     * arrow from 180° to 0°, both in 150 ms.
     */
    private void showBottomview() {
        ObjectAnimator
                .ofFloat(mLocationArrowIcon, "rotation", 180f, 0)
                .setDuration(150)
                .start();
        ObjectAnimator
                .ofFloat(mBottomLayout, "translationY", mAddressLayout.getMeasuredHeight(), 0)
                .setDuration(150)
                .start();

    }

    /**
     * Slides the bottom panel down by the address layout's measured height, so only the part above
     * it stays visible, and turns the arrow to 180°. The listener does nothing.
     */
    private void hideBottomview() {
        ObjectAnimator
                .ofFloat(mLocationArrowIcon, "rotation", 0, 180f)
                .setDuration(150)
                .start();

        ObjectAnimator animator = ObjectAnimator
                .ofFloat(mBottomLayout, "translationY", 0, mAddressLayout.getMeasuredHeight())
                .setDuration(150);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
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

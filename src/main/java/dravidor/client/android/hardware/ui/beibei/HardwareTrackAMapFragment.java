/*
 * Shows a map of one pet's recorded location track for a single day, chosen from the pet list
 * passed in the fragment arguments, and can animate a marker along that track. Setup reads the
 * pets, builds the title bar, map and views, then restores the last chosen pet; selectPet and
 * selectDate both end in getPetLocationList, which clears the old overlays and draws the pet
 * marker, polyline and start/end markers, or falls back to the device location when there is no
 * track. mChoosePet, mSelectTime and mTrackList are shared by fetching, drawing and the
 * TrackRunnable animation. The animation runs on AsyncExecutor and reaches the current marker and
 * polyline through callback getters. Request controllers are kept so that a newer request or
 * release can cancel an older one.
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
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdate;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.LatLngBounds;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.facebook.drawee.generic.RoundingParams;

import callara.client.android.exception.ClientException;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.executor.AsyncExecutor;
import callara.client.android.utils.java.UriUtils;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.TrackLocationBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.PictureController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.LocationsBean;
import dravidor.client.android.hardware.library.location.ClientLatLng;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.HardwarePreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.module.LocationModule;
import dravidor.client.android.hardware.ui.beibei.manager.TrackRunnable;
import dravidor.client.android.hardware.ui.beibei.view.DateSwitchViewPager;
import dravidor.client.android.hardware.ui.location.utils.AmapUtils;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class HardwareTrackAMapFragment extends PetstarFragment {

    private View mFragmentView;
    private MapView mMapView;
    private AMap mAMap;
    private AmapUtils mAmapUtils;

    private FrescoImageView mPublicPetIcon;

    private TitleBar mTitleBar;
    private LayoutInflater mLayoutInflater;

    /**
     * Replaced by the "pets" argument in initBundle. It is empty only when the host activity is
     * already finishing. Both the grid sizing and the adapter read it.
     */
    private List<PetBean> mAllPetList = new ArrayList<>();
    /**
     * Flipped before the show or hide animation starts, so repeated taps on the avatar alternate
     * between opening and closing the picker.
     */
    private boolean isPetsShow;

    private View mBackgroundView;
    private View mChoosePetLayout;
    private GridView mRecyclerView;
    private PetsRecyclerAdapter mPetsRecyclerAdapter;
    /**
     * Null until the first selectPet call. Pets are compared by id, not by reference, to decide
     * whether a new fetch is needed.
     */
    private PetBean mChoosePet;
    /**
     * Day whose track is requested. Picking a new pet or returning from the calendar floors it
     * with getDayMills; a date picked in the pager is stored as the pager delivers it.
     */
    private long mSelectTime = System.currentTimeMillis();
    /**
     * Cleared and refilled on every successful fetch. Index 0 is where the pet marker sits and
     * where the animation returns to; the last entry holds the end marker.
     */
    private final List<TrackLocationBean> mTrackList = new ArrayList<>();
    /**
     * Set in onStart and nulled in onNext/onError, so it refers only to a location request that is
     * still running.
     */
    private Controller mLastGetPetLocationController;
    /**
     * Holds the sports-history request for date pager pages. Each page load cancels the previous
     * one.
     */
    private Controller mLastController;

    //标记
    private Marker mPetMarker;
    /**
     * Loaded in onSafeViewCreated before any fetch, because setPetMarker's callback merges this
     * bitmap under the pet avatar.
     */
    private BitmapDrawable mBitmapDrawableBlue;

    //轨迹
    private Marker mMarkerStart;
    private Marker mMarkerEnd;
    /**
     * Created only for tracks of two or more points. Together with mPetMarker, it gates the play
     * button.
     */
    private Polyline mPolyline;
    private TextView mTrackText;
    private ImageView mTrackIcon;
    private View mTrackLayout;
    /**
     * Created lazily by track() and reused to resume after a pause. stopDraw discards it, so the
     * next play builds a fresh one.
     */
    private TrackRunnable mTrackRunnable;

    private DateSwitchViewPager mDateSwitchViewPager;

    /**
     * No arguments are set here. Without a non-empty "pets" list in the arguments, initBundle
     * finishes the host activity.
     */
    public static HardwareTrackAMapFragment newInstance() {
        HardwareTrackAMapFragment fragment = new HardwareTrackAMapFragment();
        return fragment;
    }

    @Override
    public View onSafeCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.mLayoutInflater = inflater;
        // The inflater passed in is kept for the grid rows. The view itself is inflated with the
        // activity's inflater and no parent, so the XML root's layout params are not resolved
        // against the container.
        this.mFragmentView = LayoutInflater.from(getActivity()).inflate(R.layout.activity_track_amap, null, false);
        return mFragmentView;
    }

    @Override
    public void onSafeViewCreated(View view, Bundle savedInstanceState) {
        super.onSafeViewCreated(view, savedInstanceState);
        // The order matters. The location module is registered before handleNoData can use it, and
        // initBundle must run before initTitleBar and initView because both size themselves from
        // mAllPetList.
        registerModule(LocationModule.class);
        initBundle();
        initTitleBar();
        initMapView(savedInstanceState);
        initView();
        // Must be loaded before selectPet, because the marker download callback calls getBitmap on
        // it.
        mBitmapDrawableBlue = (BitmapDrawable) this.getResources().getDrawable(R.drawable.location_marker_bg_blue);
        // The empty case only happens after initBundle has already finished the activity.
        // Returning here keeps initSelectPet from calling get(0) on an empty list.
        if (mAllPetList.isEmpty()) {
            return;
        }
        PetBean petBean = initSelectPet();
        selectPet(petBean);
    }

    private void initBundle() {
        Bundle mBundle = getArguments();
        if (mBundle != null) {
            // Unchecked cast. A missing "pets" entry leaves null here, which the check below
            // replaces.
            mAllPetList = (List<PetBean>) mBundle.getSerializable("pets");
        }
        // Substituting an empty list keeps the later size() calls from hitting null while the
        // activity closes.
        if (mAllPetList == null || mAllPetList.isEmpty()) {
            mAllPetList = new ArrayList<>();
            getActivity().finish();
        }
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) mFragmentView.findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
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
        // The picker toggle is wired only when there are two or more pets. With one pet, the
        // avatar has no click listener at all.
        if (mAllPetList.size() == 1) {
            //如果只有一只宠物,那就不显示这三角了
            mFragmentView.findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        } else {
            mFragmentView.findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mPublicPetIcon.setOnClickListener(new OnNotFastClickListener() {

                @Override
                public void onSafeClickNotFast(View v) {
                    switchPetsListShown();
                }
            });
        }
        mTitleBar.setRightView(PetStringUtil.getString(R.string.pet_text_377));
        // Opens the calendar with request code 1. onSafeActivityResult accepts the result only for
        // that code.
        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                PetCalendarActivity.launchForTrack(getActivity(), mChoosePet.id, mSelectTime, 1);
                HardwareStatistics.addStatisticEvent(10003018);
            }
        });
    }

    private void initMapView(Bundle savedInstanceState) {
        // AmapUtils receives the saved state and the map view id, and owns creation of the MapView
        // that the lifecycle methods below forward to.
        mAmapUtils = new AmapUtils(getActivity(), savedInstanceState, R.id.mapview);
        mMapView = mAmapUtils.getMapView();
        mAMap = mMapView.getMap();
        mAMap.setMapTextZIndex(2);
    }

    private void initView() {
        mTrackIcon = (ImageView) mFragmentView.findViewById(R.id.track_icon);
        mTrackText = (TextView) mFragmentView.findViewById(R.id.track_text);
        mChoosePetLayout = mFragmentView.findViewById(R.id.pets_recycler_view_layout);
        mChoosePetLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                hidePets();
            }
        });
        mTrackLayout = mFragmentView.findViewById(R.id.track_layout);
        mTrackLayout.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // mPolyline exists only for multi-point tracks, and mPetMarker appears only after
                // the avatar download completes. A tap before both exist does nothing.
                if (mPolyline == null || mPetMarker == null) {
                    return;
                }
                // One button serves as both play and pause. It starts or resumes when there is no
                // runnable or it is stopped or paused; otherwise it pauses the running one.
                if (mTrackRunnable == null || mTrackRunnable.isStop() || mTrackRunnable.isPause()) {
                    track();
                } else {
                    mTrackRunnable.pauseDraw();
                }
                HardwareStatistics.addStatisticEvent(10003019);
            }
        });
        mRecyclerView = (GridView) mFragmentView.findViewById(R.id.pets_recycler_view);

        //行列计算
        int maxWidth = ScreenUtils.dp2px(getContext(), mAllPetList.size() * 72);
        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        int desWidth = Math.min(maxWidth, screenWidth);
        ViewGroup.LayoutParams layoutParams = mRecyclerView.getLayoutParams();
        layoutParams.width = desWidth;
        mRecyclerView.setLayoutParams(layoutParams);

        int column = mAllPetList.size() > 4 ? 4 : mAllPetList.size();
        int columWidth = 0;
        // Column count is zero only for an empty list. This guard avoids dividing by zero.
        if (column > 0) {
            columWidth = desWidth / column;
        }
        mRecyclerView.setColumnWidth(columWidth);
        mRecyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PetBean item = (PetBean) parent.getAdapter().getItem(position);
                if (item != null) {
                    // Choosing a different pet resets the day to the start of today and moves the
                    // pager there. Re-tapping the current pet keeps the date, and selectPet then
                    // does nothing, so the picker stays open.
                    if (mChoosePet == null || item.id != mChoosePet.id) {
                        mSelectTime = PetTimeUtils.getDayMills(System.currentTimeMillis());
                        mDateSwitchViewPager.refreshSelect(mSelectTime);
                    }
                    selectPet(item);
                    // Runs after selectPet, so any page loads the pager triggers already see the
                    // new mChoosePet in loadDateTrackData.
                    mDateSwitchViewPager.reInit();
                }
            }
        });

        mDateSwitchViewPager = (DateSwitchViewPager) mFragmentView.findViewById(R.id.date_switch);
        // The pager starts on the start of today, matching the default day used for the first
        // fetch.
        mDateSwitchViewPager.refreshSelect(PetTimeUtils.getDayMills(System.currentTimeMillis()));
        mDateSwitchViewPager.setOnDateSelectListener(new DateSwitchViewPager.DateListener() {
            @Override
            public void onDateSelect(long timeMillss) {
                // A picked date refetches the track for the same pet. Page instantiation only
                // loads the per-page history marks.
                selectDate(timeMillss);
            }

            @Override
            public void onViewInstantiate(DateSwitchViewPager.SimpleCalendarPageHolder view, long startTime, long endTime) {
                loadDateTrackData(view, startTime, endTime);
            }
        });


        mPetsRecyclerAdapter = new PetsRecyclerAdapter();
        mRecyclerView.setAdapter(mPetsRecyclerAdapter);
    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean isCache) {
        super.onGetClientLocation(clientLatLng, isCache);
        if (clientLatLng != null) {
            LatLng latLng = new LatLng(clientLatLng.latitude, clientLatLng.longitude);
            CameraUpdate cameraUpdate = CameraUpdateFactory.changeLatLng(latLng);
            mAMap.animateCamera(cameraUpdate, 300, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    CameraUpdate updateZoomUpdate = CameraUpdateFactory.zoomTo(18);
                    mAMap.animateCamera(updateZoomUpdate);
                }

                public void onCancel() {
                }
            });
        }
    }

    /**
     * Shows the avatar in place of the title text and clears any title bar click. Icons beginning
     * with "http" are rewritten by getWebP160PicUrl; any other string is parsed unchanged.
     */
    public void refreshDefaultPetIcon(PetBean petBean) {
        if (petBean == null) {
            return;
        }
        mPublicPetIcon.setVisibility(View.VISIBLE);
        mTitleBar.setTitleViewIsGone();
        mTitleBar.setOnClickListener(null);
        String avatar = petBean.icon;
        if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
            avatar = ImageDisplayer.getWebP160PicUrl(avatar);
        }
        mPublicPetIcon.setImageURI(UriUtils.parseUri(avatar));
    }

    private boolean isPetsShow() {
        return isPetsShow;
    }

    private void switchPetsListShown() {
        if (!isPetsShow()) {
            showPets();
        } else {
            hidePets();
        }
    }

    private void showPets() {
        isPetsShow = true;
        // With a single value, ObjectAnimator animates from the current translationY to this
        // absolute offset: 421dp in full screen, 396dp otherwise. hidePets moves it to -421dp, and
        // this brings it back down.
        ObjectAnimator showPropertyAnimator = ObjectAnimator.ofFloat(mChoosePetLayout,
                "translationY", ScreenUtils.dp2px(getContext(), Helper.isFullScreen() ? 421 : 396));
        showPropertyAnimator.addListener(new Animator.AnimatorListener() {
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
        showPropertyAnimator.start();
        // The background is shown at once, so a tap anywhere outside the grid closes the picker.
        mBackgroundView.setVisibility(View.VISIBLE);
        // Redrawing the rows refreshes the selection mark for the current mChoosePet.
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    private void hidePets() {
        mTitleBar.setTitleViewIsGone();
        mPublicPetIcon.setVisibility(View.VISIBLE);
        isPetsShow = false;
        ObjectAnimator hidePropertyAnimator = ObjectAnimator.ofFloat(mChoosePetLayout,
                "translationY", -ScreenUtils.dp2px(getContext(), 421));
        hidePropertyAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The layout is hidden only once it has slid out of view. The background below is
                // removed immediately.
                mChoosePetLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        hidePropertyAnimator.start();
        mBackgroundView.setVisibility(View.GONE);
    }

    /**
     * 初始化选择的宠物
     */
    private PetBean initSelectPet() {
        // A stored value of -1 means no pet was saved for this account. A saved id missing from
        // the list falls back to the first pet. For example, stored id 7 with pets 3 and 5 returns
        // pet 3. The list must be non-empty.
        long lastChoicePetId = HardwarePreferencesStore.getLastChoiceTrackPet(getLoginAccount());

        PetBean selectPet;
        if (lastChoicePetId != -1) {
            for (PetBean p : mAllPetList) {
                if (p.id == lastChoicePetId) {
                    selectPet = p;
                    return selectPet;
                }
            }
            selectPet = mAllPetList.get(0);
        } else {
            selectPet = mAllPetList.get(0);
        }
        return selectPet;
    }

    //选中宠物
    private void selectPet(PetBean petBean) {
        if (petBean == null) {
            return;
        }

        // Only a pet with a different id refreshes the icon, closes the picker, stores the id for
        // initSelectPet to restore next time, and fetches its track.
        if (mChoosePet == null || petBean.id != mChoosePet.id) {
            mChoosePet = petBean;
            refreshDefaultPetIcon(mChoosePet);
            hidePets();
            HardwarePreferencesStore.saveLastChoiceTrackPet(getLoginAccount(), mChoosePet.id);
            getPetLocationList();
        }
    }

    private void getPetLocationList() {
        // Cancelling the previous location request first keeps an older, slower response from
        // drawing over a newer selection.
        cancelController(mLastGetPetLocationController);
        HardwareController.getInstance().getPetLocationList(getLoginAccount(), mChoosePet.id, mSelectTime, new Listener<LocationsBean>() {
            @Override
            public void onStart(Controller controller) {

                mLastGetPetLocationController = controller;
                // If the user dismisses the progress dialog, the running request is cancelled.
                getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_1207), new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        cancelController(mLastGetPetLocationController);
                    }
                });
                // The animation is stopped and all four overlays are removed before results
                // arrive. The drawing code below therefore starts from null references and creates
                // new overlays.
                stopDraw();
                if (mPetMarker != null) {
                    mPetMarker.remove();
                    mPetMarker = null;
                }
                if (mPolyline != null) {
                    mPolyline.remove();
                    mPolyline = null;
                }
                if (mMarkerStart != null) {
                    mMarkerStart.remove();
                    mMarkerStart = null;
                }
                if (mMarkerEnd != null) {
                    mMarkerEnd.remove();
                    mMarkerEnd = null;
                }
            }

            @Override
            public void onNext(Controller controller, LocationsBean locationsBean) {

                // Cleared first, so later cancel calls from onSafeRelease or the dialog do not
                // target a finished request.
                mLastGetPetLocationController = null;
                getDialogModule().dismissDialog();

                mTrackList.clear();
                mTrackList.addAll(locationsBean.getTrackLocationList());
                if (!mTrackList.isEmpty()) {
                    mTrackLayout.setVisibility(View.VISIBLE);
                    // The pet marker starts at the first track point, the same point the animation
                    // returns to when it stops.
                    setPetMarker(mTrackList.get(0));
                    setPolyline();
                } else {
                    handleNoData();
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {

                mLastGetPetLocationController = null;
                getDialogModule().dismissDialog();
                handleNoData();
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }

    private void setPetMarker(final TrackLocationBean trackLocationBean) {
        // The avatar from getS60PicUrl is downloaded as a circular bitmap. Only onNext is handled,
        // so a failed download leaves no pet marker, and the play button stays inert.
        PictureController.getInstance().downloadPicToCircularBitmap(getLoginAccount(), ImageDisplayer.getS60PicUrl(mChoosePet.icon), new Listener<Bitmap>() {
            @Override
            public void onNext(Controller controller, Bitmap bitmap) {
                if (mPetMarker == null) {
                    MarkerOptions markerOptions = new MarkerOptions();
                    // The avatar is merged over the blue background. If merging returns null, the
                    // plain avatar is used instead.
                    Bitmap newBitmap = BitmapUtils.montageBitmapWithBottomHorizontalCenter(bitmap, mBitmapDrawableBlue.getBitmap(), 25);
                    if (newBitmap != null) {
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(newBitmap));
                    } else {
                        markerOptions.icon(BitmapDescriptorFactory.fromBitmap(bitmap));
                    }
                    // The marker is centred on the point rather than bottom-anchored.
                    markerOptions.anchor(0.5f, 0.5f);
                    markerOptions.position(trackLocationBean.getLatLng());
                    mPetMarker = mAMap.addMarker(markerOptions);
                } else {
                    // An existing marker is only moved, not re-iconed. This is how stopDraw and
                    // the animation stop put it back at the first point.
                    mPetMarker.setPosition(trackLocationBean.getLatLng());
                }
            }
        });
    }

    private void handleNoData() {
        // INVISIBLE hides the play area but keeps its layout space.
        mTrackLayout.setVisibility(View.INVISIBLE);
        if (mPetMarker != null) {
            mPetMarker.remove();
            mPetMarker = null;
        }
        // Requests the device location so the map still centres somewhere. The result comes back
        // through onGetClientLocation.
        getLocationModule().getClientLocation(true, false, true, true);
    }

    private void loadDateTrackData(final DateSwitchViewPager.SimpleCalendarPageHolder view, long startTime, long endTime) {
        // The previous page request is cancelled even when no pet is chosen and nothing new is
        // started.
        cancelController(mLastController);
        if (mChoosePet == null) {
            return;
        }
        // The day range is sent as one string. For example, startTime 1000 and endTime 2000 become
        // "1000,2000". The controller is taken from the return value rather than onStart.
        mLastController = HardwareController.getInstance().getSportsHistory(getLoginAccount(), mChoosePet.id, startTime + "," + endTime, new Listener<List<Long>>() {
            @Override
            public void onCacheComplete(Controller controller, List<Long> longs) {
                // Cached and fresh results both bind to the same page holder, so the fresh list
                // replaces the cached one.
                view.bindData(longs);
            }

            @Override
            public void onNext(Controller controller, List<Long> longs) {
                view.bindData(longs);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                ToastUtils.show(getContext(), e.getDetail());
            }
        });
    }


    private void selectDate(long timeMillss) {
        // The pager's value is stored unchanged, then the track is refetched for the current pet.
        mSelectTime = timeMillss;
        getPetLocationList();
    }

    private void setPolyline() {
        // The list is non-empty here because onNext checks it. A single point is only centred: a
        // 300 ms pan, then zoom to level 16 when the pan finishes.
        if (mTrackList.size() < 2) {
            //只有一个点，仍然以宠物当前位置为中心
            CameraUpdate cu = CameraUpdateFactory.changeLatLng(mTrackList.get(0).getLatLng());
            mAMap.animateCamera(cu, 300, new AMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    CameraUpdate updateZoomUpdate = CameraUpdateFactory.zoomTo(16);
                    mAMap.animateCamera(updateZoomUpdate);
                }

                public void onCancel() {
                }
            });
        } else {
            //显示开始点
            if (mMarkerStart == null) {
                // A start marker left from an earlier track is reused by moving it. After
                // getPetLocationList's onStart has nulled it, a new one is added.
                MarkerOptions markerOptionsStart = new MarkerOptions();
                markerOptionsStart.position(mTrackList.get(0).getLatLng());
                markerOptionsStart.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.track_start));
                mMarkerStart = mAMap.addMarker(markerOptionsStart);
            } else {
                mMarkerStart.setPosition(mTrackList.get(0).getLatLng());
            }

            if (mPolyline == null) {
                PolylineOptions polylineOptions = new PolylineOptions();
                // The line is 8 wide, geodesic and opaque, with RGB 0x57, 0x88, 0xfe. Its points
                // are set right after.
                mPolyline = mAMap.addPolyline(polylineOptions.width(8).geodesic(true).
                        color(Color.argb(0xFF, 0x57, 0x88, 0xfe)));
            }
            // Every track point goes into the line in list order. For points A, B and C, the line
            // runs A-B-C, the start marker sits at A and the end marker at C.
            List<LatLng> latLngs = new ArrayList<>();
            for (TrackLocationBean t : mTrackList) {
                latLngs.add(t.getLatLng());
            }
            mPolyline.setPoints(latLngs);
            LogUtils.e("wrh", mPolyline.getPoints().isEmpty());

            //显示结束点
            if (mMarkerEnd == null) {
                MarkerOptions markerOptionsEnd = new MarkerOptions();
                markerOptionsEnd.position(mTrackList.get(mTrackList.size() - 1).getLatLng());
                markerOptionsEnd.icon(BitmapDescriptorFactory
                        .fromResource(R.drawable.track_end));
                mMarkerEnd = mAMap.addMarker(markerOptionsEnd);
            } else {
                mMarkerEnd.setPosition(mTrackList.get(mTrackList.size() - 1).getLatLng());
            }

            // The camera jumps without animation to a box enclosing all points, with 48dp of
            // padding so the start and end markers are not cut off at the edges.
            LatLngBounds.Builder b = new LatLngBounds.Builder();
            for (TrackLocationBean t : mTrackList) {
                b.include(t.getLatLng());
            }
            CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(b.build(), ScreenUtils.dp2px(getContext(), 48));
            mAMap.moveCamera(cu);
        }
    }

    private void track() {
        //绘制动画
        if (mTrackRunnable == null) {
            mTrackRunnable = new TrackRunnable();
            // The callbacks may come from the executor thread, so each one posts its view work to
            // the UI thread. onStart shows the pause state; onStop and onPause show the play
            // state, and onStop also puts the marker back at the first point.
            mTrackRunnable.setOnTrackRunnableListener(new TrackRunnable.OnTrackRunnableCallback() {
                @Override
                public void onStart() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTrackIcon(false);
                        }
                    });
                }

                @Override
                public void onStop() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTrackIcon(true);
                            if (!mTrackList.isEmpty()) {
                                setPetMarker(mTrackList.get(0));
                            }
                        }
                    });
                }

                @Override
                public void onPause() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            setTrackIcon(true);
                        }
                    });

                }

                @Override
                public Marker getPetMarker() {
                    return mPetMarker;
                }

                @Override
                public Polyline getPolyline() {
                    return mPolyline;
                }
            });
        }
        // The same instance is executed again on resume, so a paused runnable continues rather
        // than restarting.
        AsyncExecutor.getInstance().execute(mTrackRunnable);
    }

    /**
     * Used before every fetch, on stop and on release. It ends and discards the animation,
     * restores the play icon and returns the marker to the first point of the current list.
     */
    private void stopDraw() {
        if (mTrackRunnable != null) {
            mTrackRunnable.stopDraw();
            mTrackRunnable = null;
        }
        setTrackIcon(true);
        if (!mTrackList.isEmpty()) {
            setPetMarker(mTrackList.get(0));
        }
    }

    private void setTrackIcon(final boolean isStop) {

        // Posted to the UI thread so that both the animation callbacks and UI-thread callers can
        // use it. A true isStop shows the track_on drawable, and false shows track_stop.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (isStop) {
                    mTrackText.setText(PetStringUtil.getString(R.string.pet_text_1151));
                    mTrackIcon.setBackgroundResource(R.drawable.track_on);
                } else {
                    mTrackText.setText(PetStringUtil.getString(R.string.pet_text_336));
                    mTrackIcon.setBackgroundResource(R.drawable.track_stop);
                }
            }
        });
    }

    @Override
    public void onSafeResume() {
        super.onSafeResume();
        // AMap's MapView must be given the host's resume, pause, save and destroy calls to manage
        // its rendering and state.
        mMapView.onResume();
    }

    @Override
    public void onSafePause() {
        super.onSafePause();
        mMapView.onPause();
    }

    @Override
    public void onSafeStop() {
        super.onSafeStop();
        // Leaving the screen ends any running track animation.
        stopDraw();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Stops the animation and cancels both outstanding requests, so no callback arrives after
        // release.
        stopDraw();
        cancelController(mLastGetPetLocationController);
        cancelController(mLastController);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onSafeDestroy() {
        super.onSafeDestroy();
        // The null check covers the case where the view, and with it the map, was never created.
        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        // Code 1 matches the launchForTrack call. A missing "time" extra defaults to 0. This only
        // floors the day and moves the pager; no fetch is started here.
        if (requestCode == 1 && resultCode == 1) {
            long timeMills = data.getLongExtra("time", 0);
            mSelectTime = PetTimeUtils.getDayMills(timeMills);
            mDateSwitchViewPager.refreshSelect(mSelectTime);
        }
    }

    /**
     * Adapts mAllPetList for the pet grid, using the position as the item id.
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
            PetViewHolder petViewHolder = null;
            // Rows are reused through the view tag, so every field below is reset on each bind.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_public_share_pet_list_item, parent, false);
                petViewHolder = new PetViewHolder(convertView);
                convertView.setTag(petViewHolder);
            } else {
                petViewHolder = (PetViewHolder) convertView.getTag();
            }
            PetBean petBean = mAllPetList.get(position);
            String avatar = petBean.icon;
            if (!TextUtils.isEmpty(avatar) && avatar.indexOf("http") == 0) {
                avatar = ImageDisplayer.getWebP160PicUrl(avatar);
            }
            petViewHolder.icon.setImageURI(UriUtils.parseUri(avatar));
            // The selected pet gets the hierarchy resource and a visible select mark. Other rows
            // reset both, because a recycled row would otherwise keep the previous selection look.
            if (mChoosePet != null && mChoosePet.id == petBean.id) {
                petViewHolder.icon.setDraweeHierarchy(R.drawable.cc507daf, RoundingParams.asCircle());
                petViewHolder.selectView.setVisibility(View.VISIBLE);
            } else {
                petViewHolder.icon.setDraweeHierarchy(0, RoundingParams.asCircle());
                petViewHolder.selectView.setVisibility(View.GONE);
            }
            petViewHolder.name.setText(petBean.name);
            return convertView;
        }
    }

    /**
     * Holds the avatar, name and select mark of one grid row, looked up once when the row is
     * inflated.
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

}

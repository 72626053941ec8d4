/*
 * Shows one pet's walking session for today: a list of poo-time groups under a header item that
 * ends walks and records poos, the weather with a walk-index star rating, and a switcher between
 * the account's pets. On creation it reads the pet list and the last walk total from the intent
 * and picks the remembered pet. It then uses a walk stored in WalkPetManager when one applies, and
 * otherwise loads today's records from LiuliuController. A finished walk is uploaded; success
 * clears the stored walk and updates the day total, while failure leads to a retry dialog. Two
 * flags keep that retry dialog from appearing while the auto-end tip is still open.
 */
package dravidor.client.android.hardware.ui.liuliu;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.dialog.DraviDorDialogBuilder;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.PooTimeBean;
import dravidor.client.android.hardware.library.bean.PooTimeListBean;
import dravidor.client.android.hardware.library.bean.PoosTimeListBean;
import dravidor.client.android.hardware.library.bean.WalkPetBean;
import dravidor.client.android.hardware.library.bean.WeathInfoBean;
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuMainDataChangeEvent;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuUploadWalkEvent;
import dravidor.client.android.hardware.library.location.ClientLatLng;
import dravidor.client.android.hardware.library.store.local.sharepre.LiuliuPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.module.LocationModule;
import dravidor.client.android.hardware.ui.liuliu.adapteritem.LiuliuWalkPetHeadItem;
import dravidor.client.android.hardware.ui.liuliu.adapteritem.LiuliuWalkPetItem;
import dravidor.client.android.hardware.ui.liuliu.manager.WalkPetManager;
import dravidor.client.android.hardware.uilibrary.publicview.PetListSlideView;
import dravidor.client.android.hardware.uilibrary.publicview.StarsView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LiuliuWalkPetActivity extends PetstarActivity {

    /**
     * Pets passed in by launch; onSafeCreate finishes the activity when this is null or empty, so
     * later code may index element 0.
     */
    private List<PetBean> mPetList;
    /**
     * Pet whose data is on screen; the header, the switcher highlight and the back dialog all read
     * it, and a switch is committed only once the new pet's data has been shown.
     */
    private PetBean mSelectPet;

    private TextView mTemperatureTv;
    private StarsView mStarsView;
    private RecyclerView mRecyclerView;
    /**
     * Header row of the list; the adapter returns this one instance as its head item, and it is
     * released in onSafeRelease.
     */
    private LiuliuWalkPetHeadItem mHeadItem;
    private PoosAdapter mAdapter;
    private PetListSlideView mPetChoiceView;
    private FrescoImageView mSelectPetIcon;

    /**
     * Today's walked total for the selected pet. It starts from the intent, is replaced by a
     * stored walk or a server result, and grows after each successful upload of a walk begun
     * today.
     */
    private int mLastWalkTime;

    private Controller mPooController;
    private Controller mWeatherController;

    /**
     * Set when an upload fails and cleared when an upload starts; read when the auto-end tip is
     * confirmed, to decide whether the retry dialog is still owed.
     */
    private boolean mIsUploadWalkIntoError = false;
    /**
     * True while the auto-end tip is on screen, so a failed upload postpones its retry dialog
     * until that tip is confirmed.
     */
    private boolean mIsWalkEndTipShow = false;

    public static void launch(Activity activity, List<PetBean> petList, int lastWalkTime) {
        if (activity != null) {
            // The list is cast to Serializable for the extra, so a list type that does not
            // implement it fails here with a ClassCastException.
            activity.startActivity(new Intent(activity, LiuliuWalkPetActivity.class).putExtra("petList", (Serializable) petList).putExtra("walkTime", lastWalkTime));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mPetList = (List<PetBean>) getIntent().getSerializableExtra("petList");
        if (mPetList == null || mPetList.isEmpty()) {
            finish();
            return;
        }
        mLastWalkTime = getIntent().getIntExtra("walkTime", 0);
        // Must run before initView, which loads this pet's icon.
        mSelectPet = getSelectPet(mPetList);

        // Registered before onSafePostCreate asks for the location, whose answer arrives in
        // onGetClientLocation or onGetClientLocationError.
        registerModule(LocationModule.class);
        setContentView(R.layout.activity_liuliu_walk_pet);
        initTitleBar();
        // initView must precede initData, because initWalkPet fills mAdapter, which is created in
        // initView.
        initView();
        initData();
    }

    private void initData() {
        // A stored walk wins; the server is asked only when initWalkPet reports nothing usable
        // locally.
        if (!initWalkPet(mSelectPet)) {
            getPoosDetail(mSelectPet);
        }
    }

    /**
     * Returns true when a stored walk for this pet filled the list, and false when nothing is
     * stored or when the stored walk had ended and began before today. An ended walk is uploaded
     * at once without a progress dialog, and the auto-end tip is shown.
     */
    private boolean initWalkPet(PetBean selectPet) {
        boolean initLocal = true;
        WalkPetBean walkPet = WalkPetManager.getInstance().getWalkPetBean(selectPet.id);
        if (walkPet != null) {
            // The stored walk carries its own day total, which replaces the one from the intent.
            mLastWalkTime = walkPet.dayWalkTime;
            if (WalkPetManager.isWalkEnd(walkPet)) {
                // An automatically ended walk is recorded as lasting three hours
                walkPet.end = walkPet.begin + 3 * 60 * 60 * 1000;
                // Unlike begin and end, which are milliseconds, walkTime is in seconds: 3 * 60 *
                // 60 = 10800 seconds, against 10,800,000 ms added to begin.
                walkPet.walkTime = 3 * 60 * 60 ;
                if (isInToday(walkPet.begin)) {
                    mAdapter.setData(walkPet.poosTimes);
                    showWalkEndTip(walkPet);
                    uploadWalkInfo(walkPet, false);
                } else {
                    showWalkEndTip(walkPet);
                    uploadWalkInfo(walkPet, false);
                    // Records from an earlier day do not belong on today's list, so the caller
                    // fetches today's records instead.
                    initLocal = false;
                }
            } else {
                if (isInToday(walkPet.begin)) {
                    mAdapter.setData(walkPet.poosTimes);
                } else {
                    mAdapter.setData(walkPet.poosTimes);
                }
            }
        } else {
            initLocal = false;
        }
        return initLocal;
    }

    /**
     * Compares the day-start millis of begin with those of the server time, not the device clock.
     * A walk begun at 23:50 on the previous day has a different day start, so the result is false.
     */
    private boolean isInToday(long begin) {
        long todayBeginTimeStamp = PetTimeUtils.getDayMills(BaseApplication.getServerTime());
        long beginTimeStamp = PetTimeUtils.getDayMills(begin);
        return beginTimeStamp == todayBeginTimeStamp;
    }

    /**
     * The temperature text is shown as received and walkIndex sets the number of filled stars; a
     * null result leaves both views unchanged.
     */
    public void setWeatherInfo(WeathInfoBean weathInfoBean) {
        if (weathInfoBean != null) {
            mTemperatureTv.setText(weathInfoBean.temperature);
            mStarsView.setStars(weathInfoBean.walkIndex);
        }
    }

    private void showWalkEndTip(final WalkPetBean walkPetBean) {
        // Not cancelable, so only the positive button closes it. If an upload has failed while the
        // tip was open, that button then shows the retry dialog.
        new DraviDorDialogBuilder(getActivity()).content(PetStringUtil.getString(R.string.walking_pet_auto_end_tip)).cancelable(false).positiveText(PetStringUtil.getString(R.string.pet_text_508)).callback(
                new MaterialDialog.ButtonCallback() {
                    @Override
                    public void onPositive(MaterialDialog dialog) {
                        mIsWalkEndTipShow = false;
                        if (mIsUploadWalkIntoError) {
                            showReUploadTip(walkPetBean);
                        }
                    }
                }).show();
        // Set after show(), so an upload error arriving while the tip is open only records the
        // failure.
        mIsWalkEndTipShow = true;
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Requests the location once the activity is set up; every result passes to getWeather.
        getLocationModule().getClientLocation(true, false, true, true);
    }

    @Override
    public void onGetClientLocation(ClientLatLng clientLatLng, boolean b) {
        super.onGetClientLocation(clientLatLng, b);
        getWeather(clientLatLng);
    }

    @Override
    public void onGetClientLocationError(ClientException e) {
        super.onGetClientLocationError(e);
        // Only a wrapped IllegalAccessException shows a toast; other location errors get only the
        // superclass handling.
        if (e != null && e.getException() instanceof IllegalAccessException) {
            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_324));
        }
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        if (mHeadItem != null) {
            mHeadItem.release();
        }
    }

    /**
     * Returns the remembered pet if it is still in the list; otherwise returns the first pet and
     * remembers it. For example, a stored id of 7 with list ids 3 and 5 returns pet 3 and saves 3.
     */
    private PetBean getSelectPet(List<PetBean> petList) {
        long lastPetId = LiuliuPreferencesStore.getLiuliuLastPet(getLoginAccount());
        for (PetBean pet : petList) {
            if (pet.id == lastPetId) {
                return pet;
            }
        }
        lastPetId = petList.get(0).id;
        LiuliuPreferencesStore.saveLiuliuLastPet(getLoginAccount(), lastPetId);
        return petList.get(0);
    }

    private void getWeather(ClientLatLng clientLatLng) {
        // Cancels the previous weather request so that a response for an older location cannot
        // overwrite a newer one.
        cancelController(mWeatherController);
        // A null location sends 0 for both coordinates; both a cached result and a fresh result
        // update the views.
        registController(mWeatherController = LiuliuController.getInstance().getWeather(getLoginAccount(), clientLatLng == null ? 0 : clientLatLng.getLongLat(), clientLatLng == null ? 0 : clientLatLng.getLongLng(), new Listener<WeathInfoBean>() {

            @Override
            public void onCacheComplete(Controller controller, WeathInfoBean result) {
                super.onCacheComplete(controller, result);
                setWeatherInfo(result);
            }

            @Override
            public void onNext(Controller controller, WeathInfoBean result) {
                super.onNext(controller, result);
                setWeatherInfo(result);
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
            }
        }));
    }

    private void getPoosDetail(PetBean petBean) {
        cancelController(mPooController);
        // petBean may differ from mSelectPet when called from the switcher. Today is identified by
        // the day start of the server time.
        registController(mPooController = LiuliuController.getInstance().getPoosDetail(getLoginAccount(), petBean.id, PetTimeUtils.getDayMills(BaseApplication.getServerTime()), new Listener<PoosTimeListBean>() {

            @Override
            public void onCacheComplete(Controller controller, PoosTimeListBean result) {
                super.onCacheComplete(controller, result);
                // The cached records appear at once, but the selection is not switched yet. If the
                // pet differs, the switcher closes and the icon keeps showing the still-selected
                // pet.
                mLastWalkTime = result.walkTime;
                mAdapter.setData(result.poos);
                if (mSelectPet.id != petBean.id) {
                    mPetChoiceView.dismiss();
                    mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
                }
            }

            @Override
            public void onCacheFail(Controller controller) {
                super.onCacheFail(controller);
                // With no cache, a progress dialog stays up until onNext or onError dismisses it.
                getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.dialog_waitting_3), false);
            }

            @Override
            public void onNext(Controller controller, PoosTimeListBean result) {
                super.onNext(controller, result);
                getDialogModule().dismissDialog();
                mLastWalkTime = result.walkTime;
                mAdapter.setData(result.poos);
                // Only the fresh result commits a switch: it updates the selection, the remembered
                // pet and the icon, and posts LiuliuMainDataChangeEvent with the new pet.
                if (mSelectPet.id != petBean.id) {
                    mSelectPet = petBean;
                    mPetChoiceView.dismiss();
                    LiuliuPreferencesStore.saveLiuliuLastPet(getLoginAccount(), mSelectPet.id);
                    mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
                    EventBusUtil.getInstance().getCommonEventBus().post(new LiuliuMainDataChangeEvent(mSelectPet));
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                getDialogModule().dismissDialog();
                // On failure the error detail is toasted and the previous selection stays.
                ToastUtils.show(getContext(), error.getDetail());
            }
        }));
    }

    private void initView() {
        mTemperatureTv = (TextView) findViewById(R.id.tv_temperature);
        mStarsView = (StarsView) findViewById(R.id.view_stars);
        mStarsView.setDrawableId(R.drawable.star_yes, R.drawable.star_no);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));

        // The header reads the activity's state through these overrides each time it asks, so
        // changes to mLastWalkTime, mSelectPet or the list show up without being pushed to it.
        mHeadItem = new LiuliuWalkPetHeadItem(getActivity(), mRecyclerView) {

            @Override
            public int getLastWalkTime() {
                return mLastWalkTime;
            }

            @Override
            public PetBean getSelectPet() {
                return mSelectPet;
            }

            @Override
            public List<PooTimeListBean> getData() {
                return mAdapter.getData();
            }

            @Override
            public void onWalkEndClick(WalkPetBean bean) {
                // Ending a walk from the header uploads it with the progress dialog and success
                // toast.
                uploadWalkInfo(bean, true);
            }

            @Override
            public void onWalkBeginClick(WalkPetBean bean) {

            }

            @Override
            public void onPooTimesClick(WalkPetBean bean) {
                List<PooTimeListBean> pooTimeListBeens = mAdapter.getData();
                // Group 0 of the list holds the current walk's poo times. The walk's first poo
                // adds a new group at index 0, and each later poo adds the walk's last entry to
                // that group. For example, poos [120] adds group {120} on top; poos [120, 300]
                // then adds 300 to group 0.
                if (bean.poos.size() == 1) {
                    PooTimeListBean time = new PooTimeListBean();
                    time.data = new ArrayList<>();
                    PooTimeBean pooTime = new PooTimeBean();
                    pooTime.time = bean.poos.get(0).intValue();
                    time.data.add(pooTime);
                    pooTimeListBeens.add(0, time);
                    mAdapter.setData(pooTimeListBeens);
                } else {
                    PooTimeBean pooTime = new PooTimeBean();
                    pooTime.time = bean.poos.get(bean.poos.size() - 1).intValue();
                    pooTimeListBeens.get(0).data.add(pooTime);
                    mAdapter.setData(pooTimeListBeens);
                }
            }
        };
        // Starts empty; initData or getPoosDetail fills it.
        mAdapter = new PoosAdapter(null);
        mRecyclerView.setAdapter(mAdapter);

        mPetChoiceView = (PetListSlideView) findViewById(R.id.pet_choice_view);
        mPetChoiceView.dismiss();
        mSelectPetIcon = (FrescoImageView) findViewById(R.id.select_pet_icon);
        mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
        // With one pet there is nothing to switch, so the marker is hidden and the icon gets no
        // click listener.
        if (mPetList.size() == 1) {
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mSelectPetIcon.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View view) {
                    if (!mPetChoiceView.isShowing()) {
                        mPetChoiceView.show();
                    } else {
                        mPetChoiceView.dismiss();
                    }
                }
            });
        }
        mPetChoiceView.setPetList(mPetList);
        mPetChoiceView.setOnPetClickListener(new PetListSlideView.OnPetSlideListener() {

            @Override
            public void onPetClick(PetBean pet) {
                if (pet != null) {
                    // Tapping the pet already selected does nothing. With a stored walk the switch
                    // is committed here at once; otherwise getPoosDetail commits it when its fresh
                    // result arrives.
                    if (mSelectPet.id != pet.id) {
                        if (!initWalkPet(pet)) {
                            getPoosDetail(pet);
                        } else {
                            mSelectPet = pet;
                            mPetChoiceView.dismiss();
                            LiuliuPreferencesStore.saveLiuliuLastPet(getLoginAccount(), mSelectPet.id);
                            mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
                            EventBusUtil.getInstance().getCommonEventBus().post(new LiuliuMainDataChangeEvent(mSelectPet));
                        }
                    }
                }
            }

            @Override
            public boolean isPetSelect(PetBean pet) {
                // Decides which pet the switcher highlights; nothing is highlighted while no pet
                // is selected.
                return mSelectPet == null ? false : pet.id == mSelectPet.id;
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss() {

            }
        });
    }

    /**
     * Sends the walk's pet, begin, end, duration and poo times. isShowDialog is true for uploads
     * the user starts, which get a progress dialog and a success toast, and false for the silent
     * upload of an auto-ended walk.
     */
    private void uploadWalkInfo(final WalkPetBean bean, final boolean isShowDialog) {
        LiuliuController.getInstance().uploadWalkInfo(getLoginAccount(), bean.petId, bean.begin, bean.end, bean.walkTime, bean.poos, new Listener<Boolean>() {
            @Override
            public void onStart(Controller controller) {
                super.onStart(controller);
                mIsUploadWalkIntoError = false;
                if (isShowDialog) {
                    getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.dialog_waitting_3), false);
                }
            }

            @Override
            public void onNext(Controller controller, Boolean result) {
                super.onNext(controller, result);
                if (isShowDialog) {
                    getDialogModule().dismissDialog();
                    ToastUtils.show(getContext(), PetStringUtil.getString(R.string.upload_success));
                }
                // The stored walk is removed only after the server accepts it, so after a failure
                // it remains for a retry.
                WalkPetManager.getInstance().clearWalkPet(bean.petId);
                // Only a walk that began today adds to today's total; an upload for an earlier day
                // of the selected pet resets the list and reloads today's records.
                if (isInToday(bean.begin)) {
                    mLastWalkTime += bean.walkTime;
                    // Other screens get the new total, e.g. 1800 s walked so far plus a 600 s walk
                    // posts 2400.
                    EventBusUtil.getInstance().getCommonEventBus().post(new LiuliuUploadWalkEvent(mLastWalkTime));
                } else if (bean.petId == mSelectPet.id) {
                    mLastWalkTime = 0;
                    mAdapter.setData(null);
                    getPoosDetail(mSelectPet);
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                super.onError(controller, error);
                if (isShowDialog) {
                    getDialogModule().dismissDialog();
                }
                // The retry dialog appears now, or after the auto-end tip is confirmed if that tip
                // is still open.
                mIsUploadWalkIntoError = true;
                if (!mIsWalkEndTipShow) {
                    showReUploadTip(bean);
                }
            }
        });
    }

    private void showReUploadTip(final WalkPetBean bean) {
        getDialogModule().showTwoButtonDialog("", PetStringUtil.getString(R.string.network_fail), PetStringUtil.getString(R.string.upload_again), PetStringUtil.getString(R.string.exit_timing), false, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Retries with the progress dialog; a new failure brings this dialog back through
                // onError.
                uploadWalkInfo(bean, true);
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // Giving up discards the stored walk of the pet whose walk was being uploaded.
                WalkPetManager.getInstance().clearWalkPet(bean.petId);
                finish();
            }
        });
    }

    /**
     * The back arrow goes through the same check as the back key, while the right view finishes at
     * once without it.
     */
    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setRightView(PetStringUtil.getString(R.string.pet_text_723));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                showBackgroundDialog();
            }
        });
        titleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View view) {
                finish();
            }
        });
    }

    private void showBackgroundDialog() {
        // Only a stored walk that has not ended asks before leaving. One button leaves and keeps
        // the stored walk, the other clears it first; in any other case the screen simply closes.
        WalkPetBean walk = WalkPetManager.getInstance().getWalkPetBean(mSelectPet.id);
        if (walk != null && !WalkPetManager.isWalkEnd(walk)) {
            getDialogModule().showTwoBtnDialog(PetStringUtil.getString(R.string.exit_walk_pet_tip), PetStringUtil.getString(R.string.pet_text_1141), PetStringUtil.getString(R.string.pet_text_732), new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    finish();
                }
            }, new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                    WalkPetManager.getInstance().clearWalkPet(mSelectPet.id);
                    finish();
                }
            });
        } else {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // The back key is sent through the same leave check instead of finishing right away.
        showBackgroundDialog();
    }

    /**
     * Adapter whose list always starts with the shared header, followed by one row per poo-time
     * group.
     */
    public class PoosAdapter extends CommonRcvAdapter<PooTimeListBean> {

        protected PoosAdapter(List<PooTimeListBean> list) {
            super(list);
        }

        @Override
        public boolean hasHeadView() {
            return true;
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return mHeadItem;
        }

        @Override
        public AdapterItem<PooTimeListBean> onCreateItem(int viewType) {
            return new LiuliuWalkPetItem() {

                @Override
                public int getWalkTimes() {
                    // Each row sees the total number of groups, and 0 while mAdapter is not yet
                    // assigned.
                    return mAdapter == null ? 0 : mAdapter.getData().size();
                }
            };
        }
    }
}

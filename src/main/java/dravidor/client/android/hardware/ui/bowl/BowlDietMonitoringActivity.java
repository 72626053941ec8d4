/*
 * Shows a bowl diet-monitoring screen for one pet chosen from a pet list passed in the launch
 * intent, with three panels: grain barrel, daily diet statistics and pet weight statistics. On
 * create the activity reads the list, picks the pet last viewed for the logged-in account (or the
 * first pet), and wires the views. After create it registers with the common event bus and starts
 * one request per panel. Each request is rebuilt from scratch, cancelling the previous one,
 * whenever the user picks another pet or an event reports a change for the current pet.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.bean.BowlCurrentFoodBean;
import dravidor.client.android.hardware.library.bean.BowlDailyStatisticListBean;
import dravidor.client.android.hardware.library.bean.BowlFoodStoreBean;
import dravidor.client.android.hardware.library.bean.BowlPetWeightListBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.bowl.BowlGrainBarrelChangeEvent;
import dravidor.client.android.hardware.library.event.bowl.BowlPetWeightUpdateEvent;
import dravidor.client.android.hardware.library.event.bowl.FeedSettingEvent;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.library.utils.LanguageUtil;
import dravidor.client.android.hardware.ui.bowl.view.BowlDietStatisticsView;
import dravidor.client.android.hardware.ui.bowl.view.BowlGrainBarrelView;
import dravidor.client.android.hardware.ui.bowl.view.BowlWeightStatisticsView;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.publicview.PetListSlideView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * Holds the selected pet and one live request controller per panel, and reloads all three panels
 * from BowlController whenever that selection changes.
 */
public class BowlDietMonitoringActivity extends PetstarActivity {
    /**
     * Intent extra key shared by launch and onSafeCreate; both sides must use the same constant or
     * the list arrives as null and the screen closes at once.
     */
    private static final String EXTRA_PET_LIST = "petList";

    /**
     * A null activity is silently ignored. The list is sent as a Serializable extra, so its
     * runtime class must implement Serializable (for example ArrayList), or the cast throws
     * ClassCastException.
     */
    public static void launch(Activity activity, List<PetBean> petList) {
        if (activity != null) {
            Intent intent = new Intent(activity, BowlDietMonitoringActivity.class);
            intent.putExtra(EXTRA_PET_LIST, (Serializable) petList);
            activity.startActivity(intent);
        }
    }

    /**
     * Read once from the intent; onSafeCreate finishes the screen before any view setup when it is
     * null or empty, so later code can index element 0.
     */
    private List<PetBean> mPetList;
    /**
     * The pet every request and callback works on; it starts null and is assigned by initSelectPet
     * before initView reads its icon.
     */
    private PetBean mSelectPet;
    /**
     * Each controller field keeps the latest request of one panel only so it can be cancelled when
     * a new request for that panel replaces it.
     */
    private Controller mGrainBarrelController;
    private Controller mDietStatisticsController;
    private Controller mWeightStatisticsController;

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_bowl_diet_monitoring);
        // getSerializableExtra returns Object, so this cast is unchecked; an extra that is not a
        // List fails here with ClassCastException.
        mPetList = (List<PetBean>) getIntent().getSerializableExtra(EXTRA_PET_LIST);
        if (mPetList == null || mPetList.isEmpty()) {
            finish();
            return;
        }
        // Must run before initView, which reads mSelectPet.getSmallIconUri() without a null check.
        initSelectPet();
        initTitleBar();
        initView();
    }

    /**
     * Restores the pet saved for this account. Example: with a saved id 7 and a list holding ids 3
     * and 5, no match is found, pet 3 is chosen and 3 replaces 7 in the store. The outer null
     * check makes repeat calls keep the current choice.
     */
    private void initSelectPet() {
        if (mSelectPet == null) {
            long tempPetId = BowlPreferencesStore.getLastDietMonitoringPet(getLoginAccount());
            // A stored value of -1 is treated as no saved choice, which falls through to the first
            // pet.
            if (tempPetId != -1) {
                for (PetBean tempPetBean : mPetList) {
                    if (tempPetBean.id == tempPetId) {
                        this.mSelectPet = tempPetBean;
                        break;
                    }
                }
                // Still null here means the saved pet is no longer in the list passed in.
                if (mSelectPet == null) {
                    mSelectPet = mPetList.get(0);
                    BowlPreferencesStore.saveLastDietMonitoringPet(getLoginAccount(), mSelectPet.id);
                }
            } else {
                mSelectPet = mPetList.get(0);
                BowlPreferencesStore.saveLastDietMonitoringPet(getLoginAccount(), mSelectPet.id);
            }
        }
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Registration happens after create, so events posted before this point do not reach the
        // handlers below.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        // All three panels load on entry with the pet that initSelectPet chose.
        getGrainBarrelRequest();
        getDietStatisticsRequest();
        getWeightStatisticsRequest();
    }

    @Override
    protected void onSafeResume() {
        super.onSafeResume();
        // Checked on each resume rather than once, so a locale change made while another screen
        // was on top applies on return: VISIBLE for the condition LanguageUtil.isCNWithCountry
        // reports, GONE otherwise.
        checkGrainBarrelViewVisibility();
    }

    private void checkGrainBarrelViewVisibility() {
        if (LanguageUtil.isCNWithCountry()) {
            mBowlGrainBarrelView.setVisibility(View.VISIBLE);
        } else {
            mBowlGrainBarrelView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        // Pairs with the registration in onSafePostCreate so the bus releases this activity when
        // it is destroyed.
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Does nothing when no pet is selected. The other two request methods follow the same cancel,
     * create, register order for their own panel.
     */
    private void getGrainBarrelRequest() {
        if (mSelectPet != null) {
            // The old controller is passed to cancelController before the field is overwritten,
            // because after that the activity keeps no reference to it.
            cancelController(mGrainBarrelController);
            mGrainBarrelController = BowlController.getInstance().getFoodStore(getLoginAccount(), mSelectPet.id, new Listener<BowlFoodStoreBean>() {

                @Override
                public void onCacheComplete(Controller controller, BowlFoodStoreBean bean) {
                    super.onCacheComplete(controller, bean);
                    // The cache result and the onNext result both go into the same view, so
                    // whichever comes later replaces what the other one showed.
                    mBowlGrainBarrelView.setData(bean);
                }

                @Override
                public void onNext(Controller controller, BowlFoodStoreBean bean) {
                    super.onNext(controller, bean);
                    mBowlGrainBarrelView.setData(bean);
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    super.onError(controller, exception);
                    // On error the panel keeps whatever data it showed last, and only a toast with
                    // the exception detail is shown.
                    ToastUtils.show(getContext(), exception.getDetail());
                }
            });
            registController(mGrainBarrelController);
        }
    }

    private void getDietStatisticsRequest() {
        if (mSelectPet != null) {
            cancelController(mDietStatisticsController);
            // Diet panel data for the last ten days of the selected pet, delivered through the
            // same cache-then-next listener shape as the grain barrel request.
            mDietStatisticsController = BowlController.getInstance().getLastTenDaysDailyStatistics(getLoginAccount(), mSelectPet.id, new Listener<BowlDailyStatisticListBean>() {

                @Override
                public void onCacheComplete(Controller controller, BowlDailyStatisticListBean bean) {
                    super.onCacheComplete(controller, bean);
                    mBowlDietStatisticsView.setData(bean);
                }

                @Override
                public void onNext(Controller controller, BowlDailyStatisticListBean bean) {
                    super.onNext(controller, bean);
                    mBowlDietStatisticsView.setData(bean);
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    super.onError(controller, exception);
                    ToastUtils.show(getContext(), exception.getDetail());
                }
            });
            registController(mDietStatisticsController);
        }
    }

    private void getWeightStatisticsRequest() {
        if (mSelectPet != null) {
            cancelController(mWeightStatisticsController);
            // Weight history for the selected pet; BowlPetWeightUpdateEvent reissues this request
            // when that pet's weight changes.
            mWeightStatisticsController = BowlController.getInstance().getLastTenDaysPetWeight(getLoginAccount(), mSelectPet.id, new Listener<BowlPetWeightListBean>() {

                @Override
                public void onCacheComplete(Controller controller, BowlPetWeightListBean bean) {
                    super.onCacheComplete(controller, bean);
                    mBowlWeightStatisticsView.setData(bean);
                }

                @Override
                public void onNext(Controller controller, BowlPetWeightListBean bean) {
                    super.onNext(controller, bean);
                    mBowlWeightStatisticsView.setData(bean);
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    super.onError(controller, exception);
                    ToastUtils.show(getContext(), exception.getDetail());
                }
            });
            registController(mWeightStatisticsController);
        }
    }

    /**
     * The back arrow only finishes this activity; nothing is saved here because the pet choice is
     * stored as soon as it changes.
     */
    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
    }

    private BowlGrainBarrelView mBowlGrainBarrelView;
    private BowlDietStatisticsView mBowlDietStatisticsView;
    private BowlWeightStatisticsView mBowlWeightStatisticsView;
    private PetListSlideView mPetChoiceView;
    private FrescoImageView mSelectPetIcon;

    private void initView() {
        mBowlGrainBarrelView = (BowlGrainBarrelView) findViewById(R.id.bowlGrainBarrelView);
        mBowlDietStatisticsView = (BowlDietStatisticsView) findViewById(R.id.bowlDietStatisticsView);
        mBowlWeightStatisticsView = (BowlWeightStatisticsView) findViewById(R.id.bowlWeightStatisticsView);
        // Each click handler opens a follow-up screen for the current pet and records a statistic
        // event; the ones that check mSelectPet do nothing without a selection.
        mBowlGrainBarrelView.setGrainBarreCallback(new BowlGrainBarrelView.GrainBarreCallback() {
            @Override
            public void onGrainBarrelOnClick() {

            }

            @Override
            public void onNotEnoughPointClick() {
                if (mSelectPet != null) {
                    // The food stored for this pet and account is turned into the web page address
                    // that opens with the staple-food choice title.
                    BowlCurrentFoodBean currentFoodBean = BowlPreferencesStore.getPetFood(getLoginAccount(), mSelectPet.id);
                    PublicWebViewActivity.launch(BowlDietMonitoringActivity.this,
                            WebUrlConfig.getStapleFoodUrl(currentFoodBean),
                            getString(R.string.choice_staple_food));
                    HardwareStatistics.addStatisticEvent(11004065);
                }
            }

            @Override
            public void onStapleFoodClick() {
                if (mSelectPet != null) {
                    BowlStapleFoodSettingActivity.launchFromBowl(getActivity(), mSelectPet.id);
                    HardwareStatistics.addStatisticEvent(11004064);
                }
            }

            @Override
            public void onExpertsRecommendOnClick() {
                WeightUpdateActivity.launch(getActivity(), mSelectPet);
                HardwareStatistics.addStatisticEvent(11004069);
            }

            @Override
            public void onGoToAddClick() {
                BowlStapleFoodSettingActivity.launchFromBowl(getActivity(), mSelectPet.id);
            }
        });
        // The diet view asks this callback for the pet's weight and age as well as reporting
        // clicks, so what it shows depends on mSelectPet at the moment it calls.
        mBowlDietStatisticsView.setDietStatisticsCallback(new BowlDietStatisticsView.DietStatisticsCallback() {
            @Override
            public void onDietStatisticsClick(String petFoodInformation) {
                if (mSelectPet != null && mPetList != null && !mPetList.isEmpty()) {
                    BowlDietStatisticsDetailActivity.launch(getActivity(), mSelectPet, mPetList);
                    HardwareStatistics.addStatisticEvent(11004066);
                }
            }

            @Override
            public void onDietaryRangeSettingClick(String dietaryRange) {
                if (mSelectPet != null && !mPetList.isEmpty()) {
                    FeedSettingActivity.launch(getActivity(), mSelectPet.id, dietaryRange);
                    HardwareStatistics.addStatisticEvent(11004068);
                }
            }

            @Override
            public void onDayClick(Long date) {
                if (mSelectPet != null && !mPetList.isEmpty()) {
                    BowlDailyFeedDetailActivity.launch(getActivity(), mSelectPet, date);
                }
            }

            @Override
            public float getPetWeight() {
                // Returns 0 when no pet is selected; weightRecord is changed in place by the
                // weight-update event below.
                return mSelectPet == null ? 0 : mSelectPet.weightRecord;
            }

            @Override
            public boolean isPetBornLessThanTwoMonth() {
                if (mSelectPet != null) {
                    // Server time is used instead of the device clock. The limit is 1000 × 60 × 24
                    // × 60 × 60 = 5,184,000,000 ms, that is 60 days, compared with the birthday in
                    // the same millisecond scale.
                    long serverDate = BaseApplication.getServerTime();
                    //判断出生的时间不足2个月
                    if (serverDate - mSelectPet.birthday < 1000L * (60L * 24 * 60 * 60)) {
                        return true;
                    }
                }
                return false;
            }

            @Override
            public void onAddPetWeightClick() {
                if (mSelectPet != null) {
                    WeightUpdateActivity.launch(getActivity(), mSelectPet);
                }
            }
        });
        mBowlWeightStatisticsView.setWeightStatisticsCallback(new BowlWeightStatisticsView.WeightStatisticsCallback() {
            @Override
            public void onWeightStatisticsClick() {
                if (mSelectPet != null && mPetList != null && !mPetList.isEmpty()) {
                    BowlWeightStatisticsDetailActivity.launch(getActivity(), mSelectPet, mPetList);
                    HardwareStatistics.addStatisticEvent(11004067);
                }
            }
        });
        mPetChoiceView = (PetListSlideView) findViewById(R.id.pet_choice_view);
        // The chooser starts hidden and is opened only by tapping the pet icon.
        mPetChoiceView.dismiss();
        mSelectPetIcon = (FrescoImageView) findViewById(R.id.select_pet_icon);
        mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
        // With a single pet the indicator becomes INVISIBLE, which keeps its layout space, and the
        // icon gets no click listener, so the chooser cannot be opened.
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
        // The chooser lists the same objects as mPetList, so a pet it returns can be compared by
        // id with mSelectPet.
        mPetChoiceView.setPetList(mPetList);
        mPetChoiceView.setOnPetClickListener(new PetListSlideView.OnPetSlideListener() {
            @Override
            public void onPetClick(PetBean pet) {
                // Tapping the pet already selected does nothing and leaves the chooser open; any
                // other pet is saved, shown and reloaded into all three panels.
                if (pet != null && mSelectPet.id != pet.id) {
                    mSelectPet = pet;
                    mPetChoiceView.dismiss();
                    // Saved before reloading so the next launch of this screen starts on this pet
                    // even if the requests fail.
                    BowlPreferencesStore.saveLastDietMonitoringPet(getLoginAccount(), mSelectPet.id);
                    mSelectPetIcon.setImageURI(mSelectPet.getSmallIconUri());
                    getGrainBarrelRequest();
                    getDietStatisticsRequest();
                    getWeightStatisticsRequest();
                }
            }

            @Override
            public void onShow() {

            }

            @Override
            public void onDismiss() {

            }

            // Lets the chooser mark the current pet by id; with no selection nothing is marked.
            @Override
            public boolean isPetSelect(PetBean pet) {
                if (mSelectPet != null) {
                    return pet.id == mSelectPet.id;
                }
                return false;
            }
        });
    }

    // 更新各种状态
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BowlGrainBarrelChangeEvent event) {
        // Reloads the grain barrel for the current pet whatever the event carries, since the
        // handler reads no field of it.
        getGrainBarrelRequest();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedSettingEvent event) {
        // Events about other pets are ignored; a matching feed setting reloads only the diet
        // panel.
        if (event != null && event.petId == mSelectPet.id) {
            getDietStatisticsRequest();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BowlPetWeightUpdateEvent event) {
        // A weight change for the current pet reloads both the diet and weight panels, since the
        // diet view also reads the weight through getPetWeight.
        if (event != null && event.petId == mSelectPet.id) {
            getDietStatisticsRequest();
            getWeightStatisticsRequest();
            // Updates the selected pet and then the matching entry in mPetList, so detail screens
            // launched later with this list get the new weight even if the two are separate
            // objects.
            mSelectPet.weightRecord = event.weight;
            for (PetBean pet : mPetList) {
                if (pet.id == event.petId) {
                    pet.weightRecord = event.weight;
                    break;
                }
            }
        }
    }
}

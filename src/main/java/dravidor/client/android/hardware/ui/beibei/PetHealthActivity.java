/*
 * Shows one pet's daily activity, sleep and consumption data in a three-row RecyclerView, with a
 * drop-down grid for switching pets and a swipeable date strip plus a calendar screen for
 * switching days. The selected pet (mSelectPet) and day (mSelectTime) feed loadHealthListData. Its
 * cached and then fresh HealthManageBean results pass through refreshChart into three prebuilt row
 * holders. Those holders start the shared HealthAnimController only when some row's data changed.
 * onSafeCreate must build the views and holders before onSafePostCreate registers on the EventBus,
 * sets today and starts the first loads. Bus events and returning screens mostly end in another
 * loadHealthListData call, while power-save and device-status dialogs are layered over the page.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.drawee.generic.RoundingParams;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.support.ImageDisplayer;
import callara.client.android.uilibrary.dialog.DraviDorDialogBuilder;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.java.BitUtils;
import callara.client.android.utils.java.UriUtils;

import java.io.Serializable;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.bean.BowlCurrentFoodBean;
import dravidor.client.android.hardware.library.bean.HealthManageBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.PetFoodBean;
import dravidor.client.android.hardware.library.bean.SettingNoticeBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.AccountPetWeightChangeEvent;
import dravidor.client.android.hardware.library.event.bowl.BowlGrainBarrelChangeEvent;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.library.store.local.sharepre.HardwarePreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.ui.beibei.view.DateSwitchViewPager;
import dravidor.client.android.hardware.ui.beibei.view.PetActiveView;
import dravidor.client.android.hardware.ui.beibei.view.PetConsumeView;
import dravidor.client.android.hardware.ui.beibei.view.PetSleepView;
import dravidor.client.android.hardware.ui.bowl.BowlStapleFoodSettingActivity;
import dravidor.client.android.hardware.ui.pet.me.EditPetInfoActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * 宠物健康页面
 */
public class PetHealthActivity extends PetstarActivity {

    /**
     * Request codes that onSafeActivityResult matches to decide how a returning screen's result is
     * applied.
     */
    public static final int REQUEST_CALENDAR = 1;
    public static final int REQUEST_PETFOOD = 2;
    public static final int REQUEST_PET_WEIGHT = 3;
    public static final int REQUEST_PET_RANK = 4;

    /**
     * Denominators for the two consume bars in ConsumeHolder.bindData: normalCost / 2500 and
     * sportsCost / 500 become the fractions handed to PetConsumeView.
     */
    public static final int MAX_BASE_CONSUME = 2500;
    public static final int MAX_SPORT_CONSUME = 500;

    private RecyclerView mListView;
    private View mBackGroundView;
    private FrescoImageView mSelectPetIcon;
    private PetsRecyclerAdapter mPetsRecyclerAdapter;

    /**
     * Pets received from the launching screen. It is non-empty once onSafeCreate passes its check,
     * and it backs both the pet grid and the weight lookup in ConsumeHolder.
     */
    private List<PetBean> mPetList;
    /**
     * True while the pet grid is slid down; the title icon click toggles between showPets and
     * hidePets on it.
     */
    private boolean mIsPetsShow = false;
    private PetBean mSelectPet;
    /**
     * Start-of-day millis of the viewed day, sent with every health request. It stays 0 until
     * onSafePostCreate sets today. It is usually normalised through getDayMills, but the date
     * strip callback stores the value it is given as is.
     */
    private long mSelectTime;
    /**
     * The health request last started, handed to cancelController before the next one starts.
     */
    private Controller mController;
    private LayoutInflater mLayoutInflater;
    /**
     * Latest HealthManageBean from cache or network, and null until the first result arrives. The
     * add-food click and the food and rank result handlers read it.
     */
    private HealthManageBean mHealthBean;

    private ActiveHolder mActiveHolder;
    private SimpleCalendarHolder mSimpleCalendarHolder;
    private SleepHolder mSleepHolder;
    private ConsumeHolder mConsumeHolder;
    /**
     * Shared by the sleep and consume views. refreshChart starts it when a load changed some row,
     * and onSafeRelease removes its listeners.
     */
    private HealthAnimController mAnimController;
    /**
     * Written by ConsumeHolder.bindData from the selected pet's weightRecord. While it is above
     * zero, AccountPetWeightChangeEvent is ignored.
     */
    private float mCurrentPetWeight = 0f;
    /**
     * True from showPowersaveDialog until either of its buttons is pressed. Progress-dialog show
     * and dismiss calls check it and skip their dialog module calls while it is set.
     */
    private boolean isShowPowerDialog = false;


    /**
     * 外部启动健康页面
     */
    public static void launch(Activity activity, List<PetBean> petList) {
        // The list is cast to Serializable for the extra, so the caller must pass a Serializable
        // List implementation or the cast throws ClassCastException. Without a pet extra,
        // initSelectPet chooses the pet.
        Intent intent = new Intent(activity, PetHealthActivity.class);
        intent.putExtra("petList", (Serializable) petList);
        activity.startActivity(intent);
    }

    public static void launch(Activity activity, List<PetBean> petList, PetBean pet) {
        Intent intent = new Intent(activity, PetHealthActivity.class);
        intent.putExtra("petList", (Serializable) petList);
        // An explicit pet takes priority over the stored last choice in initSelectPet.
        intent.putExtra("pet", pet);
        activity.startActivity(intent);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_health);
        // Both extras may be absent. A missing or empty list finishes the activity without
        // building any views, while a missing pet is filled in by initSelectPet.
        mSelectPet = (PetBean) getIntent().getSerializableExtra("pet");
        mPetList = (List<PetBean>) getIntent().getSerializableExtra("petList");
        if (mPetList != null && !mPetList.isEmpty()) {
            // initSelectPet must run first because the title icon set in initView and the active
            // icon set in initViewHolders both read mSelectPet.
            initSelectPet();
            initView();
            // HealthDataAdapter returns these holder instances from onCreateViewHolder rather than
            // inflating, so they have to be built here, before the list asks for rows.
            initViewHolders();
            initTitleBar();
        } else {
            finish();
        }
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Paired with the unregister call in onSafeRelease.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        // Today's start-of-day; the first health request below is made for this day.
        mSelectTime = PetTimeUtils.getDayMills(System.currentTimeMillis());
        // loadPowerData may raise the power-save prompt asynchronously, and the health callbacks
        // that follow check isShowPowerDialog each time they fire.
        loadPowerData();
        loadHealthListData();
    }

    private void initTitleBar() {
        TitleBar mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setRightView(PetStringUtil.getString(R.string.pet_text_377));
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });

        mTitleBar.setRightViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                // Opens the calendar on the currently viewed day; the chosen day comes back
                // through REQUEST_CALENDAR in onSafeActivityResult.
                PetCalendarActivity.launchForHealth(PetHealthActivity.this, mSelectPet.id, mSelectTime, REQUEST_CALENDAR);
                HardwareStatistics.addStatisticEvent(10003021);
            }
        });
    }

    private void initView() {
        mListView = (RecyclerView) findViewById(R.id.list);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this);
        mListView.setLayoutManager(layoutManager);
        mBackGroundView = findViewById(R.id.background);
        // The overlay only becomes visible in showPets, so a tap outside the grid closes it.
        mBackGroundView.setOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                hidePets();
            }
        });
        GridView mPetGridView = (GridView) findViewById(R.id.pets_recycler_view);
        mPetsRecyclerAdapter = new PetsRecyclerAdapter();
        mPetGridView.setAdapter(mPetsRecyclerAdapter);
        mLayoutInflater = getLayoutInflater();
        HealthDataAdapter mAdapter = new HealthDataAdapter();
        mSelectPetIcon = (FrescoImageView) findViewById(R.id.select_pet_icon);
        // With a single pet there is nothing to switch to, so the indicator is hidden and the
        // title icon gets no click listener.
        if (mPetList.size() == 1) {
            findViewById(R.id.choice_pet_point).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.choice_pet_point).setVisibility(View.VISIBLE);
            mSelectPetIcon.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    if (!mIsPetsShow) {
                        showPets();
                    } else {
                        hidePets();
                    }
                }
            });
        }
        refreshTitleIcon();
        mListView.setAdapter(mAdapter);

        // Grid width is 72dp per pet, capped at the screen width: 3 pets give 216dp, while 10 pets
        // ask for 720dp and get the screen width.
        int width = Math.min(ScreenUtils.dp2px(getContext(), mPetList.size() * 72), ScreenUtils.getScreenWidth(getContext()));
        ViewGroup.LayoutParams params = mPetGridView.getLayoutParams();
        params.width = width;
        mPetGridView.setLayoutParams(params);
        // Columns are the pet count capped at 4, and each column gets width / count, so 6 pets
        // split the capped width into 4 columns. Because the list is non-empty here, count is at
        // least 1; the zero guard only keeps the division defined.
        int count = mPetList.size() > 4 ? 4 : mPetList.size();
        int columnWidth = 0;
        if (count > 0) {
            columnWidth = width / count;
        }
        mPetGridView.setColumnWidth(columnWidth);

        mPetGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Switching pet resets the day to today and saves the choice for the next visit.
                // It then shows the overdue tip if the new pet's status calls for it, reloads the
                // rows, updates both icons and re-initialises the date strip for the new pet.
                PetBean pet = (PetBean) parent.getAdapter().getItem(position);
                if (pet != null) {
                    mSelectPet = pet;
                    mSelectTime = PetTimeUtils.getDayMills(System.currentTimeMillis());
                    mSimpleCalendarHolder.refreshSelect(mSelectTime);
                    hidePets();
                    HardwarePreferencesStore.saveLastChoiceHealthPet(getLoginAccount(), mSelectPet.id);
                    showOverdueTip();
                    loadHealthListData();
                    refreshTitleIcon();
                    refreshActiveIcon();
                    mSimpleCalendarHolder.dateSwitchViewPager.reInit();
                }
            }
        });
    }

    @Override
    protected void onSafePostResume() {
        super.onSafePostResume();
        // Re-checked on every resume, so returning from another screen shows the tip again while
        // onlineStatus is still 4.
        showOverdueTip();
    }

    private void initSelectPet() {
        // Choice order is the pet from the intent, then the stored last choice matched by id, then
        // the first pet. -1 from the store means nothing was saved, and a stored id that is no
        // longer in the list also falls back to the first pet.
        if (mSelectPet == null) {
            long petId = HardwarePreferencesStore.getLastChoiceHealthPet(getLoginAccount());
            if (petId != -1) {
                for (PetBean petBean : mPetList) {
                    if (petBean.id == petId) {
                        mSelectPet = petBean;
                        break;
                    }
                }
                if (mSelectPet == null) {
                    mSelectPet = mPetList.get(0);
                }
            } else {
                mSelectPet = mPetList.get(0);
            }
        }
    }

    private void initViewHolders() {
        //init progress holder
        mAnimController = new HealthAnimController();

        //init simple calendar holder
        mSimpleCalendarHolder = new SimpleCalendarHolder((DateSwitchViewPager) findViewById(R.id.date_switch));

        //init active layout
        mActiveHolder = new ActiveHolder(getLayoutInflater().inflate(R.layout.health_active_item, mListView, false));

        //init sleep layout
        mSleepHolder = new SleepHolder(getLayoutInflater().inflate(R.layout.health_sleep_item, mListView, false));
        // Both views share one HealthAnimController, so the single startAnim call in refreshChart
        // drives both.
        mSleepHolder.mPetSleepView.setAnimController(mAnimController);

        // init consume layout
        mConsumeHolder = new ConsumeHolder(getLayoutInflater().inflate(R.layout.health_consume_item, mListView, false));
        mConsumeHolder.mPetConsumeView.setAnimController(mAnimController);
        // Called here as well because mActiveHolder did not exist yet when initView set the title
        // icon.
        refreshActiveIcon();
    }

    private void refreshTitleIcon() {
        if (mSelectPet != null) {
            // The title uses the S60 URL form of the icon, while the grid cells use the WebP160
            // form.
            mSelectPetIcon.setImageURI(Uri.parse(ImageDisplayer.getS60PicUrl(mSelectPet.icon)));
        }
    }

    private void refreshActiveIcon() {
        if (mSelectPet != null && mActiveHolder != null) {
            mActiveHolder.mPetIcon.setImageURI(UriUtils.parseUri(ImageDisplayer.getS60PicUrl(mSelectPet.icon)));
        }
    }

    private boolean isDeviceOverdue() {
        if (mSelectPet != null) {
            // Only onlineStatus 4 counts here. A pet without deviceInfo is never reported overdue,
            // so loadPowerData and the health callbacks proceed normally for it.
            if (mSelectPet.deviceInfo != null && mSelectPet.deviceInfo.onlineStatus == 4) {
                return true;
            }
        }
        return false;
    }

    private void loadPowerData() {
        // The prompt is attempted on at most three visits per account: counts 0, 1 and 2 proceed
        // and 3 stops. The counter is bumped before the notice request, so a visit whose setting
        // check finds nothing to prompt still uses up one attempt. Overdue pets skip both the
        // count and the request.
        int count = HardwarePreferencesStore.getShowPowersaveDialogCount(getLoginAccount());
        if (count < 3 && !isDeviceOverdue()) {
            LogUtils.e("dbg", "弹出的次数－count：" + count);
            HardwarePreferencesStore.setShowPowersaveDialogCount(getLoginAccount(), count + 1);

            HardwareController.getInstance().getNotice(getLoginAccount(), new Listener<SettingNoticeBean>() {
                @Override
                public void onComplete(Controller controller) {
                    // After the notice request completes, this reads the account's notice setting,
                    // converts it with Helper.int2Bytes and tests bit 3 of byte 3 with
                    // BitUtils.checkBitValue. The prompt shows when that check returns false.
                    int setting = getLoginAccount().getHardwareNoticeSetting();
                    byte[] mSetting = Helper.int2Bytes(setting);
                    boolean mPowerCloseStatus = !BitUtils.checkBitValue(mSetting[3], 3);
                    if (mPowerCloseStatus) {
                        LogUtils.e("dbg", "弹出省电模式提示框");
                        showPowersaveDialog();
                    }
                }
            });
        }
    }

    private MaterialDialog mOverdueTipDialog;

    private void showOverdueTip() {
        // Each call builds a new non-cancelable dialog when onlineStatus is 4, and only the latest
        // one is kept in mOverdueTipDialog for onSafeRelease to dismiss.
        if (mSelectPet != null && mSelectPet.deviceInfo != null) {
            if (mSelectPet.deviceInfo.onlineStatus == 4) {
                mOverdueTipDialog = new DraviDorDialogBuilder(getActivity()).content(PetStringUtil.getString(R.string.beibei_overdue_tip))
                        .positiveText(PetStringUtil.getString(R.string.recharge))
                        .negativeText(PetStringUtil.getString(R.string.pet_text_802))
                        .cancelable(false)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The positive button opens the hardware settings for this pet and
                                // closes this page; the negative callback adds no action.
                                PetHardwareSettingActivity.launch(getActivity(), mSelectPet);
                                finish();
                            }
                        }).onNegative(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                            }
                        }).show();
            }
        }
    }

    private void showPowersaveDialog() {
        // Set before the dialog appears. The date-strip callbacks then skip their progress calls,
        // and the health callbacks also skip theirs when the device is overdue as well. Both
        // button callbacks clear the flag.
        isShowPowerDialog = true;
        getDialogModule().showTwoButtonDialog(
                null,
                PetStringUtil.getString(R.string.pet_text_1522),
                PetStringUtil.getString(R.string.pet_text_1524),
                PetStringUtil.getString(R.string.pet_text_1523),
                false, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                // The first callback also opens HardwareSettingActivity; the second only clears
                // the flag.
                HardwareSettingActivity.launch(getActivity());
                isShowPowerDialog = false;
            }
        }, new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                isShowPowerDialog = false;
            }
        });
    }

    private void loadHealthListData() {
        // Only one health request is kept in mController. The previous request goes to
        // cancelController first, so rapid pet or date switches leave one tracked load.
        cancelController(mController);
        mController = HardwareController.getInstance().getHealthManage(getLoginAccount(), mSelectPet.id, mSelectTime, new Listener<HealthManageBean>() {
            @Override
            public void onCacheFail(Controller controller) {
                // The progress dialog is skipped only when the power prompt is up and the device
                // is overdue at the same time. Otherwise it shows whenever the cache lookup fails.
                if (!isShowPowerDialog || !isDeviceOverdue()) {
                    getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_1207), true);
                }
            }

            @Override
            public void onCacheComplete(Controller controller, HealthManageBean result) {
                // Cached data is drawn first and onNext later replaces it. The holders' updateTime
                // comparisons decide whether that second bind animates again.
                mHealthBean = result;
                refreshChart();
            }

            @Override
            public void onNext(Controller controller, HealthManageBean result) {
                if (!isShowPowerDialog || !isDeviceOverdue()) {
                    getDialogModule().dismissDialog();
                }
                mHealthBean = result;
                refreshChart();
            }

            @Override
            public void onError(Controller controller, ClientException exception) {
                if (!isShowPowerDialog || !isDeviceOverdue()) {
                    getDialogModule().dismissDialog();
                }
                // Rows already drawn from cache stay on screen; only the error detail is toasted.
                ToastUtils.show(getContext(), exception.getDetail());
            }
        });
    }

    /**
     * 刷新图表
     */
    private void refreshChart() {
        //init active layout
        boolean changed1 = true, changed2 = true, changed3 = true;
        // bindData returns true when a row is unchanged, hence the negation. Every row is rebound
        // on each call, and the animation starts if any row changed. On the first load, or when
        // mHealthBean is null, each holder reports a change.
        changed1 = !mActiveHolder.bindData(mHealthBean);
        //init sleep layout
        changed2 = !mSleepHolder.bindData(mHealthBean);
        // init consume layout
        changed3 = !mConsumeHolder.bindData(mHealthBean);

        if (changed1 || changed2 || changed3) {
            mAnimController.startAnim();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountPetWeightChangeEvent event) {
        // If a weight was already known from the last consume bind, this event does nothing.
        // Otherwise the loop reloads once when the selected pet is among the account's pets.
        if (mCurrentPetWeight > 0) {
            return;
        }

        List<PetBean> pets = getLoginAccount().getPets();
        for (PetBean petBean : pets) {
            if (petBean.id == mSelectPet.id) {
                //加载图表数据
                loadHealthListData();
                break;
            }
        }
    }

    /**
     * Any bowl grain barrel change reloads the current pet and day, without checking which pet the
     * event concerns.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BowlGrainBarrelChangeEvent event) {
        //加载图表数据
        loadHealthListData();
    }

    /**
     * 根据毫秒计算出 hour 和 min
     */
    private int[] getUnitTimeFromMills(long mills) {
        // Rounds up to whole minutes before splitting. 5,430,000 ms is 5430 s, or 90.5 min, which
        // rounds up to 91 and gives {1, 31}. 59,000 ms gives {0, 1}, and 0 gives {0, 0}.
        long seconds = mills / 1000;
        int min = (int) Math.ceil(seconds / 60f);
        int hour = min / 60;
        min = min - hour * 60;
        return new int[]{hour, min};
    }

    private void showPets() {
        mIsPetsShow = true;
        // Slides the grid container down by 421dp when Helper.isFullScreen is true, or 396dp
        // otherwise. It also refreshes the grid so the selection mark follows mSelectPet.
        ObjectAnimator.ofFloat(findViewById(R.id.pets_recycler_view_layout), "translationY", ScreenUtils.dp2px(getContext(), Helper.isFullScreen() ? 421f : 396f)).start();
        mBackGroundView.setVisibility(View.VISIBLE);
        mPetsRecyclerAdapter.notifyDataSetChanged();
    }

    private void hidePets() {
        mIsPetsShow = false;
        // Slides up to -421dp whatever the screen mode, and hides the overlay so taps reach the
        // page again.
        ObjectAnimator.ofFloat(findViewById(R.id.pets_recycler_view_layout), "translationY", -ScreenUtils.dp2px(getContext(), 421f)).start();
        mBackGroundView.setVisibility(View.GONE);
    }

    @Override
    protected void onSafeActivityResult(int requestCode, int resultCode, Intent data) {
        super.onSafeActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CALENDAR) {
            // The calendar signals a pick with result code 1, not RESULT_OK. The time extra
            // defaults to 0 and is normalised to its day start before the date strip and rows are
            // refreshed.
            if (resultCode == 1) {
                long timeMills = data.getLongExtra("time", 0);
                mSelectTime = PetTimeUtils.getDayMills(timeMills);
                mSimpleCalendarHolder.refreshSelect(mSelectTime);
                // 加载图表数据
                loadHealthListData();
            }
        } else if (requestCode == REQUEST_PETFOOD && resultCode == RESULT_OK) {
            PetFoodBean mPetFoodBean = (PetFoodBean) data.getSerializableExtra("result");
            // Sends the old food held in mHealthBean together with the newly picked food, then
            // reloads on completion. mHealthBean must be non-null by this point.
            PetController.getInstance().updatePetFood(getLoginAccount(), mSelectPet.id, mHealthBean.food, mPetFoodBean, new Listener<Boolean>() {
                @Override
                public void onComplete(Controller controller) {
                    super.onComplete(controller);
                    loadHealthListData();
                }
            });
        } else if (requestCode == REQUEST_PET_WEIGHT && resultCode == RESULT_OK) {
            loadHealthListData();
        } else if (requestCode == REQUEST_PET_RANK && resultCode == RESULT_OK) {
            // -1 marks a missing extra. The new rank is written into mHealthBean and only the
            // active row is rebound, with no reload or animation. Because the holder already holds
            // this same bean, its updateTime check sees no change.
            int rank = data.getIntExtra("sportsRanks", -1);
            if (rank != -1) {
                mHealthBean.rank = rank;
                mActiveHolder.bindData(mHealthBean);
            }
        }
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Undoes setup: animation listeners are removed, the overdue tip is dismissed and cleared,
        // and the bus registration from onSafePostCreate is removed.
        if (mAnimController != null) {
            mAnimController.removeAllListener();
        }
        if (mOverdueTipDialog != null) {
            mOverdueTipDialog.dismiss();
            mOverdueTipDialog = null;
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }

    /**
     * Feeds the pet GridView straight from mPetList, using the position as the item id.
     */
    private class PetsRecyclerAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return mPetList.size();
        }

        @Override
        public PetBean getItem(int position) {
            return mPetList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            PetViewHolder holder;
            // convertView reuse: the PetViewHolder is stored in the view's tag, so view lookups
            // happen once per inflated cell.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.activity_public_share_pet_list_item, parent, false);
                holder = new PetViewHolder(convertView);
                convertView.setTag(holder);
            } else {
                holder = (PetViewHolder) convertView.getTag();
            }

            PetBean pet = getItem(position);
            String icon = pet.icon;

            if (!TextUtils.isEmpty(icon)) {
                // Only icons that start with http are rewritten to the WebP160 URL form; empty or
                // other values are parsed as given.
                if (icon.indexOf("http") == 0) {
                    icon = ImageDisplayer.getWebP160PicUrl(icon);
                }
            }

            holder.icon.setImageURI(UriUtils.parseUri(icon));

            // The selected pet gets a drawable resource in its hierarchy and its selection image
            // shown. Other pets get resource 0 and the image hidden. Both branches keep circular
            // rounding, so a recycled cell is fully reset either way.
            if (mSelectPet != null && mSelectPet.id == pet.id) {
                //已选
                holder.icon.setDraweeHierarchy(R.drawable.cc507daf, RoundingParams.asCircle());
                holder.selectView.setVisibility(View.VISIBLE);
            } else {
                holder.icon.setDraweeHierarchy(0, RoundingParams.asCircle());
                holder.selectView.setVisibility(View.GONE);
            }
            holder.name.setText(pet.name);
            return convertView;
        }
    }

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
     * 简易日历选择控制器
     *
     */
    class SimpleCalendarHolder {

        DateSwitchViewPager dateSwitchViewPager;
        /**
         * The last status request started by a page. Each new page load passes it to
         * cancelController, so only the most recently instantiated page's request stays tracked.
         */
        Controller mLastController;

        public SimpleCalendarHolder(DateSwitchViewPager dateSwitchViewPager) {
            this.dateSwitchViewPager = dateSwitchViewPager;
            // Starts on today's start-of-day, matching the mSelectTime that onSafePostCreate sets.
            this.dateSwitchViewPager.refreshSelect(PetTimeUtils.getDayMills(System.currentTimeMillis()));
            this.dateSwitchViewPager.setOnDateSelectListener(new DateSwitchViewPager.DateListener() {
                @Override
                public void onDateSelect(long timeMills) {
                    // The picked time is stored as given, and the rows are reloaded for it.
                    mSelectTime = timeMills;
                    loadHealthListData();
                }

                @Override
                public void onViewInstantiate(DateSwitchViewPager.SimpleCalendarPageHolder holder, long startTimeMills, long endTimeMills) {
                    // Each page the pager creates asks for status values covering its own start
                    // and end times.
                    loadDateHealthData(holder, startTimeMills, endTimeMills);
                }
            });
        }

        public void loadDateHealthData(final DateSwitchViewPager.SimpleCalendarPageHolder holder, long startTimeMills, long endTimeMills) {
            cancelController(mLastController);
            // The range is sent as one comma-joined string, so start 1000 and end 2000 become
            // 1000,2000. Cached and fresh lists both bind to the page holder captured at call
            // time.
            mLastController = HardwareController.getInstance().getPetHealthStatus(getLoginAccount(), mSelectPet.id, startTimeMills + "," + endTimeMills, new Listener<List<Long>>() {
                @Override
                public void onStart(Controller controller) {

                }

                @Override
                public void onCacheComplete(Controller controller, List<Long> result) {
                    holder.bindData(result);
                }

                @Override
                public void onCacheFail(Controller controller) {
                    // Unlike the health callbacks, these check only isShowPowerDialog and not the
                    // device status.
                    if (!isShowPowerDialog) {
                        getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.pet_text_1207), true);
                    }
                }

                @Override
                public void onNext(Controller controller, List<Long> result) {
                    if (!isShowPowerDialog) {
                        getDialogModule().dismissDialog();
                    }
                    holder.bindData(result);
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    if (!isShowPowerDialog) {
                        getDialogModule().dismissDialog();
                    }
                    ToastUtils.show(getContext(), exception.getDetail());
                }
            });
        }

        public void refreshSelect(long select) {
            dateSwitchViewPager.refreshSelect(select);
        }
    }

    /**
     * Three fixed rows whose view type equals the position: 0 is active, 1 is sleep and 2 is
     * consume. onCreateViewHolder returns the prebuilt holders, so any other type would yield
     * null. Data binding happens in refreshChart, which is why onBindViewHolder is empty.
     */
    class HealthDataAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder = null;
            switch (viewType) {
                case 0:
                    holder = mActiveHolder;
                    break;
                case 1:
                    holder = mSleepHolder;
                    break;
                case 2:
                    holder = mConsumeHolder;
                    break;
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public int getItemCount() {
            return 3;
        }
    }

    /**
     * 运动 日历
     *
     */
    class ActiveHolder extends RecyclerView.ViewHolder {

        FrescoImageView mPetIcon;
        TextView mSportsRankTv;
        TextView mNoDataTv;
        HealthManageBean mHealthManageBean;
        LinearLayout mPetInfoLy;
        LinearLayout mRankLy;
        PetActiveView mPetActiveView;

        public ActiveHolder(View itemView) {
            super(itemView);
            mPetIcon = (FrescoImageView) itemView.findViewById(R.id.pet_icon);
            mSportsRankTv = (TextView) itemView.findViewById(R.id.tv_rank);
            mNoDataTv = (TextView) itemView.findViewById(R.id.no_data_text);
            mPetInfoLy = (LinearLayout) itemView.findViewById(R.id.pet_info_layout);
            mRankLy = (LinearLayout) itemView.findViewById(R.id.rank_layout);
            mPetActiveView = (PetActiveView) itemView.findViewById(R.id.active_view);
        }

        /**
         * Returns true only when a previous bean exists and the new one has the same updateTime. A
         * null result is replaced by a fresh HealthManageBean and counts as changed.
         */
        public boolean bindData(HealthManageBean healthManageBean) {
            boolean noChanged = false;
            if (healthManageBean != null) {
                if (mHealthManageBean != null && healthManageBean.updateTime == mHealthManageBean.updateTime)
                    noChanged = true;
            } else {
                healthManageBean = new HealthManageBean();
            }
            mHealthManageBean = healthManageBean;

            // A rank of zero or less shows the no-data text instead of the rank layout.
            if (healthManageBean.rank <= 0) {
                mNoDataTv.setVisibility(View.VISIBLE);
                mRankLy.setVisibility(View.GONE);
            } else {
                mNoDataTv.setVisibility(View.GONE);
                mRankLy.setVisibility(View.VISIBLE);
                mSportsRankTv.setText(String.valueOf(healthManageBean.rank));
            }
            mPetActiveView.setStepCount(healthManageBean.step);
            final int rank = healthManageBean.rank;
            final int step = healthManageBean.step;
            // The listener is replaced on each bind, so the rank screen receives this bind's rank
            // and step with the current pet and day. Its answer returns as REQUEST_PET_RANK.
            mPetInfoLy.setOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    PetHealthRankActivity.launch(PetHealthActivity.this, mSelectPet, rank, step, mSelectTime, REQUEST_PET_RANK);
                    HardwareStatistics.addStatisticEvent(10003022);
                }
            });

            return noChanged;
        }
    }

    /**
     * 睡眠 日历
     *
     */
    class SleepHolder extends RecyclerView.ViewHolder {
        PetSleepView mPetSleepView;
        HealthManageBean mHealthManageBean;
        LinearLayout mCurrentSleepLy;
        TextView mCurrentHour;
        TextView mCurrentMinutes;
        TextView mShallowHour;
        TextView mShallowMinutes;
        TextView mDeepHour;
        TextView mDeepMinutes;
        TextView mNoDataTv;

        public SleepHolder(View itemView) {
            super(itemView);
            mPetSleepView = (PetSleepView) itemView.findViewById(R.id.sleep_view);
            mCurrentHour = (TextView) itemView.findViewById(R.id.current_sleep_hour);
            mCurrentMinutes = (TextView) itemView.findViewById(R.id.current_sleep_minutes);
            mShallowHour = (TextView) itemView.findViewById(R.id.shallow_sleep_hour);
            mShallowMinutes = (TextView) itemView.findViewById(R.id.shallow_sleep_minutes);
            mDeepHour = (TextView) itemView.findViewById(R.id.deep_sleep_hour);
            mDeepMinutes = (TextView) itemView.findViewById(R.id.deep_sleep_minutes);
            mCurrentSleepLy = (LinearLayout) itemView.findViewById(R.id.current_sleep_layout);
            mNoDataTv = (TextView) itemView.findViewById(R.id.no_data_text);
        }

        /**
         * Unchanged means the same currSleep and the same updateTime as the bean held from the
         * previous bind; null input becomes an empty bean and counts as changed.
         */
        public boolean bindData(HealthManageBean healthManageBean) {
            boolean noChanged = false;
            if (healthManageBean != null) {
                if (mHealthManageBean != null && healthManageBean.currSleep == mHealthManageBean.currSleep && healthManageBean.updateTime == mHealthManageBean.updateTime)
                    noChanged = true;
            } else {
                healthManageBean = new HealthManageBean();
            }
            mHealthManageBean = healthManageBean;

            int[] currUnit = getUnitTimeFromMills(healthManageBean.currSleep);
            int[] shallowUnit = getUnitTimeFromMills(healthManageBean.shallowSleep);
            int[] deepUnit = getUnitTimeFromMills(healthManageBean.deepSleep);

            // The no-data text depends on currSleep alone, but all six hour and minute texts are
            // filled in either way.
            if (healthManageBean.currSleep <= 0) {
                mNoDataTv.setVisibility(View.VISIBLE);
                mCurrentSleepLy.setVisibility(View.GONE);
            } else {
                mNoDataTv.setVisibility(View.GONE);
                mCurrentSleepLy.setVisibility(View.VISIBLE);
            }
            mCurrentHour.setText(String.valueOf(currUnit[0]));
            mCurrentMinutes.setText(String.valueOf(currUnit[1]));
            mShallowHour.setText(String.valueOf(shallowUnit[0]));
            mShallowMinutes.setText(String.valueOf(shallowUnit[1]));
            mDeepHour.setText(String.valueOf(deepUnit[0]));
            mDeepMinutes.setText(String.valueOf(deepUnit[1]));

            // The bar uses rounded deep plus shallow minutes, not currSleep. Deep 1h30 (90) and
            // shallow 2h30 (150) give 90 / 240 = 0.375, which is passed to setLightSleepPercent. A
            // zero total calls setNoProgress instead of dividing.
            float deepMin = deepUnit[0] * 60 + deepUnit[1];
            float shallowMin = shallowUnit[0] * 60 + shallowUnit[1];
            float currMin = deepMin + shallowMin;
            if (currMin <= 0) {
                mPetSleepView.setNoProgress();
            } else {
                float deepPercent = deepMin / currMin;
                mPetSleepView.setLightSleepPercent(deepPercent);
            }

            return noChanged;
        }
    }

    /**
     * 运动消耗 日历
     *
     */
    class ConsumeHolder extends RecyclerView.ViewHolder {
        PetConsumeView mPetConsumeView;
        HealthManageBean mHealthManageBean;
        TextView mNormalConsumeTv;
        TextView mSportConsumeTv;
        TextView mCurrentConsumeTv;
        TextView mFoodNameTv;
        LinearLayout mCurrentConsumeLy;
        LinearLayout mAddWeightLy;
        LinearLayout mAddWeightBtn;
        LinearLayout mAddFoodLy;
        RelativeLayout mFoodInfoLayout;
        View mDivider;
        TextView mNoDataTv;

        public ConsumeHolder(View itemView) {
            super(itemView);
            mCurrentConsumeLy = (LinearLayout) itemView.findViewById(R.id.current_consume_layout);
            mCurrentConsumeTv = (TextView) itemView.findViewById(R.id.current_consume);
            mNormalConsumeTv = (TextView) itemView.findViewById(R.id.normal_consume);
            mSportConsumeTv = (TextView) itemView.findViewById(R.id.sport_consume);
            mPetConsumeView = (PetConsumeView) itemView.findViewById(R.id.pet_consume);
            mFoodInfoLayout = (RelativeLayout) itemView.findViewById(R.id.food_info);
            mFoodNameTv = (TextView) itemView.findViewById(R.id.food_name_tv);
            mAddFoodLy = (LinearLayout) itemView.findViewById(R.id.food_add);
            mAddWeightLy = (LinearLayout) itemView.findViewById(R.id.add_weight_layout);
            mAddWeightBtn = (LinearLayout) itemView.findViewById(R.id.add_weight_button);
            mNoDataTv = (TextView) itemView.findViewById(R.id.no_data_text);
            mDivider = itemView.findViewById(R.id.divider);

            // One listener serves the three clickable views and dispatches on the view id.
            OnClickListener onClickListener = new OnClickListener() {
                @Override
                public void onSafeClick(View v) {
                    switch (v.getId()) {
                        case R.id.food_info:
                            if (mSelectPet != null) {
                                // Reads the bowl food stored locally for this pet and builds the
                                // staple food web page URL from it.
                                BowlCurrentFoodBean bowlCurrentFoodBean = BowlPreferencesStore.getPetFood(getLoginAccount(), mSelectPet.id);
                                PublicWebViewActivity.launch(getActivity(), WebUrlConfig.getStapleFoodUrl(bowlCurrentFoodBean), getString(R.string.choice_staple_food));
                            }
                            break;
                        case R.id.food_add:
                            // Opens the staple food setting screen only once a health result has
                            // loaded.
                            if (mHealthBean != null) {
                                HardwareStatistics.addStatisticEvent(10003024);
                                BowlStapleFoodSettingActivity.launchFromLiuliu(PetHealthActivity.this, mSelectPet.id);
                            }
                            break;
                        case R.id.add_weight_button:
                            HardwareStatistics.addStatisticEvent(10003023);
                            EditPetInfoActivity.launchForSetWeight(PetHealthActivity.this, mSelectPet.id);
                            break;
                    }
                }
            };
            mAddWeightBtn.setOnClickListener(onClickListener);
            mAddFoodLy.setOnClickListener(onClickListener);
            mFoodInfoLayout.setOnClickListener(onClickListener);
        }

        public boolean bindData(HealthManageBean healthManageBean) {
            boolean noChanged = false;
            if (healthManageBean == null)
                healthManageBean = new HealthManageBean();
            else {
                // Unchanged needs a previous bean with an equal normalCost plus sportsCost total
                // and an equal updateTime. For example, 300+100 and 350+50 both total 400 and
                // count as unchanged when updateTime matches.
                if (mHealthManageBean != null && getTargetConsume(healthManageBean) == getTargetConsume(mHealthManageBean)
                        && healthManageBean.updateTime == mHealthManageBean.updateTime)
                    noChanged = true;
            }
            mHealthManageBean = healthManageBean;

            // Takes weightRecord from the selected pet in mPetList and stores it on the activity,
            // where the weight event handler reads it. There is no break, so with a duplicate id
            // the last match wins.
            for (PetBean pet : mPetList) {
                if (pet.id == mSelectPet.id) {
                    mCurrentPetWeight = pet.weightRecord;
                }
            }

            // When normalCost is zero or less, a pet without a weight gets the add-weight prompt
            // and a pet with a weight gets the no-data text. The divider is visible in every
            // branch.
            if (healthManageBean.normalCost <= 0) {
                if (mCurrentPetWeight <= 0) {
                    mNoDataTv.setVisibility(View.GONE);
                    mAddWeightLy.setVisibility(View.VISIBLE);
                } else {
                    mAddWeightLy.setVisibility(View.GONE);
                    mNoDataTv.setVisibility(View.VISIBLE);
                }
                mDivider.setVisibility(View.VISIBLE);
                mCurrentConsumeLy.setVisibility(View.GONE);
            } else {
                mNoDataTv.setVisibility(View.GONE);
                mAddWeightLy.setVisibility(View.GONE);
                mDivider.setVisibility(View.VISIBLE);
                mCurrentConsumeLy.setVisibility(View.VISIBLE);
            }

            // Without a current food, the label shows the to-set string.
            if (healthManageBean.currentFood != null) {
                mFoodNameTv.setText(healthManageBean.currentFood.foodName);
            } else {
                mFoodNameTv.setText(PetStringUtil.getString(R.string.to_set));
            }
            int targetConsume = getTargetConsume(healthManageBean);

            mNormalConsumeTv.setText(String.valueOf(healthManageBean.normalCost));
            mSportConsumeTv.setText(String.valueOf(healthManageBean.sportsCost));
            mCurrentConsumeTv.setText(String.valueOf(targetConsume));

            // The fractions are not clamped: normalCost 1250 gives 0.5, sportsCost 125 gives 0.25
            // and normalCost 3000 gives 1.2.
            mPetConsumeView.setBasePercent((healthManageBean.normalCost * 1f) / MAX_BASE_CONSUME);
            mPetConsumeView.setSportPercent((healthManageBean.sportsCost * 1f) / MAX_SPORT_CONSUME);

            return noChanged;
        }

        /**
         * This total is shown as the current consume and is also compared in the unchanged check.
         */
        private int getTargetConsume(HealthManageBean healthManageBean) {
            return healthManageBean.normalCost + healthManageBean.sportsCost;
        }
    }
}

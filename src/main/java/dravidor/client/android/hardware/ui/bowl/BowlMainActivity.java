/*
 * Shows the smart bowl home screen: a list of the account's pets, with a head item for the
 * selected bound pet and its daily consumption, and a foot item for adding pets. After creation,
 * getBindPetListRequest loads the pet list, first from cache and then from the network. When that
 * list has bound pets it picks the selected pet, asks for the daily sum and starts a Bluetooth
 * sync through BowlSyncDataRunnable. When the sync finishes, records are uploaded and the sum is
 * fetched again. Event bus events, pull to refresh and the pet picker all go back through this
 * same list, sum and sync path.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.support.EventBusUtil;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.TimeUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.bean.BowlCurrentFoodBean;
import dravidor.client.android.hardware.library.bean.BowlDailySumBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.ble.bean.BaseHardwareBean;
import dravidor.client.android.hardware.library.ble.bean.BowlHardwareBean;
import dravidor.client.android.hardware.library.ble.runnable.BowlSyncDataRunnable;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.AccountPetInfoChangeEvent;
import dravidor.client.android.hardware.library.event.bowl.BowlBindStatusChangeEvent;
import dravidor.client.android.hardware.library.event.bowl.FeedInfoDeleteEvent;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.statistics.HardwareStatistics;
import dravidor.client.android.hardware.library.store.local.sharepre.BowlPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.ui.bowl.adapteritem.BowlMainFootItem;
import dravidor.client.android.hardware.ui.bowl.adapteritem.BowlMainTopItem;
import dravidor.client.android.hardware.ui.bowl.adapteritem.BowlPetItem;
import dravidor.client.android.hardware.ui.pet.me.AddPetActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.uilibrary.publicview.ChoicePetSelectPopWindow;
import dravidor.client.android.hardware.uilibrary.publicview.DataSyncView;
import dravidor.client.android.hardware.uilibrary.pulltorefresh.PullToRefreshView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * <ul>
 * "智能食盆"页
 * </ul>
 */
public class BowlMainActivity extends PetstarActivity {

    /**
     * Handle of the pending pet list request, kept so that each new request cancels the previous
     * one before it starts.
     */
    private Controller mPetController;

    private DataSyncView mSyncView;
    private RecyclerView mRecyclerView;
    private PullToRefreshView mPullToRefreshView;
    private BowlPetAdapter mBowlPetAdapter;
    private BowlMainTopItem mBowlMainTopItem;
    private BowlMainFootItem mBowlMainFootItem;

    // 选择的宠物
    private PetBean mSelectPet;

    // 宠物选择弹窗
    private ChoicePetSelectPopWindow mChoicePetSelectPopWindow;

    // 蓝牙适配器
    private BluetoothAdapter mBluetoothAdapter;
    // 数据同步任务
    private BowlSyncDataRunnable mDataRunable;
    // 是否获取已绑定宠物数据成功
    private boolean mIsGetBindListSuccess;

    /**
     * A null activity is ignored, so nothing is started.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            Intent intent = new Intent(activity, BowlMainActivity.class);
            activity.startActivity(intent);
        }
    }

    /**
     * Only builds the views here; the data requests wait until onSafePostCreate, after the event
     * buses are registered.
     */
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_bowl_main);
        initView();
    }

    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        // The picker window is closed, any running sync is stopped, and the head, foot and
        // adapter are released so nothing outlives the activity.
        dismissPop();
        if (mDataRunable != null) {
            mDataRunable.stopAndRelease();
            mSyncView.release();
            mDataRunable = null;
        }
        if (mBowlMainTopItem != null) {
            mBowlMainTopItem.release();
        }
        if (mBowlMainFootItem != null) {
            mBowlMainFootItem.release();
        }
        if (mBowlPetAdapter != null) {
            mBowlPetAdapter.release();
        }
    }

    /**
     * The staple food entry is checked again on each resume, because the staple food web page
     * opened from it may have changed the state it depends on.
     */
    @Override
    protected void onSafeResume() {
        super.onSafeResume();
        if (mBowlMainTopItem != null) {
            mBowlMainTopItem.checkStapleFoodVisibility();
        }
    }

    /**
     * The head and foot items are created before the adapter, because BowlPetAdapter hands these
     * same instances back from onCreateHeadItem and onCreateFootItem.
     */
    private void initView() {
        initTitleBar();
        mSyncView = (DataSyncView) findViewById(R.id.sync_view);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL, false));
        // Each click on the head item is answered by this activity, so the head item itself holds
        // no pet list or selection.
        mBowlMainTopItem = new BowlMainTopItem(getActivity(), mRecyclerView) {

            // Returns true only when at least one pet has a bowl counted as bound. With no pets it
            // shows a toast; with pets but none bound it opens the chooser page with the full
            // list. Both of those cases return false.
            @Override
            public boolean onClickInterceptor() {
                boolean interceptor = false;
                if (mBowlPetAdapter.isDataEmpty()) {
                    ToastUtils.show(BowlMainActivity.this.getContext(), BowlMainActivity.this.getString(R.string.pet_text_382));
                    interceptor = false;
                } else if (!hasBoundPetList()) {
                    PetListBean petListBean = new PetListBean();
                    petListBean.pets = mBowlPetAdapter.getData();
                    BowlChoosePetListActivity.launch(BowlMainActivity.this, petListBean);
                    interceptor = false;
                } else {
                    interceptor = true;
                }
                return interceptor;
            }

            @Override
            public Activity getActivity() {
                return BowlMainActivity.this.getActivity();
            }

            // Only the bound pets are passed on, filtered by the same onlineStatus == 2 rule as
            // getBoundPetList.
            @Override
            public void onClickDietMonitoring() {
                // 跳转到饮食监控界面
                BowlDietMonitoringActivity.launch(BowlMainActivity.this, getBoundPetList());
                HardwareStatistics.addStatisticEvent(11004062);
            }

            @Override
            public void onClickStapleFood() {
                // 跳转到主食 Web 页面
                if (mSelectPet != null) {
                    // The saved food for this account and pet id feeds the staple food URL, so
                    // each pet opens its own food page.
                    BowlCurrentFoodBean foodBean = BowlPreferencesStore.getPetFood(BowlMainActivity.this.getLoginAccount(), mSelectPet.id);
                    PublicWebViewActivity.launch(BowlMainActivity.this, WebUrlConfig.getStapleFoodUrl(foodBean), BowlMainActivity.this.getString(R.string.choice_staple_food));
                    HardwareStatistics.addStatisticEvent(11004063);
                }
            }

            @Override
            public void onLoadFailClick() {
                // 重新获取已绑定宠物列表
                getBindPetListRequest();
            }

            @Override
            public void onClickPetIconLayout(View iconClickView) {
                // With a single bound pet there is nothing to switch to, so the click does
                // nothing.
                List<PetBean> boundList = getBoundPetList();
                if (boundList.size() > 1) {
                    // 大于 1 就显示宠物选择器
                    BowlPreferencesStore.saveHasSwitchPets(BowlMainActivity.this.getLoginAccount(), true);
                    if (iconClickView != null) {
                        showPop(iconClickView, boundList);
                    }
                }
            }

            @Override
            public void onClickDailyFeedDetail() {
                // 跳转到每日投食详情
                if (mSelectPet != null) {
                    HardwareStatistics.addStatisticEvent(11004061);
                    // The day value is built the same way as in the daily sum requests, so the
                    // detail page shows the same day as the head item's total.
                    BowlDailyFeedDetailActivity.launch(getActivity(),
                            mSelectPet, TimeUtils.getDayMills(System.currentTimeMillis()));
                }
            }
        };
        mBowlMainFootItem = new BowlMainFootItem(getActivity(), mRecyclerView) {

            @Override
            public void onClickItem() {
                // 跳转到添加宠物页
                AddPetActivity.launch(BowlMainActivity.this.getActivity());
                HardwareStatistics.addStatisticEvent(10004057);
            }
        };

        // The adapter starts with no data; the pet list callbacks in getBindPetListRequest fill
        // it.
        mBowlPetAdapter = new BowlPetAdapter(null);
        mRecyclerView.setAdapter(mBowlPetAdapter);

        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

            // If the last network load of the list failed, or it found no bound pet, the list is
            // fetched again. Otherwise the list is kept and only the daily sum and the Bluetooth
            // sync are refreshed.
            @Override
            public void onRefresh() {
                if (mIsGetBindListSuccess) {
                    if (!hasBoundPetList()) {
                        getBindPetListRequest();
                    } else {
                        getDailySumRequest();
                        syncBowlData();
                    }
                } else {
                    getBindPetListRequest();
                }
            }
        });
    }

    /**
     * The window field survives a dismiss, so showPop can reuse the same instance.
     */
    private void dismissPop() {
        if (mChoicePetSelectPopWindow != null) {
            mChoicePetSelectPopWindow.dismiss();
        }
    }

    /**
     * Any open picker is closed first, and a single window is created lazily and reused. The
     * callback is set again on each show so that it reads the current selection.
     */
    private void showPop(View iconClickView, List<PetBean> petList) {
        // 显示宠物选择器
        dismissPop();
        if (mChoicePetSelectPopWindow == null) {
            mChoicePetSelectPopWindow = new ChoicePetSelectPopWindow(getActivity());
        }
        mChoicePetSelectPopWindow.setCallback(new ChoicePetSelectPopWindow.ChoicePetSelectCallback() {

            @Override
            public boolean isPetSelect(PetBean model) {
                // Pets are matched by id and not by reference, because the list objects are
                // replaced on each reload.
                return mSelectPet != null && model.id == mSelectPet.id;
            }

            @Override
            public void onPetClick(PetBean model) {
                // Choosing the pet that is already selected does nothing. A different pet becomes
                // the selection, is saved as the last pet for the account, and its daily sum and
                // bowl sync start at once.
                if (mSelectPet.id != model.id) {
                    mSelectPet = model;
                    mBowlMainTopItem.setPetIcon(mSelectPet.getSmallIconUri());
                    BowlPreferencesStore.saveLastPet(getLoginAccount(), mSelectPet.id);
                    getDailySumRequest();
                    syncBowlData();
                }
            }

            @Override
            public void onDismiss() {

            }
        });
        // The icon's width is passed along with the anchor view, so the picker is sized from the
        // icon.
        mChoicePetSelectPopWindow.show(iconClickView, petList, iconClickView.getWidth());
    }

    private void initTitleBar() {
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.dravidor_bowl));
        titleBar.setRightView(R.drawable.selector_ic_setting);
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                BowlMainActivity.this.finish();
            }
        });
        titleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                // 跳转到"设置"界面
                BowlSettingActivity.launch(BowlMainActivity.this.getActivity());
                HardwareStatistics.addStatisticEvent(10004046);
            }
        });
    }

    /**
     * 获取默认显示的宠物
     */
    private PetBean getSelectPet(List<PetBean> boundPetList) {
        // Prefers the last pet saved for the account. If that id is not among the bound pets, for
        // example saved id 7 with bound ids [3, 5], the first pet (id 3) is returned and saved as
        // the new last pet. Callers must pass a non-empty list, because get(0) is read when
        // nothing matches.
        long petId = BowlPreferencesStore.getLastPet(getLoginAccount());
        for (PetBean petBean : boundPetList) {
            if (petBean.id == petId) {
                return petBean;
            }
        }
        petId = boundPetList.get(0).id;
        BowlPreferencesStore.saveLastPet(getLoginAccount(), petId);
        return boundPetList.get(0);
    }

    /**
     * 获取已绑定设备的宠物列表
     */
    private List<PetBean> getBoundPetList() {
        // A pet counts as bound only when it has bowlInfo and its onlineStatus equals 2. The
        // result keeps the adapter's order, which getSelectPet relies on for its fallback to the
        // first entry.
        List<PetBean> boundList = new ArrayList<PetBean>();
        for (PetBean petBean : mBowlPetAdapter.getData()) {
            if (petBean.bowlInfo != null
                    && petBean.bowlInfo.onlineStatus == 2) {
                boundList.add(petBean);
            }
        }
        return boundList;
    }

    /**
     * 是否存在已经绑定设备的宠物
     */
    private boolean hasBoundPetList() {
        // Uses the same rule as getBoundPetList, but stops at the first match instead of building
        // a list.
        for (PetBean petBean : mBowlPetAdapter.getData()) {
            if (petBean.bowlInfo != null
                    && petBean.bowlInfo.onlineStatus == 2) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // The activity listens on both buses; onSafeRelease removes it from the same two, so the
        // pairing must stay in step.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        EventBusUtil.getInstance().getMessageEventBus().register(this);
        // The list load runs after registration, so bind status or pet info events that arrive
        // while it is running still trigger a reload.
        getBindPetListRequest();
        showConnectWarmDialog();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
        EventBusUtil.getInstance().getMessageEventBus().unregister(this);
    }

    @Override
    protected void onSafeCheckData() {
        super.onSafeCheckData();
    }

    /**
     * Reads only the cached daily sum for today and the selected pet; no network request is made.
     * It runs when the pet list itself came from cache.
     */
    private void getDailySumCache() {
        if (mSelectPet != null) {
            BowlController.getInstance().getDailySumCache(getLoginAccount(), TimeUtils.getDayMills(System.currentTimeMillis()), mSelectPet.id, new Listener<BowlDailySumBean>() {
                @Override
                public void onCacheFail(Controller controller) {
                    super.onCacheFail(controller);
                    // With no cached sum the head item shows 0, not the previous pet's value.
                    mBowlMainTopItem.setData(0);
                }

                @Override
                public void onCacheComplete(Controller controller, BowlDailySumBean result) {
                    super.onCacheComplete(controller, result);
                    mBowlMainTopItem.setData(result.totalConsumption);
                }
            });
        }
    }

    /**
     * One call can give both a cached value and a network value. The cached one is shown at once
     * and the network one replaces it, and only the network result or an error ends the pull to
     * refresh indicator.
     */
    private void getDailySumRequest() {
        if (mSelectPet != null) {
            BowlController.getInstance().dailySum(getLoginAccount(), TimeUtils.getDayMills(System.currentTimeMillis()), mSelectPet.id, new Listener<BowlDailySumBean>() {

                @Override
                public void onCacheFail(Controller controller) {
                    super.onCacheFail(controller);
                    mBowlMainTopItem.setData(0);
                }

                @Override
                public void onCacheComplete(Controller controller, BowlDailySumBean result) {
                    super.onCacheComplete(controller, result);
                    mBowlMainTopItem.setData(result.totalConsumption);
                }

                @Override
                public void onNext(Controller controller, BowlDailySumBean result) {
                    super.onNext(controller, result);
                    mPullToRefreshView.setRefreshComplete();
                    mBowlMainTopItem.setData(result.totalConsumption);
                }

                @Override
                public void onError(Controller controller, ClientException exception) {
                    super.onError(controller, exception);
                    mPullToRefreshView.setRefreshFail();
                }
            });
        }
    }

    private void getBindPetListRequest() {
        // Cancelling the previous request keeps an older, slower response from overwriting the
        // list after a newer one has started.
        cancelController(mPetController);
        mPetController = BowlController.getInstance().getDevicePetList(getLoginAccount(), new Listener<PetListBean>() {
            @Override
            public void onCacheFail(Controller controller) {
                mBowlMainFootItem.setLoading(true);
                if (!mBowlPetAdapter.isDataEmpty()) {

                }
            }

            // On a cached list the adapter and the head item are filled, but only the cached daily
            // sum is read and no Bluetooth sync starts. A null result or null pet list leaves the
            // foot item in its loading state.
            @Override
            public void onCacheComplete(Controller controller, PetListBean result) {
                if (result != null && result.pets != null) {
                    mBowlMainFootItem.setLoading(false);
                    mBowlPetAdapter.setData(result.pets);
                    List<PetBean> boundList = getBoundPetList();
                    if (boundList.isEmpty()) {
                        mBowlMainTopItem.setNoData();
                    } else {
                        // The switch hint dot on the pet icon appears only when there are two or
                        // more bound pets to choose between.
                        if (boundList.size() == 1) {
                            mBowlMainTopItem.setPetIconPointGone();
                        } else {
                            mBowlMainTopItem.setPetIconPointVisible();
                        }
                        mSelectPet = getSelectPet(boundList);
                        mBowlMainTopItem.setPetIcon(mSelectPet.getSmallIconUri());
                        getDailySumCache();
                    }
                } else {
                    mBowlMainFootItem.setLoading(true);
                }
            }

            // Only a network result sets mIsGetBindListSuccess. The pull to refresh callback uses
            // that flag to decide whether to reload the list or only refresh the sum and sync.
            @Override
            public void onNext(Controller controller, PetListBean result) {
                if (result != null && result.pets != null) {
                    mIsGetBindListSuccess = true;
                    mBowlMainFootItem.setLoading(false);
                    mBowlPetAdapter.setData(result.pets);
                    List<PetBean> boundList = getBoundPetList();
                    if (boundList.isEmpty()) {
                        // With no bound pet no sum request will run, so the refresh indicator is
                        // ended here instead.
                        mPullToRefreshView.setRefreshComplete();
                        mBowlMainTopItem.setNoData();
                    } else {
                        if (boundList.size() == 1) {
                            mBowlMainTopItem.setPetIconPointGone();
                        } else {
                            mBowlMainTopItem.setPetIconPointVisible();
                        }
                        mSelectPet = getSelectPet(boundList);
                        mBowlMainTopItem.setPetIcon(mSelectPet.getSmallIconUri());
                        // The refresh indicator is then ended by the sum request's onNext or
                        // onError.
                        getDailySumRequest();
                        syncBowlData();
                    }
                } else {
                    // An empty network result counts as a failed load, so the next pull reloads
                    // the list.
                    mPullToRefreshView.setRefreshComplete();
                    mIsGetBindListSuccess = false;
                }
            }

            @Override
            public void onError(Controller controller, ClientException exception) {
                mIsGetBindListSuccess = false;
                mPullToRefreshView.setRefreshFail();
                // The no data view is shown only when there is nothing already on screen; a list
                // shown from cache stays visible after a network error.
                if (mBowlPetAdapter.isDataEmpty()) {
                    mBowlMainFootItem.setNoDataVisible();
                }
                ToastUtils.show(getContext(), exception.getDetail());
            }
        });
    }

    /**
     * Always has a head item and a foot item, and returns the activity's shared instances for
     * them, so pet rows sit between the two.
     */
    private class BowlPetAdapter extends CommonRcvAdapter<PetBean> {

        protected BowlPetAdapter(List<PetBean> data) {
            super(data);
        }

        @Override
        public boolean hasFootView() {
            return true;
        }

        @Override
        public boolean hasHeadView() {
            return true;
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return mBowlMainFootItem;
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return mBowlMainTopItem;
        }

        @Override
        public AdapterItem<PetBean> onCreateItem(int type) {
            // 普通宠物 Item
            return new BowlPetItem(BowlMainActivity.this) {

                @Override
                public boolean isLineVisible() {
                    // The divider is hidden for exactly one position, getItemCount() minus three.
                    // For example, with an item count of 6 the row at position 3 draws no line.
                    return position != mBowlPetAdapter.getItemCount() - 3;
                }

                @Override
                public void onClickItem(PetBean model, int position) {
                    super.onClickItem(model, position);
                    // If the row passes no model, the pet is read from the adapter data at the
                    // given position.
                    if (model == null) {
                        model = mBowlPetAdapter.getData().get(position);
                    }
                    // A pet with no bowlInfo, or with onlineStatus 3, goes to the bind page
                    // together with the full list; any other status goes to the unbind page.
                    if (model.bowlInfo == null
                            || model.bowlInfo.onlineStatus == 3) {
                        // 跳转到"绑定食盆"页
                        PetListBean petListBean = new PetListBean();
                        petListBean.pets = mBowlPetAdapter.getData();
                        BindBowlActivity.launch(BowlMainActivity.this, model, petListBean);
                    } else {
                        // 跳转到"解绑食盆"页
                        UnBindBowlActivity.launch(BowlMainActivity.this, model);
                    }
                }
            };
        }
    }

    /**
     * A change of bind status reloads the whole list, so the bound set, the selected pet and the
     * sync all follow the new state. Events without a pet, or that arrive after destruction, are
     * ignored.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(BowlBindStatusChangeEvent event) {
        if (!isDestroyedActivity() && event.mPetBean != null) {
            getBindPetListRequest();
        }
    }

    /**
     * Any change to the account's pets reloads the list while the activity is alive.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        if (!isDestroyedActivity()) {
            getBindPetListRequest();
        }
    }

    /**
     * Runs once, after creation. For visitors, or when the controller does not allow the tip,
     * nothing is shown. The dialog is shown once for all pets that are due.
     */
    private void showConnectWarmDialog() {
        Account account = getLoginAccount();
        if (!account.isVistor() && BowlController.getInstance().canSyncDataTip(getLoginAccount())) {
            List<PetBean> petList = account.getPets();
            if (petList != null && !petList.isEmpty()) {
                long curTimeMills = System.currentTimeMillis();
                List<String> warmPetList = new ArrayList<String>();
                List<Long> warmPetIdList = new ArrayList<Long>();
                for (PetBean petBean : petList) {
                    long lastUploadTime = BowlPreferencesStore.getLastUploadData(account, petBean.id);
                    // A pet is due when its last upload is more than 86,400,000 ms (24 hours) old
                    // and it has not been warned yet. For example, an upload 30 hours ago gives a
                    // warning, but 10 hours ago does not.
                    if (curTimeMills - lastUploadTime > 24 * 3600 * 1000 && !BowlPreferencesStore.getIsConnectWarm(account, petBean.id)) {
                        warmPetList.add(petBean.name);
                        warmPetIdList.add(petBean.id);
                    }
                }
                if (!warmPetIdList.isEmpty() && !warmPetList.isEmpty()) {
                    String connectWarm = PetStringUtil.getString(R.string.bowl_connect_warm);
                    getDialogModule().showOneButtonDialog("" + connectWarm, PetStringUtil.getString(R.string.pet_text_508), null);
                    // Each warned pet is marked so it is not warned again. onSuccess in
                    // syncBowlData clears the mark after a successful sync, so a pet can be warned
                    // again once it is overdue again.
                    for (Long petId : warmPetIdList) {
                        BowlPreferencesStore.saveIsConnectWarm(account, petId, true);
                    }
                }
            }
        }
    }

    /**
     * Starts a Bluetooth sync for the selected pet's bowl, and expects mSelectPet to be set, as
     * every caller does. A pet without bowlInfo is skipped.
     */
    private void syncBowlData() {
        if (mSelectPet.bowlInfo != null) {
            // Only one sync runs at a time; the earlier runnable and its progress view are
            // released before the new one is built.
            if (mDataRunable != null) {
                mDataRunable.stopAndRelease();
                mSyncView.release();
                mDataRunable = null;
            }

            // The Bluetooth adapter is looked up once and reused for every later sync.
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(getContext());
            }

            final BowlHardwareBean hardware = new BowlHardwareBean(mSelectPet.bowlInfo.id);
            // The pet is captured now, so the power upload still goes to this pet's bowl even if
            // the selection changes while the sync runs.
            final PetBean syncPet = mSelectPet;
            mDataRunable = new BowlSyncDataRunnable(getContext(), mBluetoothAdapter, hardware);
            mDataRunable.setBowlSyncDataListener(new BowlSyncDataRunnable.BowlSyncDataListener() {

                // Holds the record count from onSuccess, and stays -1 when no success is reported.
                // onCompleteAll uses it to decide whether the daily sum must be fetched again.
                private int mTotal = -1;

                @Override
                public void onStartAll() {
                    // Pull to refresh stays disabled for the whole sync; onFail, onCompleteAll and
                    // onBluetoothException turn it back on.
                    mPullToRefreshView.setPullEnable(false);
                }

                @Override
                public void onStart(final BaseHardwareBean bowlHardware) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // Each UI callback acts only when the reported hardware equals this
                            // sync's bowl, so events for other hardware are ignored.
                            if (bowlHardware.equals(hardware)) {
                                mSyncView.show(getString(R.string.syncing_daily_usage));
                            }
                        }
                    });
                }

                @Override
                public void onGetPower(BaseHardwareBean bowlHardware, int power) {
                    // The battery level is uploaded as soon as it is read, with no listener for
                    // the result.
                    BowlController.getInstance().uploadElectricity(getLoginAccount(), syncPet.bowlInfo.id,
                            power, bowlHardware.getFormatMac(), null);
                }

                @Override
                public void onProgress(final BaseHardwareBean bowlHardware, final int progress, final int total) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (bowlHardware.equals(hardware)) {
                                // The percentage is computed in float before it is cut to an int.
                                // For example, progress 3 of total 12 gives 3/12*100 = 25.
                                mSyncView.setProgress((int) (1f * progress / total * 100));
                            }
                        }
                    });
                }

                @Override
                public void onSuccess(final BaseHardwareBean bowlHardware, final int total) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            // mTotal is recorded before the hardware check, so onCompleteAll sees
                            // the count even when the hardware differs.
                            mTotal = total;
                            if (bowlHardware.equals(hardware)) {
                                // A total of 0 picks a different message from a total above 0. The
                                // message is hidden after 2000 ms, but pull to refresh is turned
                                // back on only in onCompleteAll.
                                mSyncView.setMessage(getString(total == 0 ? R.string.pet_text_2019 : R.string.pet_text_2017));
                                mSyncView.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mSyncView.hide();
                                    }
                                }, 2000);
                                // A successful sync updates the upload time and clears the warning
                                // mark that showConnectWarmDialog reads.
                                BowlPreferencesStore.saveLastUploadData(getLoginAccount(), mSelectPet.id, System.currentTimeMillis());
                                BowlPreferencesStore.saveIsConnectWarm(getLoginAccount(), mSelectPet.id, false);

                            }
                        }
                    });
                }

                @Override
                public void onFail(final BaseHardwareBean bowlHardware) {
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            if (bowlHardware.equals(hardware)) {
                                mSyncView.setMessage(getString(R.string.pet_text_2018));
                                // After a failure the message stays for 2000 ms, then pull to
                                // refresh is enabled again and the switch hint may play.
                                mSyncView.postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        mSyncView.hide();
                                        mPullToRefreshView.setPullEnable(true);
                                        showPetAnimation();
                                    }
                                }, 2000);
                            }
                        }
                    });
                }

                @Override
                public void onCompleteAll(int hardwareCount) {
                    // Synced records are uploaded once all hardware is done, and the UI is updated
                    // only when that upload completes.
                    BowlController.getInstance().bowlUploadRecords(getLoginAccount(), new Listener<Boolean>() {

                        @Override
                        public void onComplete(Controller controller) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mPullToRefreshView.setPullEnable(true);
                                    showPetAnimation();
                                    // The daily sum is fetched again only when the sync received
                                    // records; with mTotal at 0 or -1 the shown total is kept.
                                    if (mTotal > 0) {
                                        getDailySumRequest();
                                    }
                                }
                            }, 1000);
                        }
                    });
                }

                // Bluetooth errors show their detail in a toast and turn pull to refresh back on,
                // so the user can try again.
                @Override
                public void onBluetoothException(ClientException exception) {
                    ToastUtils.show(getContext(), exception.getDetail());
                    mPullToRefreshView.setPullEnable(true);
                    showPetAnimation();
                }
            });
            mDataRunable.start();
        }
    }

    /**
     * The switch hint animation plays only when there are two or more bound pets and the saved
     * flag shows the pet picker has never been opened.
     */
    private void showPetAnimation() {
        if (getBoundPetList().size() > 1
                && !BowlPreferencesStore.getHasSitchPets(getLoginAccount())) {
            if (mBowlMainTopItem != null) {
                mBowlMainTopItem.startAnimator();
            }
        }
    }

    /**
     * Any non-null delete event fetches the daily sum again, so the head item's total matches the
     * remaining feed records.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(FeedInfoDeleteEvent event) {
        if (event != null) {
            getDailySumRequest();
        }
    }

}

/*
 * Shows the main screen for the pet's walking device: a list of the account's pets, a top item
 * that summarises the selected bound pet, and a foot item for adding pets. After the event bus is
 * registered, the pet list is loaded from cache and then from the network. The bound pets are
 * taken from the adapter data, and one of them becomes mSelectPet. Its index data is then fetched,
 * and a Bluetooth sync runnable reads data from that pet's device and uploads the records.
 * Pull-to-refresh, pet switching in a popup and bus events all re-enter this same list, index and
 * sync path, sharing mSelectPet, mIndexBean and the one sync runnable held at a time.
 */
package dravidor.client.android.hardware.ui.liuliu;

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
import callara.client.android.uilibrary.adapter.item.AdapterCountItem;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.LiuliuIndexBean;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.ble.bean.BaseHardwareBean;
import dravidor.client.android.hardware.library.ble.runnable.BaseBluetoothRunnable;
import dravidor.client.android.hardware.library.ble.runnable.LiuliuSyncDataRunnable;
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.event.AccountPetInfoChangeEvent;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuBindStatusChangeEvent;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuMainDataChangeEvent;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuSetGoalStepChangeEvent;
import dravidor.client.android.hardware.library.event.liuliu.LiuliuUploadWalkEvent;
import dravidor.client.android.hardware.library.http.bean.PetListBean;
import dravidor.client.android.hardware.library.store.local.sharepre.LiuliuPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.ui.liuliu.adapteritem.LiuliuLogCountItem;
import dravidor.client.android.hardware.ui.liuliu.adapteritem.LiuliuMainFootItem;
import dravidor.client.android.hardware.ui.liuliu.adapteritem.LiuliuMainTopItem;
import dravidor.client.android.hardware.ui.liuliu.adapteritem.LiuliuPetItem;
import dravidor.client.android.hardware.ui.pet.me.AddPetActivity;
import dravidor.client.android.hardware.uilibrary.publicview.ChoicePetSelectPopWindow;
import dravidor.client.android.hardware.uilibrary.publicview.DataSyncView;
import dravidor.client.android.hardware.uilibrary.pulltorefresh.PullToRefreshView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class LiuliuMainActivity extends PetstarActivity {
    private RecyclerView mRecyclerView;
    private DataSyncView mSyncView;
    private LiuliuMainFootItem mFootItem;
    private LiuliuMainTopItem mTopItem;
    private LiuliuPetAdapter mLiuliuPetAdapter;
    private Controller mPetBindController;
    /**
     * Set true only when a network pet list with a non-null pets list arrives, and set false on a
     * result without pets or on an error. The refresh handler uses it to decide whether to reload
     * the list first.
     */
    private boolean mIsGetBindListSuccess;
    /**
     * The pet whose data the top item shows. It is picked by getSelectPet from the bound pets, or
     * replaced from the popup or a LiuliuMainDataChangeEvent. It stays null until a list with at
     * least one bound pet arrives, so index and sync requests do nothing before that.
     */
    private PetBean mSelectPet;
    private ChoicePetSelectPopWindow mChoicePetSelectPopWindow;
    /**
     * Fetched on the first sync and reused for later ones.
     */
    private BluetoothAdapter mBluetoothAdapter;
    
    /**
     * The sync currently running, if any. releaseRunnable stops it before a new one is made, so at
     * most one is held at a time.
     */
    private LiuliuSyncDataRunnable mDataRunable;
    
    private PullToRefreshView mPullToRefreshView;
    
    /**
     * Last index result for mSelectPet, from cache or network. The walk button and the goal and
     * walk events need it non-null, and those events edit it in place.
     */
    private LiuliuIndexBean mIndexBean;
    
    /**
     * Does nothing when given a null activity.
     */
    public static void launch(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, LiuliuMainActivity.class);
        activity.startActivity(intent);
    }
    
    
    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_liuliu_main);
        initTitleBar();
        initView();
    }
    
    private void initTitleBar() {
        TitleBar titleBar = findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.dravidor_liuliu));
        titleBar.setRightView(R.drawable.selector_ic_setting);
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
        titleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                LiuliuSettingActivity.launch(getActivity());
            }
        });
    }
    
    private void initView() {
        mSyncView = findViewById(R.id.sync_view);
        mRecyclerView = findViewById(R.id.recycle_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.VERTICAL,
                false));
        // The head item is an anonymous subclass so its click callbacks can reach this activity's
        // state; getActivity is overridden to return this activity.
        mTopItem = new LiuliuMainTopItem(getActivity(), mRecyclerView) {
            @Override
            public Activity getActivity() {
                return LiuliuMainActivity.this;
            }
            
            @Override
            public void onWalkPetClick(View view) {
                List<PetBean> bindPets = getBindPetList();
                // Nothing is launched without a bound pet or before index data has arrived,
                // because the walk screen takes walkTime from mIndexBean.
                if (bindPets.size() == 0 || mIndexBean == null) {
                    return;
                }
                LiuliuWalkPetActivity.launch(getActivity(), bindPets, mIndexBean.walkTime);
            }
            
            @Override
            public void onViewDetailsClick(View view) {
                LiuliuWalkPetDetailActivity.launch(getActivity(), mSelectPet);
            }
            
            @Override
            public void onViewReportClick(View view) {
                LiuliuReportActivity.launch(getActivity(), getBindPetList());
            }
            
            @Override
            public void onPetIconClick(View view) {
                List<PetBean> boundList = getBindPetList();
                // The picker needs two or more bound pets. Saving the flag here stops
                // showPetAnimation from starting the hint animation again for this account.
                if (boundList.size() <= 1 || view == null) {
                    return;
                }
                LiuliuPreferencesStore.saveHasSwitchPets(getLoginAccount(), true);
                showPop(view, boundList);
            }
            
            @Override
            public boolean onClickInterceptor() {
                // Returns true after handling the click itself in two cases: with no pets at all
                // it shows a toast, and with pets but none bound it opens the chooser with the
                // whole adapter list. Returns false when at least one bound pet exists.
                if (mLiuliuPetAdapter.isDataEmpty()) {
                    ToastUtils.show(LiuliuMainActivity.this.getContext(), PetStringUtil.getString(R.string.pet_text_382));
                    return true;
                } else if (getBindPetList().size() == 0) {
                    PetListBean petListBean = new PetListBean();
                    petListBean.pets = mLiuliuPetAdapter.getData();
                    LiuliuChoosePetListActivity.launch(LiuliuMainActivity.this, petListBean);
                    return true;
                }
                return false;
            }
        };
        
        mFootItem = new LiuliuMainFootItem(getActivity(), mRecyclerView) {
            @Override
            public void onClickItem() {
                AddPetActivity.launch(LiuliuMainActivity.this.getActivity());
            }
        };
        // The adapter reads mLiuliuLogCountItem through onCreateCountItem whenever mHasShowLog is
        // true, so the item is created here, before the adapter is set.
        if (mHasShowLog) {
            mLiuliuLogCountItem = new LiuliuLogCountItem(getActivity(), mRecyclerView) {
            };
        }
        // Starts with null data; the list request fills it later through setData.
        mLiuliuPetAdapter = new LiuliuPetAdapter(null);
        mRecyclerView.setAdapter(mLiuliuPetAdapter);
        mPullToRefreshView = findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh reloads the pet list if it has never loaded from the network or no pet
                // is bound. Otherwise it reloads only the selected pet's index and starts a new
                // Bluetooth sync.
                if (mIsGetBindListSuccess) {
                    if (getBindPetList().size() == 0) {
                        getBindPetListRequest();
                    } else {
                        getIndexRequest();
                        syncLiuliuData();
                    }
                } else {
                    getBindPetListRequest();
                }
            }
        });
    }
    
    /**
     * When mHasShowLog is true, sync log lines are collected in mLogSb and shown in
     * mLiuliuLogCountItem once a sync completes.
     */
    private boolean mHasShowLog = false;
    private LiuliuLogCountItem mLiuliuLogCountItem;
    private StringBuilder mLogSb;
    
    /**
     * Starts the top item's hint animation only when more than one pet is bound and the account
     * has not yet opened the pet picker.
     */
    private void showPetAnimation() {
        if (getBindPetList().size() > 1 && !LiuliuPreferencesStore.getHasSitchPets(getLoginAccount())
                && mTopItem != null) {
            mTopItem.startAnimator();
        }
    }
    
    private void dismissPop() {
        if (mChoicePetSelectPopWindow != null) {
            mChoicePetSelectPopWindow.dismiss();
        }
    }
    
    private void showPop(View view, List<PetBean> boundList) {
        // Any open popup is closed first. The window is created once and reused, but its callback
        // is replaced on each show.
        dismissPop();
        if (mChoicePetSelectPopWindow == null) {
            mChoicePetSelectPopWindow = new ChoicePetSelectPopWindow(getActivity());
        }
        mChoicePetSelectPopWindow.setCallback(new ChoicePetSelectPopWindow.ChoicePetSelectCallback() {
            @Override
            public boolean isPetSelect(PetBean model) {
                return mSelectPet != null && model.id == mSelectPet.id;
            }
            
            @Override
            public void onPetClick(PetBean petBean) {
                // Picking the pet already selected does nothing. A different pet becomes
                // mSelectPet and is saved as the last pet, so getSelectPet restores it on the next
                // list load; it then gets a fresh index request and sync.
                if (mSelectPet.id != petBean.id) {
                    mSelectPet = petBean;
                    mTopItem.setPetIcon(mSelectPet.getSmallIconUri());
                    LiuliuPreferencesStore.saveLiuliuLastPet(getLoginAccount(), mSelectPet.id);
                    getIndexRequest();
                    syncLiuliuData();
                }
            }
            
            @Override
            public void onDismiss() {
            }
        });
        mChoicePetSelectPopWindow.show(view, boundList, view.getWidth());
    }
    
    @Override
    protected void onSafeStop() {
        // Only the animator is stopped here; the sync runnable is stopped by releaseRunnable,
        // which this class calls from onSafeRelease and before each new sync.
        super.onSafeStop();
        if (mTopItem != null) {
            mTopItem.stopAnimator();
        }
    }
    
    @Override
    protected void onSafePostCreate() {
        super.onSafePostCreate();
        // Registration happens here, before the first list request, and is undone in onSafeRelease
        // together with stopping the sync.
        EventBusUtil.getInstance().getCommonEventBus().register(this);
        getBindPetListRequest();
    }
    
    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        releaseRunnable();
        if (mFootItem != null) {
            mFootItem.release();
        }
        EventBusUtil.getInstance().getCommonEventBus().unregister(this);
    }
    
    /**
     * Returns the bound pet whose id matches the last pet saved for this account. If none matches,
     * it falls back to the first pet and saves that id. Example: saved id 7 with bound ids [3, 7]
     * gives pet 7; saved id 9 gives pet 3 and saves 3. The list must not be empty, since get(0)
     * would throw; setTopItem calls this only for a non-empty list.
     */
    private PetBean getSelectPet(List<PetBean> boundList) {
        long lastId = LiuliuPreferencesStore.getLiuliuLastPet(getLoginAccount());
        for (PetBean petBean : boundList) {
            if (petBean.id == lastId) {
                return petBean;
            }
        }
        lastId = boundList.get(0).id;
        LiuliuPreferencesStore.saveLiuliuLastPet(getLoginAccount(), lastId);
        return boundList.get(0);
    }
    
    /**
     * Fetches the selected pet's index from the network, stores it in mIndexBean, redraws the top
     * item and ends the pull-to-refresh. On error it marks the refresh as failed and keeps the old
     * index. Skipped while no pet is selected.
     */
    private void getIndexRequest() {
        if (mSelectPet != null) {
            LiuliuController.getInstance().getIndex(getLoginAccount(), mSelectPet.id, new Listener<LiuliuIndexBean>() {
                @Override
                public void onNext(Controller controller, LiuliuIndexBean result) {
                    super.onNext(controller, result);
                    mIndexBean = result;
                    mTopItem.setData(result, mSelectPet.id);
                    mPullToRefreshView.setRefreshComplete();
                }
                
                @Override
                public void onError(Controller controller, ClientException error) {
                    super.onError(controller, error);
                    mPullToRefreshView.setRefreshFail();
                }
            });
        }
    }
    
    /**
     * Cache counterpart of getIndexRequest, used when the pet list came from cache. It never
     * touches the refresh view. A cache error draws the top item with null data but leaves
     * mIndexBean as it was.
     */
    private void getIndexCacheRequest() {
        if (mSelectPet != null) {
            LiuliuController.getInstance().getIndexFromCache(getLoginAccount(), mSelectPet.id,
                    new Listener<LiuliuIndexBean>() {
                        @Override
                        public void onNext(Controller controller, LiuliuIndexBean result) {
                            super.onNext(controller, result);
                            mIndexBean = result;
                            mTopItem.setData(result, mSelectPet.id);
                        }
                        
                        @Override
                        public void onError(Controller controller, ClientException error) {
                            super.onError(controller, error);
                            mTopItem.setData(null, mSelectPet.id);
                        }
                    });
        }
    }
    
    private void getBindPetListRequest() {
        // The earlier list request is handed to cancelController before mPetBindController is
        // replaced by the new one.
        cancelController(mPetBindController);
        mPetBindController = LiuliuController.getInstance().getDevicePetList(getLoginAccount(),
                new Listener<PetListBean>() {
                    @Override
                    public void onCacheFail(Controller controller) {
                        super.onCacheFail(controller);
                        mFootItem.setLoading(true);
                    }
                    
                    @Override
                    public void onCacheComplete(Controller controller, PetListBean result) {
                        // A cached list fills the adapter and the top item, with the index also
                        // read from cache. It neither ends the refresh nor starts a sync.
                        super.onCacheComplete(controller, result);
                        if (result != null && result.pets != null) {
                            mFootItem.setLoading(false);
                            mLiuliuPetAdapter.setData(result.pets);
                            setTopItem(true);
                        } else {
                            mFootItem.setLoading(true);
                        }
                    }
                    
                    @Override
                    public void onNext(Controller controller, PetListBean result) {
                        super.onNext(controller, result);
                        // The network list replaces the adapter data, marks the list as loaded,
                        // fetches the index from the network and starts a sync for the selected
                        // pet. A result without pets only clears the success flag.
                        if (result != null && result.pets != null) {
                            mPullToRefreshView.setRefreshComplete();
                            mIsGetBindListSuccess = true;
                            mFootItem.setLoading(false);
                            mLiuliuPetAdapter.setData(result.pets);
                            setTopItem(false);
                            syncLiuliuData();
                        } else {
                            mIsGetBindListSuccess = false;
                        }
                    }
                    
                    @Override
                    public void onError(Controller controller, ClientException error) {
                        super.onError(controller, error);
                        mIsGetBindListSuccess = false;
                        mPullToRefreshView.setRefreshFail();
                        // The no-data foot appears only when neither the cache nor an earlier load
                        // filled the adapter; otherwise the old list stays on screen.
                        if (mLiuliuPetAdapter.isDataEmpty()) {
                            mFootItem.setNoDataVisible();
                        }
                        ToastUtils.show(getContext(), error.getDetail());
                    }
                });
        registController(mPetBindController);
    }
    
    /**
     * Runs only when a pet is selected and has device info. Any previous runnable is stopped
     * first, so an old sync's callbacks cannot mix with the new one. The device bean is built from
     * the selected pet's device id.
     */
    private void syncLiuliuData() {
        if (mSelectPet != null && mSelectPet.liuliuInfo != null) {
            mSyncView.hide();
            releaseRunnable();
            if (mHasShowLog) {
                mLiuliuLogCountItem.clearLog();
            }
            if (mBluetoothAdapter == null) {
                mBluetoothAdapter = BluetoothUtils.getBluetoothAdapter(getContext());
            }
            final BaseHardwareBean hardware = new BaseHardwareBean(mSelectPet.liuliuInfo.id);
            mDataRunable = new LiuliuSyncDataRunnable(getContext(), mBluetoothAdapter, hardware);
            mDataRunable.setLiuliuSyncDataListener(new LiuliuSyncDataRunnable.LiuliuSyncDataListener() {
                // Stays -1 until onSuccess reports the record total. onCompleteAll saves the
                // update time and refetches the index only when this is above zero, so a failed
                // sync or one with zero records leaves the index alone.
                int mTotal = -1;
                
                @Override
                public void onGetPower(BaseHardwareBean baseHardwareBean, int power) {
                
                }
                
                @Override
                public void onStartAll() {
                    // Pulling is disabled for the whole sync. It is turned back on by onFail after
                    // its delay, by onCompleteAll once the upload finishes, or by
                    // onBluetoothException.
                    mPullToRefreshView.setPullEnable(false);
                }
                
                @Override
                public void onSuccess(final BaseHardwareBean baseHardwareBean, final int total) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            mTotal = total;
                            // Each device callback compares the reported bean with hardware, so
                            // reports for any other device are ignored.
                            if (baseHardwareBean.equals(hardware)) {
                                // A total of 0 selects pet_text_2019 and any other total selects
                                // pet_text_2017. The bar hides 2000 ms later, but pulling stays
                                // off until onCompleteAll.
                                final int textId = total == 0 ? R.string.pet_text_2019 : R.string.pet_text_2017;
                                mSyncView.setMessage(PetStringUtil.getString(textId));
                                mSyncView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSyncView.hide();
                                    }
                                }, 2 * 1000);
                            }
                        }
                    });
                }
                
                @Override
                public void onStart(final BaseHardwareBean baseHardwareBean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (baseHardwareBean.equals(hardware)) {
                                mSyncView.show(PetStringUtil.getString(R.string.pet_text_2016));
                            }
                        }
                    });
                    
                }
                
                @Override
                public void onProgress(final BaseHardwareBean baseHardwareBean, final int progress, final int total) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (baseHardwareBean.equals(hardware)) {
                                // Progress is scaled to a percentage in float before being
                                // truncated to int. Example: progress 3 of total 12 gives 0.25 ×
                                // 100 = 25.
                                mSyncView.setProgress((int) (progress * 1.0f / total * 100f));
                            }
                        }
                    });
                    
                    
                }
                
                @Override
                public void onFail(final BaseHardwareBean baseHardwareBean) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (baseHardwareBean.equals(hardware)) {
                                // On failure the message shows for 2000 ms, then the bar hides and
                                // pulling is enabled again in the same delayed step.
                                mSyncView.setMessage(PetStringUtil.getString(R.string.pet_text_2018));
                                mSyncView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        mSyncView.hide();
                                        mPullToRefreshView.setPullEnable(true);
                                    }
                                }, 2 * 1000);
                            }
                        }
                    });
                    
                }
                
                @Override
                public void onCompleteAll(int hardwareCount) {
                    // Once every device is done, the records are uploaded; the screen is updated
                    // only in the upload's onComplete.
                    LiuliuController.getInstance().liuliuUploadRecords(getLoginAccount(), new Listener<Boolean>() {
                        @Override
                        public void onComplete(Controller controller) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    mPullToRefreshView.setPullEnable(true);
                                    showPetAnimation();
                                    if (mTotal > 0) {
                                        // The time string is the server time formatted with the
                                        // time_format_yMdHm pattern, stored per account and pet
                                        // id.
                                        LiuliuPreferencesStore.saveLiuliuUpdateTime(getLoginAccount(), mSelectPet.id,
                                                PetTimeUtils.timeFormat(
                                                        PetStringUtil.getString(R.string.time_format_yMdHm),
                                                        BaseApplication.getServerTime()));
                                        getIndexRequest();
                                    }
                                    if (mHasShowLog) {
                                        // mLogSb is created before start whenever logging is on,
                                        // so it is non-null here.
                                        mLiuliuLogCountItem.setLog(mLogSb.toString());
                                    }
                                }
                            }, 1000);
                        }
                    });
                }
                
                @Override
                public void onBluetoothException(ClientException e) {
                    // A Bluetooth error shows its detail, re-enables pulling and may start the
                    // hint animation, just as a completed sync does.
                    ToastUtils.show(getContext(), e.getDetail());
                    mPullToRefreshView.setPullEnable(true);
                    showPetAnimation();
                }
            });
            if (mHasShowLog) {
                if (mLogSb == null) {
                    mLogSb = new StringBuilder();
                }
                // The log sink is attached before start, so the first lines of the sync are
                // captured too.
                mDataRunable.setLogInterface(new BaseBluetoothRunnable.LogInterface() {
                    @Override
                    public void log(String log) {
                        mLogSb.append(log).append("\n");
                    }
                });
            }
            mDataRunable.start();
        }
    }
    
    private void releaseRunnable() {
        // Stops the runnable, releases the sync bar and clears the field, so a second call does
        // nothing.
        if (mDataRunable != null) {
            mDataRunable.stopAndRelease();
            mSyncView.release();
            mDataRunable = null;
        }
    }
    
    /**
     * Redraws the head item from the current bound pets. With no bound pet it shows the no-device
     * state and leaves mSelectPet as it was. One pet hides the switch dot, and more than one shows
     * it. The index comes from cache when isUseCahce is true, else from the network.
     */
    private void setTopItem(boolean isUseCahce) {
        List<PetBean> boundList = getBindPetList();
        if (boundList.isEmpty()) {
            mTopItem.setNoBindDevice();
        } else {
            if (boundList.size() == 1) {
                mTopItem.setPetIconPointGone();
            } else {
                mTopItem.setPetIconPointVisible();
            }
            mSelectPet = getSelectPet(boundList);
            mTopItem.setPetIcon(mSelectPet.getSmallIconUri());
            if (isUseCahce) {
                getIndexCacheRequest();
            } else {
                getIndexRequest();
            }
        }
    }
    
    /**
     * Builds a new list of the adapter's pets whose device info exists and has onlineStatus 2. It
     * is rebuilt on every call, so it reflects the adapter's current data.
     */
    private List<PetBean> getBindPetList() {
        List<PetBean> boundList = new ArrayList<>();
        List<PetBean> data = mLiuliuPetAdapter.getData();
        for (PetBean petBean : data) {
            if (petBean.liuliuInfo != null && petBean.liuliuInfo.onlineStatus == 2) {
                boundList.add(petBean);
            }
        }
        return boundList;
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(AccountPetInfoChangeEvent event) {
        // Each bus handler returns early once the activity is destroyed; this one reloads the pet
        // list for any account pet change.
        if (isDestroyedActivity()) {
            return;
        }
        getBindPetListRequest();
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LiuliuBindStatusChangeEvent event) {
        if (isDestroyedActivity()) {
            return;
        }
        // Only events that carry a pet trigger a reload.
        if (event.mPetBean != null) {
            getBindPetListRequest();
        }
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LiuliuSetGoalStepChangeEvent event) {
        if (isDestroyedActivity() || mIndexBean == null) {
            return;
        }
        // Changes the goal in the held index, writes it back to cache for the selected pet and
        // redraws, with no network call. Ignored until an index has arrived.
        mIndexBean.goal = event.goal;
        LiuliuController.getInstance().saveIndexToCache(getLoginAccount(), mSelectPet.id, mIndexBean,
                new Listener<Boolean>());
        mTopItem.setData(mIndexBean, mSelectPet.id);
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LiuliuUploadWalkEvent event) {
        if (isDestroyedActivity() || mIndexBean == null) {
            return;
        }
        // Same as the goal event, but for walkTime.
        mIndexBean.walkTime = event.walkTime;
        LiuliuController.getInstance().saveIndexToCache(getLoginAccount(), mSelectPet.id, mIndexBean,
                new Listener<Boolean>());
        mTopItem.setData(mIndexBean, mSelectPet.id);
    }
    
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(LiuliuMainDataChangeEvent event) {
        if (isDestroyedActivity()) {
            return;
        }
        // Switches to the event's pet only when its id differs from the current one, then fetches
        // its index. Unlike the popup, it neither saves the last pet nor starts a sync.
        if (event.petBean != null && mSelectPet.id != event.petBean.id) {
            mSelectPet = event.petBean;
            mTopItem.setPetIcon(mSelectPet.getSmallIconUri());
            getIndexRequest();
        }
    }
    
    /**
     * Wraps the pet rows with the shared top item as head, the add-pet item as foot, and the log
     * row as count view when mHasShowLog is true. The same item instances are returned each time
     * they are requested.
     */
    private class LiuliuPetAdapter extends CommonRcvAdapter<PetBean> {
        
        protected LiuliuPetAdapter(List<PetBean> data) {
            super(data);
        }
        
        @Override
        public boolean hasHeadView() {
            return true;
        }
        
        @Override
        public boolean hasFootView() {
            return true;
        }
        
        @Override
        public boolean hasCountView() {
            return mHasShowLog;
        }
        
        @Override
        public AdapterCountItem onCreateCountItem() {
            return mLiuliuLogCountItem;
        }
        
        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return mTopItem;
        }
        
        
        @Override
        public AdapterFootItem onCreateFootItem() {
            return mFootItem;
        }
        
        @Override
        public AdapterItem<PetBean> onCreateItem(int i) {
            return new LiuliuPetItem() {
                
                @Override
                public boolean isLineVisible() {
                    // Returns false only for the row at itemCount minus 3; with 7 items that is
                    // position 4.
                    return position != mLiuliuPetAdapter.getItemCount() - 3;
                }
                
                @Override
                public void onClickItem(PetBean model, int position) {
                    super.onClickItem(model, position);
                    if (model == null) {
                        // A null model is looked up from the adapter's data by position.
                        model = mLiuliuPetAdapter.getData().get(position);
                    }
                    // Pets without device info or with onlineStatus 3 open the bind screen along
                    // with the full pet list; every other pet opens the unbind screen.
                    if (model.liuliuInfo == null || model.liuliuInfo.onlineStatus == 3) {
                        PetListBean petListBean = new PetListBean();
                        petListBean.pets = mLiuliuPetAdapter.getData();
                        LiuliuBindActivity.launch(LiuliuMainActivity.this, model, petListBean);
                    } else {
                        LiuliuUnBindActivity.launch(LiuliuMainActivity.this.getActivity(), model);
                    }
                }
            };
        }
    }
}

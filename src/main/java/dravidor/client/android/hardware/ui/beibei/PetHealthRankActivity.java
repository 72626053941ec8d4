/*
 * Shows a pet's step-count ranking list for one date, paged from the server, with a header showing
 * the pet's own rank and a share action. The launching activity passes the pet, its rank, its step
 * count and the date as extras; onSafeCreate reads them before building the title bar, the views
 * and the page loader, in that order. A PageDataLoader asks HardwareController for each page and
 * sends results to the listener from getListener, which fills RankListAdapter and switches
 * load-more on or off. Leaving the screen through the back button or the title bar returns the
 * rank to the caller when it is positive.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.mugen.RecyclerViewAttacher;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.NetworkUtils;
import callara.client.android.utils.TimeUtils;

import java.util.List;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.ThirdSharePannel;
import dravidor.client.android.hardware.library.WebUrlConfig;
import dravidor.client.android.hardware.library.bean.PetBean;
import dravidor.client.android.hardware.library.bean.StepRankBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.StepRankListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.loader.PageDataLoader;
import dravidor.client.android.hardware.module.ThirdShareModule;
import dravidor.client.android.hardware.ui.adapteritem.LoadMoreFootItem;
import dravidor.client.android.hardware.ui.beibei.adapteritem.SportRankHeadItem;
import dravidor.client.android.hardware.ui.beibei.adapteritem.SportRankItem;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.pulltorefresh.PullToRefreshView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;
import dravidor.client.android.hardware.uilibrary.widget.LoadMoreView;

/**
 * 健康榜
 */
public class PetHealthRankActivity extends PetstarActivity {
    /**
     * Views and adapter are assigned in initTitleBar, initView and initPageDataLoader, so nothing
     * may use them before onSafeCreate has run those methods.
     */
    private TitleBar mTitleBar;
    private LoadMoreView mLoadMoreView;
    private LoadingView mLoadingView;
    private PullToRefreshView mPullToRefreshView;
    private RecyclerViewAttacher mLoadMoreAttacher;
    private RecyclerView mListView;
    private RankListAdapter mAdapter;
    private SportRankHeadItem mSportRankHedItem;

    private boolean isLoading;
    private PageDataLoader<StepRankListBean> mPageDataLoader;
    /**
     * Page size is fixed at ten; the listener compares the first page's row count with the
     * loader's page size to decide whether to fetch another page at once.
     */
    private int mPageNextNo = 1;
    private final int mPageSize = 10;//每页的请求条数

    private PetBean mPetBean;
    private long mSportRank;
    private long mSportStep;
    private long mDate;
    /**
     * Holds the request in flight so a new page request, or release, can cancel it first.
     */
    private Controller mGetStepRankController;

    private ThirdSharePannel.Builder mThirdShareBuilder;
    private ThirdSharePannel mThirdSharePannel;

    /**
     * Rank and step are put as int extras and read back with getIntExtra into long fields; the
     * date is a long and defaults to 0 when absent.
     */
    public static void launch(Activity activity, PetBean petBean, int sportRank, int sportStep, long date, int requestCode) {
        Intent intent = new Intent(activity, PetHealthRankActivity.class);
        intent.putExtra("petBean", petBean);
        intent.putExtra("sportRank", sportRank);
        intent.putExtra("sportStep", sportStep);
        intent.putExtra("date", date);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);

        registerModule(ThirdShareModule.class);

        // The layout must be set before any findViewById, and the extras must be read before
        // initTitleBar, which hides or shows the share button from mSportRank and mSportStep.
        setContentView(R.layout.activity_pet_health_rank);
        mPetBean = (PetBean) getIntent().getSerializableExtra("petBean");
        mSportRank = getIntent().getIntExtra("sportRank", 0);
        mSportStep = getIntent().getIntExtra("sportStep", 0);
        mDate = getIntent().getLongExtra("date", 0);
        initTitleBar();
        initView();
        // The loader is built last because it needs mListView, mPullToRefreshView and mLoadingView
        // from initView.
        initPageDataLoader();

    }

    /**
     * The delay value is 2, or 5 when on Wi-Fi, and is handed to PageDataLoader as its delay load
     * time.
     */
    private void initPageDataLoader() {
        int delayLoadTime = 2;
        if (NetworkUtils.isWifiConnected(getContext())) {
            delayLoadTime = 5;
        }
        mPageDataLoader = new PageDataLoader<StepRankListBean>(mListView, true, mPageSize, delayLoadTime) {
            @Override
            protected void onLoadFirstPageData(Listener<StepRankListBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Cancelling first means a later page request replaces an earlier one rather than
                // running beside it.
                cancelController(mGetStepRankController);
                mGetStepRankController = HardwareController.getInstance().getStepRanks(getLoginAccount(), needCache, pageNum, pageSize, mDate, mPetBean.id, listener);
            }

            @Override
            protected void onLoadNextPageData(Listener<StepRankListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                cancelController(mGetStepRankController);
                // Next pages always pass false for caching, so only the first page can be served
                // from cache.
                mGetStepRankController = HardwareController.getInstance().getStepRanks(getLoginAccount(), false, pageNum, pageSize, mDate, mPetBean.id, listener);
            }
        };

        mPageDataLoader.setDepositPullToRefreshView(mPullToRefreshView);
        mPageDataLoader.setDepositLoadingView(mLoadingView);
        mPageDataLoader.setDelegateLoadListener(getListener());

        // The adapter starts with no data, so the first onSafeCheckData finds it empty and starts
        // the first load.
        mAdapter = new RankListAdapter(null);
        mListView.setAdapter(mAdapter);
    }

    private void initView() {
        mLoadMoreView = new LoadMoreView(getActivity());
        mLoadMoreView.setVisibility(View.GONE);
        mLoadingView = (LoadingView) findViewById(R.id.loadingView);
        mListView = (RecyclerView) findViewById(R.id.list);
        mListView.setLayoutManager(new LinearLayoutManager(this));
        mPullToRefreshView = (PullToRefreshView) findViewById(R.id.pull_to_refresh);
        mPullToRefreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh reloads page one with caching off, so the list shows fresh
                // server data.
                loadFirstPageData(false);
            }
        });

        // The header item reads the fields each time it is asked, so it reflects the values read
        // from the intent rather than copies taken at creation.
        mSportRankHedItem = new SportRankHeadItem(getActivity(), mListView) {
            @Override
            public String getPetIcon() {
                return mPetBean.icon;
            }

            @Override
            public String getName() {
                return mPetBean.name;
            }

            @Override
            public long getSportRank() {
                return mSportRank;
            }

            @Override
            public String getSportStep() {
                // The step count is put into the localized step string with String.format.
                return String.format(PetStringUtil.getString(R.string.beibei_step), mSportStep);
            }
        };
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setTitleView(PetStringUtil.getString(R.string.beibei_sport_rank));
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                checkRankChange();
                finish();
            }
        });
        // With both rank and step at zero the share button is hidden; otherwise share runs only
        // when a pet was passed in.
        if (mSportRank == 0 && mSportStep == 0) {
            mTitleBar.setRightViewIsGone();
        } else {
            mTitleBar.setRightView(PetStringUtil.getString(R.string.pet_text_981));
            mTitleBar.setRightViewOnClickListener(new OnClickListener() {
                @Override
                public void onSafeClick(View v) {
                    if (mPetBean != null) {
                        share();
                    }
                }
            });
        }
    }

    /**
     * Loads page one, cache allowed, only while the adapter is empty, so returning to a screen
     * that already has rows does not reload it.
     */
    @Override
    protected void onSafeCheckData() {
        super.onSafeCheckData();
        if (mAdapter.isDataEmpty()) {
            loadFirstPageData(true);
        }
    }

    private void loadFirstPageData(boolean isNeedCache) {
        mPageDataLoader.loadFirstPageData(isNeedCache);
    }

    private Listener<StepRankListBean> getListener() {
        return new Listener<StepRankListBean>() {
            @Override
            public void onCacheComplete(Controller controller, StepRankListBean result) {
                // A cached result replaces the list when it is for the first page and is appended
                // for later pages.
                if (result != null) {
                    if (mPageDataLoader.isLoadFirstData()) {
                        mAdapter.setData(result.ranks);
                    } else {
                        mAdapter.addDatas(result.ranks);
                    }
                }
            }

            @Override
            public void onNext(Controller controller, StepRankListBean result) {
                if (result != null) {
                    if (mPageDataLoader.isLoadFirstData()) {
                        mAdapter.setData(result.ranks);
                    } else {
                        mAdapter.addDatas(result.ranks);
                    }
                    //结束最后一页数据，数据结束显示
                    if (result.ranks == null || result.ranks.isEmpty() || mAdapter.getDataCount() >= result.count) {
                        if (mPageDataLoader.isLoadMoreEnabled()) {
                            mPageDataLoader.setLoadMoreEnabled(false);
                            // Header and footer are refreshed only when the load-more state
                            // actually flips, which avoids redundant updates.
                            mAdapter.updateHeaderAndFooter();
                        }
                    } else {
                        if (!mPageDataLoader.isLoadMoreEnabled()) {
                            mPageDataLoader.setLoadMoreEnabled(true);
                            mAdapter.updateHeaderAndFooter();
                        }
                        //如果首页不满一页，继续加载下一页内容
                        if (mPageDataLoader.isLoadFirstData() && mAdapter.getDataCount() < mPageDataLoader.getPageSize()) {
                            mPageDataLoader.loadNextPageData();
                        }
                    }
                }
            }

            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
                // After loading ends, an empty adapter shows the no-data message in place of the
                // list.
                if (mAdapter.isDataEmpty()) {
                    mPageDataLoader.setUINoDataVisible(PetStringUtil.getString(R.string.pet_text_899));
                }
            }

            @Override
            public void onError(Controller controller, ClientException error) {
                // With no rows yet the failure replaces the list; with rows already shown the
                // existing list stays and the error detail appears only as a toast.
                if (mAdapter.isDataEmpty()) {
                    mPageDataLoader.setUILoadFail(error.getDetail());
                } else {
                    ToastUtils.show(getContext(), error.getDetail());
                }
            }
        };
    }

    /**
     * 有排名时把排名作为结果返回
     */
    private void checkRankChange() {
        // A result is set only for a positive rank; otherwise the caller gets the default result.
        // The rank goes back as a long extra under "sportsRanks".
        if (mSportRank > 0) {
            Intent intent = new Intent();
            intent.putExtra("sportsRanks", mSportRank);
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onBackPressed() {
        // Both the back key and the title bar's back button call checkRankChange before closing,
        // so the caller sees the same result either way.
        checkRankChange();
        super.onBackPressed();
    }

    private void share() {
        String title = PetStringUtil.getString(R.string.pet_text_395);
        // Without a date a fixed string is used in its place; the share text then combines that
        // date text with the rank.
        String date = mDate > 0 ? TimeUtils.timeFormat6(mDate) : PetStringUtil.getString(R.string.pet_text_624);
        String content = String.format(PetStringUtil.getString(R.string.pet_text_561), date, mSportRank);
        String imageUrl = mPetBean.icon;
        // The builder is made once and kept for later shares, while a new panel is built from it
        // on every call.
        if (mThirdShareBuilder == null) {
            mThirdShareBuilder = new ThirdSharePannel.Builder(this);
        }
        // Each share channel gets the same health-rank web address for this user, date and pet,
        // differing only in its channel constant.
        mThirdShareBuilder.setWeiboParams(content, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, mPetBean.id, WebUrlConfig.SHARE_FROM_WEIBO), imageUrl);
        mThirdShareBuilder.setQQParams(title, content, imageUrl, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, mPetBean.id, WebUrlConfig.SHARE_FROM_QQ));
        mThirdShareBuilder.setQzoneParams(" ", content, imageUrl, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, mPetBean.id, WebUrlConfig.SHARE_FROM_QZONE));
        mThirdShareBuilder.setWechatParams(title, content, imageUrl, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, mPetBean.id, WebUrlConfig.SHARE_FROM_WECHAT), 4);
        mThirdShareBuilder.setWechatMomentsParams(content, " ", imageUrl, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, mPetBean.id, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4);
        mThirdSharePannel = mThirdShareBuilder.build();
        mThirdSharePannel.show();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();

        // Cancelling the pending request on release keeps its listener from touching the adapter
        // after the screen is gone.
        cancelController(mGetStepRankController);
        if (mThirdSharePannel != null) {
            mThirdSharePannel.release();
        }
    }


    class RankListAdapter extends CommonRcvAdapter<StepRankBean> {

        protected RankListAdapter(List<StepRankBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<StepRankBean> onCreateItem(int itemViewType) {
            return new SportRankItem() {
                @Override
                public void onClickItem(StepRankBean model, int position) {
                    if (getLoginAccount().getUid() != model.pet.uid) {
                    }
                }
            };
        }

        @Override
        public AdapterFootItem onCreateFootItem() {
            return new LoadMoreFootItem(getActivity(), mListView);
        }

        @Override
        public AdapterHeadItem onCreateHeadItem() {
            return mSportRankHedItem;
        }

        /**
         * The header row appears only when the pet has a positive rank; the one mSportRankHedItem
         * instance serves as that row.
         */
        @Override
        public boolean hasHeadView() {
            return mSportRank > 0;
        }

        @Override
        public boolean hasFootView() {
            // The footer shows only while more pages can load, rows are already present and a load
            // is running.
            return mPageDataLoader.isLoadMoreEnabled() && (getDataCount() > 0) && mPageDataLoader.isLoadingData();
        }
    }
}

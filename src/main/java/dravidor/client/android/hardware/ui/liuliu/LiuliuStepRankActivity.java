/*
 * Shows a paged step ranking for one pet on one date, with a header summarising that pet's own
 * rank and step count. The launch extras carry the pet, rank, steps and date; onSafeCreate reads
 * them, binds the views, then builds a PageDataLoader. Its first-page and next-page hooks both
 * call LiuliuController.getStepRanks through one shared controller field. Results flow into the
 * listener from getListener, which replaces or appends adapter rows, switches load-more on or off
 * against the server total, and shows empty or failure states. Leaving by back or the title bar
 * returns the rank as the activity result when it is positive.
 */
package dravidor.client.android.hardware.ui.liuliu;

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
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.http.bean.StepRankListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.loader.PageDataLoader;
import dravidor.client.android.hardware.ui.adapteritem.LoadMoreFootItem;
import dravidor.client.android.hardware.ui.beibei.adapteritem.SportRankHeadItem;
import dravidor.client.android.hardware.ui.beibei.adapteritem.SportRankItem;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.pulltorefresh.PullToRefreshView;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;
import dravidor.client.android.hardware.uilibrary.widget.LoadMoreView;

public class LiuliuStepRankActivity extends PetstarActivity {
    private TitleBar mTitleBar;
    private LoadMoreView mLoadMoreView;
    private LoadingView mLoadingView;
    private RecyclerView mListView;
    private PullToRefreshView mPullToRefreshView;
    private RankListAdapter mAdapter;

    private ThirdSharePannel.Builder mThirdShareBuilder;
    private ThirdSharePannel mThirdSharePannel;

    private Controller mGetStepRankController;

    private PageDataLoader<StepRankListBean> mPageDataLoader;
    private int mPageNextNo = 1;
    /**
     * Page size handed to the loader; the listener also uses the loader's page size to decide when
     * a short first page needs an immediate second request.
     */
    private final int mPageSize = 10;
    private RecyclerViewAttacher mLoadMoreAttacher;
    private boolean isLoading;

    private SportRankHeadItem mSportRankHedItem;

    private PetBean mPetBean;
    /**
     * Rank and step count arrive as int extras but are held as longs.
     */
    private long mSportRank;
    private long mSportStep;
    private long mDate;

    /**
     * sportRank and sportStep are stored as int extras, matching the getIntExtra reads in
     * onSafeCreate.
     */
    public static void launch(Activity activity, PetBean petBean, int sportRank, int sportStep, long date, int requestCode) {
        Intent intent = new Intent(activity, LiuliuStepRankActivity.class);
        intent.putExtra("petBean", petBean);
        intent.putExtra("sportRank", sportRank);
        intent.putExtra("sportStep", sportStep);
        intent.putExtra("date", date);
        activity.startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        setContentView(R.layout.activity_liuliu_step_rank);
        // mPetBean is later dereferenced without a null check by the requests, the header and
        // share, so callers must always pass a pet.
        mPetBean = (PetBean) getIntent().getSerializableExtra("petBean");
        mSportRank = getIntent().getIntExtra("sportRank", 0);
        mSportStep = getIntent().getIntExtra("sportStep", 0);
        // A date of 0 is the default when the extra is absent; share shows a fixed string instead
        // of a formatted date in that case.
        mDate = getIntent().getLongExtra("date", 0);

        initTitleBar();
        initView();
        // initPageDataLoader must follow initView because the loader and adapter take mListView,
        // mPullToRefreshView and mLoadingView.
        initPageDataLoader();
    }

    private void initPageDataLoader() {
        // The last constructor argument is 5 on Wi-Fi and 2 on other networks.
        mPageDataLoader = new PageDataLoader<StepRankListBean>(mListView, true, mPageSize, NetworkUtils.isWifiConnected(getContext()) ? 5 : 2) {
            @Override
            protected void onLoadFirstPageData(Listener<StepRankListBean> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize) {
                // Only one ranking request is live at a time, since both hooks cancel the shared
                // controller before issuing a new one.
                cancelController(mGetStepRankController);
                mGetStepRankController = LiuliuController.getInstance().getStepRanks(getLoginAccount(), needCache, mPetBean.id, mDate, pageNum, pageSize, listener);
            }

            @Override
            protected void onLoadNextPageData(Listener<StepRankListBean> listener, long pageNextNo, int pageNum, int pageSize) {
                cancelController(mGetStepRankController);
                // Next pages always skip the cache; only the first page honours needCache.
                mGetStepRankController = LiuliuController.getInstance().getStepRanks(getLoginAccount(), false, mPetBean.id, mDate, pageNum, pageSize, listener);
            }
        };
        // The loader drives the pull-to-refresh and loading views itself, and forwards results to
        // the listener set by setDelegateLoadListener.
        mPageDataLoader.setDepositPullToRefreshView(mPullToRefreshView);
        mPageDataLoader.setDepositLoadingView(mLoadingView);
        mPageDataLoader.setDelegateLoadListener(getListener());

        // The adapter starts empty, so the first onSafeCheckData finds no data and triggers the
        // initial load.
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
                // A manual pull refresh always asks for the first page without the cache.
                loadFirstPageData(false);
            }
        });

        // The header item reads the activity fields on each call, so it reflects the values read
        // from the intent.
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
                // The step format string receives a long, so its placeholder must accept one, such
                // as %d.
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
                // The result must be set before finish, or the caller would not receive the rank.
                checkRankChange();
                finish();
            }
        });
        mTitleBar.setRightViewIsGone();
    }

    @Override
    protected void onSafeCheckData() {
        super.onSafeCheckData();
        // Loading only when the adapter is empty means returning to an already-filled screen does
        // not refetch.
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
            public void onCacheComplete(Controller controller, StepRankListBean beans) {
                // Cached data replaces the rows when the loader is on its first page and is
                // appended otherwise; it never changes load-more state.
                if (beans != null) {
                    if (mPageDataLoader.isLoadFirstData()) {
                        mAdapter.setData(beans.ranks);
                    } else {
                        mAdapter.addDatas(beans.ranks);
                    }
                }
            }

            @Override
            public void onNext(Controller controller, StepRankListBean beans) {
                if (beans != null) {
                    if (mPageDataLoader.isLoadFirstData()) {
                        mAdapter.setData(beans.ranks);
                    } else {
                        mAdapter.addDatas(beans.ranks);
                    }
                    // Paging stops on an empty page or once the adapter holds the server total:
                    // with count 23 and pages of 10, 10 and 3, the third page brings the adapter
                    // to 23 and disables load-more. Header and footer are refreshed only when the
                    // enabled state actually flips.
                    if (beans.ranks == null || beans.ranks.isEmpty() || mAdapter.getDataCount() >= beans.count) {
                        if (mPageDataLoader.isLoadMoreEnabled()) {
                            mPageDataLoader.setLoadMoreEnabled(false);
                            mAdapter.updateHeaderAndFooter();
                        }
                    } else {
                        if (!mPageDataLoader.isLoadMoreEnabled()) {
                            mPageDataLoader.setLoadMoreEnabled(true);
                            mAdapter.updateHeaderAndFooter();
                        }
                        // A first page shorter than the page size while more rows remain triggers
                        // the next page at once: a first page of 7 with count 20 gives 7 < 10, so
                        // page two is requested.
                        if (mPageDataLoader.isLoadFirstData() && mAdapter.getDataCount()
                                < mPageDataLoader.getPageSize()) {
                            mPageDataLoader.loadNextPageData();
                        }
                    }

                }
            }

            @Override
            public void onComplete(Controller controller) {
                super.onComplete(controller);
                // The no-data message appears only when the whole load ends with no rows at all.
                if (mAdapter.isDataEmpty()) {
                    mPageDataLoader.setUINoDataVisible(PetStringUtil.getString(R.string.pet_text_899));
                }
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                // The full-screen failure view replaces an empty list, while a list that already
                // has rows keeps them and only shows a toast.
                if (mAdapter.isDataEmpty()) {
                    mPageDataLoader.setUILoadFail(e.getDetail());
                } else {
                    ToastUtils.show(getContext(), e.getDetail());
                }
            }
        };
    }

    class RankListAdapter extends CommonRcvAdapter<StepRankBean> {
        protected RankListAdapter(List<StepRankBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<StepRankBean> onCreateItem(int viewType) {
            return new SportRankItem() {
                @Override
                public void onClickItem(StepRankBean data, int position) {
                    if (getLoginAccount().getUid() != data.pet.uid) {//不是自己的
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

        @Override
        public boolean hasHeadView() {
            // The header row is shown only when the pet has a positive rank.
            return mSportRank > 0;
        }

        @Override
        public boolean hasFootView() {
            // The footer appears only while load-more is enabled, rows exist and the loader is
            // fetching.
            return mPageDataLoader.isLoadMoreEnabled() && getDataCount() > 0 && mPageDataLoader.isLoadingData();
        }
    }

    private void checkRankChange() {
        // No result is set when the rank is zero or negative; the key "sportsRanks" carries a
        // long.
        if (mSportRank > 0) {
            Intent intent = new Intent();
            intent.putExtra("sportsRanks", mSportRank);
            setResult(RESULT_OK, intent);
        }
    }

    @Override
    public void onBackPressed() {
        checkRankChange();
        super.onBackPressed();
    }

    private void share() {
        String title = PetStringUtil.getString(R.string.pet_text_395);
        // A positive date is formatted with TimeUtils.timeFormat6; 0 falls back to a fixed string.
        String time = mDate > 0 ? TimeUtils.timeFormat6(mDate) : PetStringUtil.getString(R.string.pet_text_624);
        String content = String.format(PetStringUtil.getString(R.string.pet_text_561), time, mSportRank);
        String imageUrl = mPetBean.icon;
        if (mThirdShareBuilder == null) {
            mThirdShareBuilder = new ThirdSharePannel.Builder(this);
        }
        // Each share channel gets its own ranking URL, built from the user id, date and pet id
        // plus that channel's SHARE_FROM constant.
        mThirdShareBuilder.setWeiboParams(content, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, mPetBean.id, WebUrlConfig.SHARE_FROM_WEIBO), imageUrl);
        mThirdShareBuilder.setQQParams(title, content, imageUrl, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, mPetBean.id, WebUrlConfig.SHARE_FROM_QQ));
        mThirdShareBuilder.setQzoneParams(" ", content, imageUrl, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, mPetBean.id, WebUrlConfig.SHARE_FROM_QZONE));
        mThirdShareBuilder.setWechatParams(title, content, imageUrl, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, mPetBean.id, WebUrlConfig.SHARE_FROM_WECHAT), 4);
        mThirdShareBuilder.setWechatMomentsParams(content, " ", imageUrl, WebUrlConfig.getHealthRankWebUrl(getLoginAccount().getUid(), mDate, mPetBean.id, WebUrlConfig.SHARE_FROM_WECHAT_MONENTS), 4);
        // The builder is reused across calls, but a new panel is built on each share and kept so
        // onSafeRelease can release it.
        mThirdSharePannel = mThirdShareBuilder.build();
        mThirdSharePannel.show();
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
        // Release cancels any ranking request in progress and releases the share panel if one was
        // built.
        cancelController(mGetStepRankController);
        if (mThirdSharePannel != null) {
            mThirdSharePannel.release();
        }
    }
}

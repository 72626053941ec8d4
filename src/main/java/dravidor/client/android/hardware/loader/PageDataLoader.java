/*
 * The caller starts with loadFirstPageData; the Mugen attacher calls loadNextPageData on scroll.
 * Both hand mListener to the subclass's request methods, and mListener updates the page number,
 * loading flag and deposited views before it forwards each event to the delegate. mLoadFirstData
 * records which kind of request is outstanding, so the shared listener knows whether to reset the
 * page count and finish pull to refresh. Set the delegate and deposited views before the first
 * load, since events arriving earlier skip them.
 */
package dravidor.client.android.hardware.loader;

import android.support.v7.widget.RecyclerView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.mugen.BaseAttacher;
import callara.client.android.uilibrary.mugen.Mugen;
import callara.client.android.uilibrary.mugen.MugenCallbacks;

import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.uilibrary.publicview.LoadingView;
import dravidor.client.android.hardware.uilibrary.pulltorefresh.PullToRefreshView;

/**
 * Pages a RecyclerView: the first page on demand, the next one when the list is scrolled to within
 * loadMoreOffset rows of its end. Results go to the delegate listener, and the deposited pull to
 * refresh and loading views follow the load state.
 */
public abstract class PageDataLoader<T> {
    private final RecyclerView mRecyclerView;
    private final BaseAttacher mAttacher;
    private final int mPageSize;
    private PullToRefreshView mPullToRefreshView;
    private LoadingView mLoadingView;
    private Listener<T> mDelegateListener;
    private boolean mLoadMoreEnabled;
    private boolean mLoadingData;
    private boolean mLoadFirstData;
    /**
     * Last page delivered by onNext; 0 until the first success.
     */
    private int mPageNum;

    public PageDataLoader(RecyclerView recyclerView, boolean loadMoreEnabled, int pageSize, int loadMoreOffset) {
        mRecyclerView = recyclerView;
        mLoadMoreEnabled = loadMoreEnabled;
        mPageSize = pageSize;
        mAttacher = Mugen.with(recyclerView, new MugenCallbacks() {
            @Override
            public void onLoadMore() {
                loadNextPageData();
            }

            @Override
            public boolean isLoading() {
                // The attacher checks this before calling onLoadMore, so scrolling during a load
                // does not queue another request.
                return mLoadingData;
            }
        });
        mAttacher.setLoadMoreOffset(loadMoreOffset);
        mAttacher.setLoadMoreEnabled(loadMoreEnabled);
        mAttacher.start();
    }

    protected abstract void onLoadFirstPageData(Listener<T> listener, boolean needCache, long pageNextNo, int pageNum, int pageSize);

    protected abstract void onLoadNextPageData(Listener<T> listener, long pageNextNo, int pageNum, int pageSize);

    public void setDepositPullToRefreshView(PullToRefreshView pullToRefreshView) {
        mPullToRefreshView = pullToRefreshView;
    }

    public void setDepositLoadingView(LoadingView loadingView) {
        mLoadingView = loadingView;
        // A tap on the fail view retries the first page, and it skips the cache.
        loadingView.setOnLoadFailListener(new LoadingView.OnLoadingViewClickFailListener() {
            @Override
            public void onClickFailView() {
                loadFirstPageData(false);
            }
        });
    }

    public void setDelegateLoadListener(Listener<T> listener) {
        mDelegateListener = listener;
    }

    public void loadFirstPageData(boolean needCache) {
        mLoadFirstData = true;
        setLoadingData(true);
        RecyclerView.Adapter adapter = mRecyclerView.getAdapter();
        // The full-screen spinner shows only over an empty list, so a refresh over existing rows
        // leaves them visible.
        if (mLoadingView != null && (adapter == null || adapter.getItemCount() == 0)) {
            mLoadingView.setLoading(true);
        }
        // The first page is always 1 for both page arguments.
        onLoadFirstPageData(mListener, needCache, 1, 1, mPageSize);
    }

    public void loadNextPageData() {
        if (mLoadingData || !mLoadMoreEnabled) {
            return;
        }
        mLoadFirstData = false;
        setLoadingData(true);
        // Example: after the first page mPageNum is 1, so the request is for page 2; onNext then
        // raises mPageNum to 2.
        onLoadNextPageData(mListener, mPageNum + 1, mPageNum + 1, mPageSize);
    }

    public boolean isLoadFirstData() {
        return mLoadFirstData;
    }

    public boolean isLoadMoreEnabled() {
        return mLoadMoreEnabled;
    }

    public void setLoadMoreEnabled(boolean enabled) {
        mLoadMoreEnabled = enabled;
        // The attacher keeps its own flag, so both are changed together or scroll would still
        // trigger loads.
        mAttacher.setLoadMoreEnabled(enabled);
    }

    public boolean isLoadingData() {
        return mLoadingData;
    }

    public int getPageSize() {
        return mPageSize;
    }

    public void setUINoDataVisible(String text) {
        if (mLoadingView != null) {
            mLoadingView.setNoDataVisible(text);
        }
    }

    public void setUILoadFail(String text) {
        if (mLoadingView != null) {
            mLoadingView.setLoadFailVisible(text);
        }
    }

    /**
     * The footer shows only while a page loads, so it is refreshed on each change.
     */
    private void setLoadingData(boolean loadingData) {
        mLoadingData = loadingData;
        if (mRecyclerView.getAdapter() instanceof CommonRcvAdapter) {
            ((CommonRcvAdapter) mRecyclerView.getAdapter()).updateHeaderAndFooter();
        }
    }

    private void showContent() {
        // A no-data or fail state the delegate set stays visible; only a plain loading state is
        // cleared.
        if (mLoadingView != null && !mLoadingView.isNoData() && !mLoadingView.isLoadFail()) {
            mLoadingView.setLoading(false);
        }
    }

    private final Listener<T> mListener = new Listener<T>() {
        @Override
        public void onStart(Controller controller) {
            if (mDelegateListener != null) {
                mDelegateListener.onStart(controller);
            }
        }

        @Override
        public void onCacheComplete(Controller controller, T result) {
            // A cached result shows content but does not touch the page count or loading flag;
            // only onNext does.
            showContent();
            if (mDelegateListener != null) {
                mDelegateListener.onCacheComplete(controller, result);
            }
        }

        @Override
        public void onCacheFail(Controller controller) {
            if (mDelegateListener != null) {
                mDelegateListener.onCacheFail(controller);
            }
        }

        @Override
        public void onNext(Controller controller, T result) {
            // A first-page result resets the count to 1, and a next-page result adds one.
            mPageNum = mLoadFirstData ? 1 : mPageNum + 1;
            setLoadingData(false);
            if (mLoadFirstData && mPullToRefreshView != null) {
                mPullToRefreshView.setRefreshComplete();
            }
            showContent();
            if (mDelegateListener != null) {
                mDelegateListener.onNext(controller, result);
            }
        }

        @Override
        public void onError(Controller controller, ClientException error) {
            // mPageNum is left unchanged, so the next loadNextPageData asks for the same page
            // again.
            setLoadingData(false);
            if (mLoadFirstData && mPullToRefreshView != null) {
                mPullToRefreshView.setRefreshFail();
            }
            if (mDelegateListener != null) {
                mDelegateListener.onError(controller, error);
            }
        }

        @Override
        public void onComplete(Controller controller) {
            // The loading flag is left alone: onNext may already have started the next page.
            if (mDelegateListener != null) {
                mDelegateListener.onComplete(controller);
            }
        }
    };
}

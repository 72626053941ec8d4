/*
 * A single inner listener forwards every scroll event to the user's listener first. It then works
 * out the last visible position from the layout manager and passes it, with the layout manager's
 * item count, to BaseAttacher.onScrolled.
 */
package callara.client.android.uilibrary.mugen;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Load-more trigger for a RecyclerView with a Linear, Grid or StaggeredGrid layout manager.
 */
public class RecyclerViewAttacher extends BaseAttacher<RecyclerView.OnScrollListener> {
    private final RecyclerView mRecyclerView;
    private final RecyclerView.OnScrollListener mScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrollStateChanged(recyclerView, newState);
            }
        }

        @Override
        public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
            if (mOnScrollListener != null) {
                mOnScrollListener.onScrolled(recyclerView, dx, dy);
            }
            RecyclerView.LayoutManager lm = recyclerView.getLayoutManager();
            int last = -1;
            // GridLayoutManager extends LinearLayoutManager, so it is handled by this branch.
            if (lm instanceof LinearLayoutManager) {
                last = ((LinearLayoutManager) lm).findLastVisibleItemPosition();
            } else if (lm instanceof StaggeredGridLayoutManager) {
                // There is one position per span; the largest is the last visible item.
                for (int position : ((StaggeredGridLayoutManager) lm).findLastVisibleItemPositions(null)) {
                    last = Math.max(last, position);
                }
            }
            // A value of -1 covers other layout managers and lists with nothing visible, so
            // nothing triggers.
            if (lm != null && last >= 0) {
                RecyclerViewAttacher.this.onScrolled(last, lm.getItemCount());
            }
        }
    };

    public RecyclerViewAttacher(RecyclerView recyclerView, MugenCallbacks callbacks) {
        super(callbacks);
        mRecyclerView = recyclerView;
    }

    @Override
    public RecyclerViewAttacher start() {
        // Removing first keeps a repeated start() from adding the listener twice.
        mRecyclerView.removeOnScrollListener(mScrollListener);
        mRecyclerView.addOnScrollListener(mScrollListener);
        return this;
    }
}

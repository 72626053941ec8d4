/*
 * Subclasses feed onScrolled from their view's scroll events. The fields are read on each call, so
 * the setters take effect at the next scroll, even after start.
 */
package callara.client.android.uilibrary.mugen;

/**
 * Load-more trigger for a scrolling view: once started, asks its callbacks for more data when the
 * last visible item comes within the load-more offset of the end, unless disabled or loading.
 *
 * @param <L> the scroll listener type of the view, also told of every scroll
 */
public abstract class BaseAttacher<L> {
    protected final MugenCallbacks mCallbacks;
    /**
     * Default 0: triggers only once the last item itself is visible.
     */
    protected int mLoadMoreOffset;
    protected boolean mLoadMoreEnabled = true;
    protected L mOnScrollListener;

    protected BaseAttacher(MugenCallbacks callbacks) {
        mCallbacks = callbacks;
    }

    public BaseAttacher<L> setLoadMoreOffset(int offset) {
        mLoadMoreOffset = offset;
        return this;
    }

    public BaseAttacher<L> setLoadMoreEnabled(boolean enabled) {
        mLoadMoreEnabled = enabled;
        return this;
    }

    public BaseAttacher<L> setOnScrollListener(L onScrollListener) {
        mOnScrollListener = onScrollListener;
        return this;
    }

    public abstract BaseAttacher<L> start();

    protected void onScrolled(int lastVisiblePosition, int itemCount) {
        // Example: offset 2 with 20 items; last visible 17 gives 19 >= 19, so it triggers. Every
        // qualifying scroll event calls onLoadMore again while isLoading() is false.
        if (mLoadMoreEnabled && itemCount > 0 && lastVisiblePosition + mLoadMoreOffset >= itemCount - 1
                && !mCallbacks.isLoading()) {
            mCallbacks.onLoadMore();
        }
    }
}

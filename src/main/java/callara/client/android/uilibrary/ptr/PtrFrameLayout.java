/*
 * Touches are handled in dispatchTouchEvent, ahead of any child, so the frame can take a vertical
 * drag away from scrolling content and later hand it back. Every header move, from a finger or a
 * ScrollChecker frame, goes through updatePos. updatePos stores the offset in the PtrIndicator,
 * shifts header and content, and steps the status. The status runs INIT, then PREPARE once the
 * header leaves the top, LOADING once a refresh starts, COMPLETE after refreshComplete, and back
 * to INIT at the top. onLayout places children from the stored offset, so a relayout keeps the
 * pulled position.
 */
package callara.client.android.uilibrary.ptr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

import callara.client.android.uilibrary.ptr.indicator.PtrIndicator;

/**
 * Pull-to-refresh container: a header view set with {@link #setHeaderView(View)} sits above one
 * content child. Dragging down while the {@link PtrHandler} allows it moves both (with
 * resistance); releasing past 1.2 header heights starts a refresh that keeps the header showing
 * until {@link #refreshComplete()}, otherwise the header slides back.
 */
public class PtrFrameLayout extends ViewGroup {
    public static final byte PTR_STATUS_INIT = 1;
    public static final byte PTR_STATUS_PREPARE = 2;
    public static final byte PTR_STATUS_LOADING = 3;
    public static final byte PTR_STATUS_COMPLETE = 4;

    /**
     * Finger travel is divided by this: an 85px drag moves the header 50px.
     */
    private static final float RESISTANCE = 1.7f;
    /**
     * With a 100px header, a release at 120px or more starts a refresh.
     */
    private static final float RATIO_OF_HEADER_HEIGHT_TO_REFRESH = 1.2f;
    /**
     * Milliseconds for release slides, except the close after a refresh that completed.
     */
    private static final int DURATION_TO_CLOSE = 200;
    /**
     * Milliseconds for the autoRefresh opening slide and for the close after refreshComplete.
     */
    private static final int DURATION_TO_CLOSE_HEADER = 1000;

    private View mHeaderView;
    private View mContent;
    private PtrHandler mPtrHandler;
    private final List<PtrUIHandler> mUIHandlers = new ArrayList<>();
    /**
     * Holds the header height and the current offset of header and content, in px.
     */
    private final PtrIndicator mIndicator = new PtrIndicator();
    private final ScrollChecker mScrollChecker;
    private final int mTouchSlop;
    private byte mStatus = PTR_STATUS_INIT;
    private boolean mAutoRefresh;
    private boolean mDisableWhenHorizontalMove;
    /**
     * Decided at most once per gesture; once set, every further move goes to the children.
     */
    private boolean mPreventForHorizontal;
    private boolean mUnderTouch;
    private float mDownX;
    private float mDownY;
    private float mLastY;
    /**
     * The offset at ACTION_DOWN, compared on release to tell a drag from a tap.
     */
    private int mPressedPos;
    /**
     * A private copy of the latest move, because the system recycles the event after dispatch.
     * updatePos turns it into a DOWN for the content.
     */
    private MotionEvent mLastMoveEvent;

    public PtrFrameLayout(Context context) {
        this(context, null);
    }

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScrollChecker = new ScrollChecker();
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setHeaderView(View header) {
        // Only an older, different header is removed; the given header is always added.
        if (mHeaderView != null && header != null && mHeaderView != header) {
            removeView(mHeaderView);
        }
        // Here LayoutParams is this class's nested type, so the MarginLayoutParams casts in
        // onMeasure and onLayout hold.
        if (header.getLayoutParams() == null) {
            header.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        }
        mHeaderView = header;
        addView(header);
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        // Null and repeated handlers are ignored; handlers are notified in the order they were
        // added.
        if (handler != null && !mUIHandlers.contains(handler)) {
            mUIHandlers.add(handler);
        }
    }

    public void setPtrHandler(PtrHandler handler) {
        mPtrHandler = handler;
    }

    /**
     * When true, a drag that starts out mostly horizontal is left to the children (for example a
     * ViewPager inside).
     */
    public void disableWhenHorizontalMove(boolean disable) {
        mDisableWhenHorizontalMove = disable;
    }

    /**
     * Starts a refresh from code: the header slides out and the handler's onRefreshBegin runs.
     */
    public void autoRefresh() {
        // Ignored while a pull, a refresh or a close is under way.
        if (mStatus != PTR_STATUS_INIT) {
            return;
        }
        mStatus = PTR_STATUS_PREPARE;
        // Makes tryToPerformRefresh start the refresh without any pull distance.
        mAutoRefresh = true;
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIRefreshPrepare(this);
        }
        tryToPerformRefresh();
        // While the header height is still 0 this slide does nothing, and onLayout starts it
        // later.
        if (mStatus == PTR_STATUS_LOADING) {
            mScrollChecker.tryToScrollTo(mIndicator.getHeaderHeight(), DURATION_TO_CLOSE_HEADER);
        } else if (mStatus == PTR_STATUS_COMPLETE && mIndicator.getCurrentPosY() == 0) {
            mStatus = PTR_STATUS_INIT;
            mAutoRefresh = false;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIReset(this);
            }
        }
    }

    /**
     * Ends a running refresh and slides the header back (after the finger lifts, if still down).
     */
    public void refreshComplete() {
        // Only a running refresh can complete; other calls are ignored.
        if (mStatus != PTR_STATUS_LOADING) {
            return;
        }
        mStatus = PTR_STATUS_COMPLETE;
        for (PtrUIHandler handler : mUIHandlers) {
            handler.onUIRefreshComplete(this);
        }
        // While the finger is down, onRelease performs the closing slide instead.
        if (!mUnderTouch) {
            mScrollChecker.tryToScrollTo(0, DURATION_TO_CLOSE_HEADER);
        }
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        findContent();
    }

    private void findContent() {
        // Keeps the cached content for as long as it is still a child.
        if (mContent != null && mContent.getParent() == this) {
            return;
        }
        mContent = null;
        // Stops at the first child other than the header. Any later children are laid out at the
        // padding but never shifted.
        for (int i = 0; i < getChildCount() && mContent == null; i++) {
            if (getChildAt(i) != mHeaderView) {
                mContent = getChildAt(i);
            }
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Sets the frame's own size; the children are measured afterwards against the same specs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        findContent();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
            }
        }
        if (mHeaderView != null) {
            MarginLayoutParams lp = (MarginLayoutParams) mHeaderView.getLayoutParams();
            // The header height includes its vertical margins. It is both the open position and
            // the base of the refresh threshold.
            mIndicator.setHeaderHeight(mHeaderView.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int offset = mIndicator.getCurrentPosY();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int left = getPaddingLeft() + lp.leftMargin;
            int top = getPaddingTop() + lp.topMargin;
            if (child == mHeaderView) {
                // The header's bottom sits on the content's top. Example: a 100px header at offset
                // 40 has its top at -60 and the content's top at 40.
                top += offset - mIndicator.getHeaderHeight();
            } else if (child == mContent) {
                top += offset;
            }
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
        }
        // An autoRefresh() made before the first measure had no header height to slide to.
        if (mAutoRefresh && mStatus == PTR_STATUS_LOADING && offset == 0 && !mScrollChecker.mRunning) {
            mScrollChecker.tryToScrollTo(mIndicator.getHeaderHeight(), DURATION_TO_CLOSE_HEADER);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent e) {
        // When disabled, or without content or header, the frame behaves as a plain ViewGroup.
        if (!isEnabled() || mContent == null || mHeaderView == null) {
            return super.dispatchTouchEvent(e);
        }
        switch (e.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mUnderTouch = true;
                mPreventForHorizontal = false;
                mDownX = e.getX();
                mDownY = mLastY = e.getY();
                mPressedPos = mIndicator.getCurrentPosY();
                // A finger stops any slide in progress and takes over from the current offset.
                mScrollChecker.abort();
                super.dispatchTouchEvent(e);
                // The children see the DOWN, but returning true keeps the rest of the gesture
                // coming here.
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mLastMoveEvent != null) {
                    mLastMoveEvent.recycle();
                }
                mLastMoveEvent = MotionEvent.obtain(e);
                // dy is the step since the previous move, not since DOWN.
                float dy = e.getY() - mLastY;
                mLastY = e.getY();
                // Checked only while the header is closed; once the header is pulled, the drag
                // stays vertical.
                if (mDisableWhenHorizontalMove && !mPreventForHorizontal && mIndicator.getCurrentPosY() == 0) {
                    float dx = Math.abs(e.getX() - mDownX);
                    if (dx > mTouchSlop && dx > Math.abs(e.getY() - mDownY)) {
                        mPreventForHorizontal = true;
                    }
                }
                if (mPreventForHorizontal) {
                    return super.dispatchTouchEvent(e);
                }
                boolean moveDown = dy > 0;
                boolean canMoveUp = mIndicator.getCurrentPosY() > 0;
                // A downward move with no handler, or with one that refuses, goes to the children,
                // so the content scrolls normally.
                if (moveDown && (mPtrHandler == null || !mPtrHandler.checkCanDoRefresh(this, mContent, mHeaderView))) {
                    return super.dispatchTouchEvent(e);
                }
                if (moveDown || canMoveUp) {
                    // Example: offset 30 and dy -60 give 30 - 35.3, which rounds to -5 and is
                    // clamped to 0, closing the header.
                    int to = Math.max(0, Math.round(mIndicator.getCurrentPosY() + dy / RESISTANCE));
                    updatePos(to);
                    // Consumed: the children don't see moves that shift the header.
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mUnderTouch = false;
                // With the header at the top there is nothing to release, and the event passes
                // through unchanged.
                if (mIndicator.getCurrentPosY() > 0) {
                    boolean moved = mIndicator.getCurrentPosY() != mPressedPos;
                    onRelease();
                    // A tap on an open header leaves the offset unchanged, so the UP reaches the
                    // children and can still click.
                    if (moved) {
                        // The drag pulled the header, so the children must not see a click.
                        MotionEvent cancel = MotionEvent.obtain(e);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        super.dispatchTouchEvent(cancel);
                        cancel.recycle();
                        return true;
                    }
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(e);
    }

    private void onRelease() {
        // Runs first so the status checked below reflects a release past the threshold. Example: a
        // 100px header released at 110 stays PREPARE and slides to 0 in 200 ms; released at 150 it
        // refreshes and settles at 100.
        tryToPerformRefresh();
        if (mStatus == PTR_STATUS_LOADING) {
            // Pulled past the header, it settles at the header height; at or below that height,
            // the header stays where it is.
            if (mIndicator.getCurrentPosY() > mIndicator.getHeaderHeight()) {
                mScrollChecker.tryToScrollTo(mIndicator.getHeaderHeight(), DURATION_TO_CLOSE);
            }
        } else {
            // COMPLETE here means the refresh ended while the finger was down, and that close uses
            // the longer duration.
            mScrollChecker.tryToScrollTo(0, mStatus == PTR_STATUS_COMPLETE ? DURATION_TO_CLOSE_HEADER : DURATION_TO_CLOSE);
        }
    }

    private void tryToPerformRefresh() {
        // Runs only from PREPARE, so a release during LOADING or COMPLETE never starts a second
        // refresh.
        if (mStatus == PTR_STATUS_PREPARE && (mAutoRefresh
                || mIndicator.getCurrentPosY() >= mIndicator.getHeaderHeight() * RATIO_OF_HEADER_HEIGHT_TO_REFRESH)) {
            mStatus = PTR_STATUS_LOADING;
            for (PtrUIHandler handler : mUIHandlers) {
                // UI handlers hear of the start before the PtrHandler begins its work.
                handler.onUIRefreshBegin(this);
            }
            if (mPtrHandler != null) {
                mPtrHandler.onRefreshBegin(this);
            }
        }
    }

    private void updatePos(int to) {
        int from = mIndicator.getCurrentPosY();
        if (to == from) {
            return;
        }
        // Stored before the views are offset, so a layout pass during the callbacks places
        // children at the new offset.
        mIndicator.setCurrentPos(to);
        if (from == 0 && mStatus == PTR_STATUS_INIT) {
            mStatus = PTR_STATUS_PREPARE;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIRefreshPrepare(this);
            }
        }
        // LOADING is left as it is, so the header can be pushed back to the top while a refresh
        // runs.
        if (to == 0 && (mStatus == PTR_STATUS_PREPARE || mStatus == PTR_STATUS_COMPLETE)) {
            mStatus = PTR_STATUS_INIT;
            mAutoRefresh = false;
            for (PtrUIHandler handler : mUIHandlers) {
                handler.onUIReset(this);
            }
            // Back at the top while the finger is still down: the content takes over the drag.
            if (mUnderTouch && mLastMoveEvent != null) {
                MotionEvent down = MotionEvent.obtain(mLastMoveEvent);
                down.setAction(MotionEvent.ACTION_DOWN);
                super.dispatchTouchEvent(down);
                down.recycle();
            }
        }
        // Moves both views without a layout pass; onLayout reproduces the same positions from the
        // indicator.
        mHeaderView.offsetTopAndBottom(to - from);
        mContent.offsetTopAndBottom(to - from);
        invalidate();
        for (PtrUIHandler handler : mUIHandlers) {
            // Called last, so handlers see the status after any step made above.
            handler.onUIPositionChange(this, mUnderTouch, mStatus, mIndicator);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops a pending frame so ScrollChecker doesn't run after detach.
        mScrollChecker.abort();
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Other params are converted by generateLayoutParams when a child is added, so every child
        // has margins.
        return p instanceof LayoutParams;
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        // A child added without params fills the frame.
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new LayoutParams(p);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    public static class LayoutParams extends MarginLayoutParams {

        public LayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    /**
     * Slides the header to a target position, one step per frame.
     */
    private class ScrollChecker implements Runnable {
        /**
         * Interpolates the offset over the duration; run only samples it.
         */
        private final Scroller mScroller = new Scroller(getContext());
        /**
         * Read by onLayout so the autoRefresh slide isn't started twice.
         */
        private boolean mRunning;

        @Override
        public void run() {
            boolean more = mScroller.computeScrollOffset();
            updatePos(mScroller.getCurrY());
            // On the last frame computeScrollOffset returns true with the target reached and
            // isFinished() now true. The target is applied once and nothing more is posted.
            if (more && !mScroller.isFinished()) {
                postOnAnimation(this);
            } else {
                mRunning = false;
            }
        }

        void tryToScrollTo(int to, int duration) {
            int from = mIndicator.getCurrentPosY();
            // If the offset is already at the target, or there is no header or content, no slide
            // starts and mRunning keeps its value.
            if (from == to || mHeaderView == null || mContent == null) {
                return;
            }
            // Only one slide runs at a time; the new one starts from the current offset.
            abort();
            mScroller.startScroll(0, from, 0, to - from, duration);
            mRunning = true;
            postOnAnimation(this);
        }

        void abort() {
            if (mRunning) {
                mRunning = false;
                mScroller.forceFinished(true);
                removeCallbacks(this);
            }
        }
    }
}

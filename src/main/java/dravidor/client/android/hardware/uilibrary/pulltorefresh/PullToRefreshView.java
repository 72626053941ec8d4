/*
 * Wraps PtrFrameLayout with a 64 dp refresh header and two internal handlers. The PtrHandler
 * decides whether a pull may start and reports a begun refresh to OnRefreshListener. The
 * PtrUIHandler turns header position changes into scroll deltas for OnRefreshScrollListener.
 * Callers end a refresh with setRefreshComplete or setRefreshFail, which show the result in the
 * header for one second before calling the frame's refreshComplete().
 */
package dravidor.client.android.hardware.uilibrary.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.uilibrary.ptr.PtrDefaultHandler;
import callara.client.android.uilibrary.ptr.PtrFrameLayout;
import callara.client.android.uilibrary.ptr.PtrHandler;
import callara.client.android.uilibrary.ptr.PtrUIHandler;
import callara.client.android.uilibrary.ptr.indicator.PtrIndicator;
import callara.client.android.utils.ScreenUtils;

public class PullToRefreshView extends PtrFrameLayout {

	private OnRefreshListener mOnRefreshListener;
	private OnRefreshScrollListener mOnRefreshScrollListener;

	private DraviDorPullToRefreshHeader mDraviDorPullToRefreshHeader;

	/**
	 * Read in checkCanDoRefresh; while false, no pull can start.
	 */
	private boolean isPullEnable = true;

	/**
	 * Header position seen at the previous position callback, used to turn absolute positions into
	 * a delta.
	 */
	private int mLastPosY;
	
	public PullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PullToRefreshView(Context context) {
		this(context, null);
		init();
	}

	private void init() {
		mDraviDorPullToRefreshHeader = new DraviDorPullToRefreshHeader(getContext());
		mDraviDorPullToRefreshHeader.setLayoutParams(new PtrFrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, ScreenUtils.dp2px(getContext(), 64)));
		setHeaderView(mDraviDorPullToRefreshHeader);
		// Registered both as the header view and as a UI handler, so the frame reports its pull
		// state to it.
		addPtrUIHandler(mDraviDorPullToRefreshHeader);
		addPtrUIHandler(mSwipeRefreshLayoutPtrUIHandler);
		// Horizontal drags do not start a pull.
		disableWhenHorizontalMove(true);
		setPtrHandler(mSwipeRefreshLayoutOnRefreshListener);
	}

	public interface OnRefreshListener {
		void onRefresh();
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		mOnRefreshListener = onRefreshListener;
	}

	public interface OnRefreshScrollListener {
		void onScrolled(PullToRefreshView recyclerView, int dy);
	}

	public void setOnRefreshScrollListener(OnRefreshScrollListener onRefreshScrollListener) {
		mOnRefreshScrollListener = onRefreshScrollListener;
	}

	public void setRefreshing() {
		autoRefresh();
	}

	/**
	 * The header switches to its completed state first, and the frame's refreshComplete() runs
	 * 1000 ms later, so that state stays visible before the frame finishes the refresh.
	 */
	public void setRefreshComplete() {
		mDraviDorPullToRefreshHeader.setRefreshComplete();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshComplete();
			}
		}, 1000);
	}
	
	public void setRefreshFail() {
		mDraviDorPullToRefreshHeader.setRefreshFail();
		postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshComplete();
			}
		}, 1000);
	}

	public boolean isPullEnable() {
		return isPullEnable;
	}

	public void setPullEnable(boolean pullEnable) {
		isPullEnable = pullEnable;
	}

	public void setRefreshTextColor(int color) {
		if (mDraviDorPullToRefreshHeader != null) {
			mDraviDorPullToRefreshHeader.setRefreshTextColor(color);
		}
	}
	
	public void setRefreshSuccessResource(int resId){
		if (mDraviDorPullToRefreshHeader != null) {
			mDraviDorPullToRefreshHeader.setRefreshSuccessResource(resId);
		}
	}

	private PtrHandler mSwipeRefreshLayoutOnRefreshListener = new PtrHandler() {
		@Override
		public boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header) {
			// Stays false while pulling is disabled; otherwise
			// PtrDefaultHandler.checkContentCanBePulledDown decides from the content view.
			boolean result = false;
			if (isPullEnable()) {
				result = PtrDefaultHandler.checkContentCanBePulledDown(frame, content, header);
			}
			return result;
		}

		@Override
		public void onRefreshBegin(PtrFrameLayout frame) {
			if (mOnRefreshListener != null) {
				mOnRefreshListener.onRefresh();
			}
		}
	};

	private PtrUIHandler mSwipeRefreshLayoutPtrUIHandler = new PtrUIHandler() {
		@Override
		public void onUIReset(PtrFrameLayout frame) {

		}

		@Override
		public void onUIRefreshPrepare(PtrFrameLayout frame) {

		}

		@Override
		public void onUIRefreshBegin(PtrFrameLayout frame) {

		}

		@Override
		public void onUIRefreshComplete(PtrFrameLayout frame) {

		}

		@Override
		public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator) {
			if (mOnRefreshScrollListener != null) {
				// dy is the previous position minus the current one, so pulling further down gives
				// a negative value: going from 20 to 50 reports -30. mLastPosY only advances while
				// a listener is set, so the first delta after attaching one is measured from the
				// last stored position, which is 0 initially.
				mOnRefreshScrollListener.onScrolled(PullToRefreshView.this, mLastPosY - ptrIndicator.getCurrentPosY());
				mLastPosY = ptrIndicator.getCurrentPosY();
			}
		}
	};

}

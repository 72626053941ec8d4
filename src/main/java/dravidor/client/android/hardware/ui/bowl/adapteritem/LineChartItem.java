/*
 * Renders one day of a line chart as an abstract list item whose model is a timestamp in
 * milliseconds. Binding sizes each item to a tenth of the screen width. Updating fills the chart
 * view from the subclass's chart bean, the day of the month, and a today or normal point drawable.
 * Taps on the chart view go through a GestureDetector and reach onSingleTabUp only when a bean
 * exists.
 */
package dravidor.client.android.hardware.ui.bowl.adapteritem;

import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.java.DateUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.ui.bowl.view.LineChartItemView;
import dravidor.client.android.hardware.ui.bowl.view.SimpleChartBean;

public abstract class LineChartItem extends AdapterItem<Long> {
	private LineChartItemView mLineChartItemView;

	@Override
	public int getLayoutResId() {
		return R.layout.item_line_chart;
	}
	
	@Override
	public void onClickItem(Long model, int position) {
		
	}

	@Override
	public void onLongClickItem(Long model, int position) {
		
	}

	public void onBindViews(View root) {
		super.onBindViews(root);
		mLineChartItemView = (LineChartItemView) root.findViewById(R.id.lineChartItemView);
		int width = ScreenUtils.getScreenWidth(root.getContext());
		ViewGroup.LayoutParams lp = root.getLayoutParams();
		// Integer division: a 1080-pixel-wide screen gives 108-pixel items, so about ten days fit
		// across.
		lp.width = width/10;
		root.setLayoutParams(lp);
	}
	
	public void onSetViews() {
		super.onSetViews();
		// Uses mLineChartItemView, so onBindViews must already have run for this item.
		final GestureDetector mGesture = new GestureDetector(root.getContext(), new GestureListener());
		mLineChartItemView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return mGesture.onTouchEvent(event);
			}
		});
	}
	
	class GestureListener extends GestureDetector.SimpleOnGestureListener {
		
		/**
		 * Returning true keeps the detector tracking the gesture, so the matching tap-up can be
		 * reported.
		 */
		public boolean onDown(MotionEvent e) {
			return true;
		}

		public boolean onSingleTapUp(MotionEvent e) {
			boolean result = checkEvent(e);
			if(result){
				onSingleTabUp();
			}
			return result;
		}
	}
	
	/**
	 * The event itself is ignored; a tap counts only when getChartBean returns non-null.
	 */
	public boolean checkEvent(MotionEvent motionEvent) {
		SimpleChartBean simpleChartBean = getChartBean();
		if (simpleChartBean != null) {
			return true;
		}
		return false;
	};

	public void onUpdateViews(Long model, int position) {
		super.onUpdateViews(model, position);
		root.setTag(position);
		SimpleChartBean simpleChartBean = getChartBean();
		if (simpleChartBean != null) {
			mLineChartItemView.setValue(simpleChartBean.value, simpleChartBean.percent);
		}else{
			// With no bean, the item still draws, showing "0" at zero percent.
			mLineChartItemView.setValue("0", 0);
		}
		mLineChartItemView.setDay(String.valueOf(TimeUtils.getDay(model)));
		// Compares the model timestamp with the current time.
		boolean isToday = DateUtils.isSameDay(System.currentTimeMillis(), model);
		mLineChartItemView.setIsToday(isToday);
		if (isToday) {
			mLineChartItemView.setDrawable(getTodayPointDrawable());
		}else{
			mLineChartItemView.setDrawable(getPointDrawable());
		}
		mLineChartItemView.setIsWeight(isWeightChart());
		mLineChartItemView.setIsNodata(isNoData());
		mLineChartItemView.invalidate();
	}
	
	public abstract void onSingleTabUp();
	public abstract SimpleChartBean getChartBean();
	public abstract Drawable getTodayPointDrawable();
	public abstract Drawable getPointDrawable();
	public abstract boolean isWeightChart();
	
	public abstract boolean isNoData();
}

/*
 * Abstract list row for one day of eating data, keyed by a Long timestamp: it shows the value of
 * TimeUtils.getDay for that timestamp and an animated bar whose value and fill come from the
 * subclass's getChartBean. Touches on the bar go through a GestureDetector, and a single tap
 * reaches onSingleTabUp only when checkEvent accepts its position. onBindViews must run before
 * onSetViews and onUpdateViews, which both use the bound chart view.
 */
package dravidor.client.android.hardware.ui.bowl.adapteritem;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.java.DateUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.ui.bowl.view.BowlEatingChart;
import dravidor.client.android.hardware.ui.bowl.view.BowlEatingItemView;

public abstract class BowlEatingItem extends AdapterItem<Long> {

    TextView dayTextView;
    BowlEatingItemView bowlEatingItemView;


    @Override
    public int getLayoutResId() {
        return R.layout.eating_item_layout;
    }

    @Override
    public void onClickItem(Long model, int position) {

    }

    @Override
    public void onLongClickItem(Long model, int position) {

    }


    @Override
    public void onBindViews(View root) {
        super.onBindViews(root);
        dayTextView = (TextView) root.findViewById(R.id.day);
        bowlEatingItemView = (BowlEatingItemView) root.findViewById(R.id.chart);
    }

    @Override
    public void onSetViews() {
        super.onSetViews();
        // One detector per row is created here and captured by the touch listener, so the same
        // GestureListener sees every touch on the chart.
        final GestureDetector mGesture = new GestureDetector(root.getContext(), new GestureListener());
        bowlEatingItemView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return mGesture.onTouchEvent(event);
            }
        });
    }

    class GestureListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onDown(MotionEvent e) {
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            boolean handle = checkEvent(e);
            if (handle) {
                onSingleTabUp();
            }
            return handle;
        }
    }

    @Override
    public void onUpdateViews(Long model, int position) {
        super.onUpdateViews(model, position);
        BowlEatingChart.SimpleChartBean bean = getChartBean();
        // Without a chart bean the bar is drawn with value "0" and zero fill, then animated like
        // any other row.
        if(bean != null) {
            bowlEatingItemView.setValue(bean.value, bean.percent);
        }else {
            bowlEatingItemView.setValue("0", 0.f);
        }
        bowlEatingItemView.start();


        dayTextView.setText(String.valueOf(TimeUtils.getDay(model)));
        // checkEvent reads this flag back and accepts every tap on today's row.
        bowlEatingItemView.setIsToday(DateUtils.isSameDay(System.currentTimeMillis(), model));
    }

    public abstract BowlEatingChart.SimpleChartBean getChartBean();

    /**
     * On other days a tap counts only if its distance up from the bottom is less than the filled
     * height plus getResHeight, and y is above zero. With height 200, percent 0.5 and resHeight 20
     * the limit is 120: y 90 is 110 up and accepted, y 60 is 140 up and rejected. A null chart
     * bean rejects the tap.
     */
    public boolean checkEvent(MotionEvent event) {
        if(!bowlEatingItemView.getIsToday()) {
            BowlEatingChart.SimpleChartBean chartBean = getChartBean();
            if (chartBean == null) {
                return false;
            }
            if ((bowlEatingItemView.getHeight() - event.getY()) < bowlEatingItemView.getHeight() * getChartBean().percent + bowlEatingItemView.getResHeight() && event.getY() > 0) {
            return true;
        }
                 return false;
        }

        return  true;

    }

    public abstract void onSingleTabUp();
}

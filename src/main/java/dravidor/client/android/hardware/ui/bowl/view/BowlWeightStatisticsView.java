/*
 * A compound view that shows a pet-weight line chart in a horizontal recycler, plus a text label
 * that appears when the chart has no data. setData hands the bean to a WeightLineChart and then
 * checks again whether the chart is empty, so the label follows the latest data. A tap anywhere on
 * the statistics layout is forwarded to the WeightStatisticsCallback, if one is set.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlPetWeightListBean;

public class BowlWeightStatisticsView extends LinearLayout {

    /**
     * Stays null until setWeightStatisticsCallback is called. The click handler skips the call
     * while it is null.
     */
    private WeightStatisticsCallback mCallback;
    private LineChartRecyclerView lineChartRecyclerView;
    private TextView mNoDataTv;
    private WeightLineChart mLineChart;
    private View weightStaticsticsView;

    public BowlWeightStatisticsView(Context context) {
        super(context);
        init();
    }

    public BowlWeightStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BowlWeightStatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BowlWeightStatisticsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_weight_statistics, this, true);
        this.setOrientation(LinearLayout.VERTICAL);
        weightStaticsticsView = findViewById(R.id.weight_statistics_layout);
        lineChartRecyclerView = (LineChartRecyclerView) findViewById(R.id.lineChartRecyclerView);
        mNoDataTv = (TextView) findViewById(R.id.no_poos_data_tv);
        // The chart is bound to the recycler here, and checkNoData dereferences it. It must be
        // created before the first checkNoData call below.
        mLineChart = new WeightLineChart(lineChartRecyclerView, true) {
        };
        weightStaticsticsView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCallback != null) {
                    mCallback.onWeightStatisticsClick();
                }
            }
        });
        // Sets the label's initial visibility from the chart's state before any data arrives.
        checkNoData();
    }

    /**
     * The chart updates first and the label check runs second, because checkNoData reads the
     * chart's state after the update.
     */
    public void setData(BowlPetWeightListBean data) {
        if (mLineChart != null) {
            mLineChart.notifyUpdate(data);
            checkNoData();
        }
    }

    private void checkNoData() {
        if (mLineChart.checkNoData()) {
            mNoDataTv.setVisibility(View.VISIBLE);
        } else {
            mNoDataTv.setVisibility(View.GONE);
        }
    }

    public void setWeightStatisticsCallback(WeightStatisticsCallback callback) {
        this.mCallback = callback;
    }


    public interface WeightStatisticsCallback {
        void onWeightStatisticsClick();
    }
}

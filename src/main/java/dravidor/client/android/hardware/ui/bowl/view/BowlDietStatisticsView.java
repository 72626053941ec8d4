/*
 * Shows a pet's diet statistics: a line chart fed from a statistics bean, the user's dietary
 * range, the expert-recommended feeding, the actual daily range and a prompt to add the pet's
 * weight. initView inflates the layout, wraps the recycler view in a LineChart whose day clicks go
 * to the host, and wires row clicks through mOnClickListener. The host supplies a
 * DietStatisticsCallback for clicks and for the pet's weight and age. setData fills the chart and
 * texts from the bean and chooses which feeding views to show. Set the callback before setData,
 * because without it the weight counts as zero.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.content.Context;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlDailyStatisticListBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class BowlDietStatisticsView extends LinearLayout {

    public interface DietStatisticsCallback {

        void onDayClick(Long timestamp);

        void onDietaryRangeSettingClick(String rangeDesc);

        void onDietStatisticsClick(String rangeDesc);

        void onAddPetWeightClick();

        float getPetWeight();

        boolean isPetBornLessThanTwoMonth();
    }

    /**
     * Each row passes the matching range from the last bean, or null when no bean has been set
     * yet: the dietary-range row sends userRange and the statistics row sends normalRange.
     */
    private View.OnClickListener mOnClickListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View v) {
            switch (v.getId()) {
                case R.id.dietary_range_layout:
                    if (mCallback != null) {
                        mCallback.onDietaryRangeSettingClick(data != null ? data.userRange : null);
                    }
                    break;
                case R.id.diet_statistics_layout:
                    if (mCallback != null) {
                        mCallback.onDietStatisticsClick(data != null ? data.normalRange : null);
                    }
                    break;
                case R.id.to_add_weigth_tv:
                    if (mCallback != null) {
                        mCallback.onAddPetWeightClick();
                    }
                    break;

            }
        }
    };

    /**
     * Last bean given to setData; updateNormalRanage edits its normalRange, which later reaches
     * onDietStatisticsClick.
     */
    private BowlDailyStatisticListBean data;


    private View dietStatisticsView, expertsRecommendFeedingView, dietaryRangeView, expertsRecommendView;
    private LineChartRecyclerView lineChartRecyclerView;
    private LineChart mLineChart;
    private TextView dietaryRangeTv, mNoDataTv, expertRecommendFeedingTv, actualDailyRangeTv, addPetWeightTv, expertsRecommendFeedingUnitTv;

    private DietStatisticsCallback mCallback;

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_diet_statistics, this, true);
        setOrientation(VERTICAL);

        dietStatisticsView = findViewById(R.id.diet_statistics_layout);
        dietaryRangeView = findViewById(R.id.dietary_range_layout);
        lineChartRecyclerView = (LineChartRecyclerView) findViewById(R.id.lineChartRecyclerView);


        dietaryRangeTv = (TextView) findViewById(R.id.dietary_range_tv);
        mNoDataTv = (TextView) findViewById(R.id.no_poos_data_tv);


        expertRecommendFeedingTv = (TextView) findViewById(R.id.experts_recommend_feeding_tv);
        actualDailyRangeTv = (TextView) findViewById(R.id.actual_daily_range_tv);
        expertsRecommendFeedingView = findViewById(R.id.experts_recommend_feeding_layout);
        expertsRecommendView = findViewById(R.id.experts_recommend_layout);
        addPetWeightTv = (TextView) findViewById(R.id.to_add_weigth_tv);

        expertsRecommendFeedingUnitTv = (TextView) findViewById(R.id.experts_recommend_feeding_unit_tv);

        // The anonymous subclass boxes the chart's day timestamp into a Long for the host
        // callback.
        mLineChart = new LineChart(lineChartRecyclerView, true) {
            @Override
            public void onDayClick(long timestamp) {

                if (mCallback != null) {
                    mCallback.onDayClick(Long.valueOf(timestamp));
                }
            }
        };

        dietaryRangeView.setOnClickListener(mOnClickListener);
        dietStatisticsView.setOnClickListener(mOnClickListener);

        addPetWeightTv.setOnClickListener(mOnClickListener);

        // Runs before any data exists, so the no-data label's first state comes from the empty
        // chart.
        checkNoData();
    }

    /**
     * data must not be null, because its fields are read without a check.
     */
    public void setData(BowlDailyStatisticListBean data) {
        this.data = data;

        if (this.mLineChart != null) {
            // The chart gets the bean first, so the checkNoData call at the end reflects the new
            // data.
            this.mLineChart.notifyUpdate(data);

            if (dietaryRangeTv != null) {
                // When a user range is set, the unit_g label shows the pet_text_1560 string;
                // without one the value is blank and the label shows the to_setting string
                // instead.
                if (!TextUtils.isEmpty(data.userRange)) {
                    dietaryRangeTv.setText(data.userRange);
                    TextView unitG = (TextView) findViewById(R.id.unit_g);
                    unitG.setText(PetStringUtil.getString(R.string.pet_text_1560));
                } else {
                    dietaryRangeTv.setText("");
                    TextView unitG = (TextView) findViewById(R.id.unit_g);
                    unitG.setText(PetStringUtil.getString(R.string.to_setting));
                }
                if (!TextUtils.isEmpty(data.recommendRange)) {
                    expertRecommendFeedingTv.setText(data.recommendRange);
                    expertsRecommendFeedingUnitTv.setText(PetStringUtil.getString(R.string.pet_text_1560));

                } else {
                    // A missing range shows as --.
                    expertRecommendFeedingTv.setText("--");
                }
                if (!TextUtils.isEmpty(data.normalRange)) {
                    actualDailyRangeTv.setText(data.normalRange);
                } else {
                    actualDailyRangeTv.setText("--");
                }

                float weight = 0;
                if (mCallback != null) {
                    weight = mCallback.getPetWeight();
                }
                // A weight of 0, which is also the result when no callback is set, shows the
                // add-weight prompt instead of the recommendation layout.
                if (weight == 0) {
                    addPetWeightTv.setVisibility(VISIBLE);
                    expertsRecommendFeedingView.setVisibility(GONE);
                } else {
                    addPetWeightTv.setVisibility(GONE);
                    expertsRecommendFeedingView.setVisibility(VISIBLE);
                }
                // Runs after the weight check so it takes precedence: a pet under two months gets
                // the recommendation layout with an empty value and the too-small message in the
                // unit text, whatever its weight.
                if (mCallback != null) {
                    boolean ret = mCallback.isPetBornLessThanTwoMonth();
                    if (ret) {
                        addPetWeightTv.setVisibility(GONE);
                        expertsRecommendFeedingView.setVisibility(VISIBLE);
                        expertRecommendFeedingTv.setText("");
                        expertsRecommendFeedingUnitTv.setText(PetStringUtil.getString(R.string.pets_are_too_small_to_recommend_feeding));
                    }
                }
                checkNoData();
            }
        }
    }

    public void updateNormalRanage(String normalRanage) {
        // Does nothing until setData has stored a bean, or when given null.
        if (data == null) return;
        if (normalRanage == null) return;
        data.normalRange = normalRanage;
        // The new value is shown in dietaryRangeTv, the same view that setData fills with
        // userRange.
        if (this.dietaryRangeTv != null) {
            this.dietaryRangeTv.setText(normalRanage);
        }
    }

    private void checkNoData() {
        if (mLineChart == null || mNoDataTv == null) return;
        // The chart decides what counts as no data; this method only toggles the label.
        if (mLineChart.checkNoData()) {
            mNoDataTv.setVisibility(VISIBLE);
        } else {
            mNoDataTv.setVisibility(GONE);
        }
    }


    public void setDietStatisticsCallback(DietStatisticsCallback callback) {
        this.mCallback = callback;
    }

    /**
     * Every constructor runs initView, so the layout and listeners exist however the view is
     * created.
     */
    public BowlDietStatisticsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initView();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BowlDietStatisticsView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        this.initView();
    }

    public BowlDietStatisticsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.initView();
    }

    public BowlDietStatisticsView(Context context) {
        super(context);
        this.initView();
    }
}

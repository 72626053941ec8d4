/*
 * Feeds a horizontal LineChartRecyclerView with one cell per day and gives each cell a weight
 * point. The constructor fixes the day list, oldest first: either the last ten days or every day
 * from START_YEAR through today. It then attaches an adapter. notifyUpdate later stores the weight
 * list and its maximum, sets the no-data flag and refreshes the adapter. Each cell's getChartBean
 * looks up that day's weight, or the latest earlier one, and scales it by the maximum.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.BowlPetWeightBean;
import dravidor.client.android.hardware.library.bean.BowlPetWeightListBean;
import dravidor.client.android.hardware.ui.bowl.adapteritem.LineChartItem;

/**
 * 体重折线图
 */

public abstract class WeightLineChart {
    private LineChartRecyclerView mLineChartRecyclerView;

    /**
     * This is null until notifyUpdate runs, and cells return no chart bean while it or its weight
     * list is null.
     */
    private BowlPetWeightListBean mStatisticsListBean;
    /**
     * Holds the largest weight from the last notifyUpdate and is used as the 100% mark. It stays 0
     * for an empty list or when all weights are at or below 0.
     */
    private float mMaxConsumption;

    //开始的年份
    public static final int START_YEAR = 2016;
    private List<Long> mDateList;
    boolean isShowTenDays;

    public WeightLineChart(final LineChartRecyclerView lineChartRecyclerView, boolean isShowTenDays) {
        mLineChartRecyclerView = lineChartRecyclerView;
        final LinearLayoutManager layoutManager = new LinearLayoutManager(mLineChartRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mLineChartRecyclerView.setLayoutManager(layoutManager);
        this.isShowTenDays = isShowTenDays;
        if (isShowTenDays) {
            mDateList = getLastTenDaysList();
        } else {
            mDateList = getDateList();
        }
        mLineChartRecyclerView.setAdapter(new LineChartAdapter(mDateList));
    }

    public void notifyUpdate(BowlPetWeightListBean result) {
        // result must not be null, because its weights are read directly. The maximum and the list
        // are stored before the adapter is notified, so rebound cells see both.
        this.mMaxConsumption = getMaxConsumption(result.weights);
        this.mStatisticsListBean = result;
        if (checkNoData()) {
            mLineChartRecyclerView.setIsNoData(true);
        } else {
            mLineChartRecyclerView.setIsNoData(false);
        }
        mLineChartRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public boolean checkNoData() {
        return mStatisticsListBean == null || mStatisticsListBean.weights == null || mStatisticsListBean.weights.isEmpty();
    }

    private float getMaxConsumption(List<BowlPetWeightBean> statisticsBeenList) {
        float maxConsumption = 0;
        if (statisticsBeenList == null) {
            return maxConsumption;
        }
        for (BowlPetWeightBean item : statisticsBeenList) {
            if (item.weight > maxConsumption) {
                maxConsumption = item.weight;
            }
        }
        return maxConsumption;
    }

    public void scrollToToday() {
        // Today is the last entry in either day list.
        mLineChartRecyclerView.scrollToPosition(mDateList.size() - 1);
    }

    public long getFirstDate() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mLineChartRecyclerView.getLayoutManager();
        // Returns the day at the last visible position; with no visible item the position is -1
        // and get throws.
        int firstPosition = layoutManager.findLastVisibleItemPosition();
        return mDateList.get(firstPosition);
    }

    class LineChartAdapter extends CommonRcvAdapter<Long> {

        protected LineChartAdapter(List<Long> data) {
            super(data);
        }

        @Override
        public AdapterItem<Long> onCreateItem(int i) {
            return new LineChartItem() {
                @Override
                public void onSingleTabUp() {
                }

                @Override
                public SimpleChartBean getChartBean() {
                    if (mStatisticsListBean == null || mStatisticsListBean.weights == null) {
                        return null;
                    }
                    // Walks a copy of the list and relies on ascending time order. A match needs
                    // time to equal the cell's day value exactly, and the loop stops at the first
                    // later entry, leaving pointBean as the latest earlier one.
                    List<BowlPetWeightBean> pointList = new ArrayList<>(mStatisticsListBean.weights);
                    BowlPetWeightBean pointBean = null;
                    for (BowlPetWeightBean item : pointList) {
                        if (item.time == getModel()) {
                            SimpleChartBean simpleChartBean = new SimpleChartBean();
                            // With a zero maximum an exact match is not returned here and falls
                            // through to the fallback, which also gives null. Example: a maximum
                            // of 5.0 and a weight of 4.0 give percent 0.8 and value "4.0".
                            if (mMaxConsumption != 0) {
                                simpleChartBean.percent = 1f * item.weight / mMaxConsumption;
                                simpleChartBean.value = String.valueOf(item.weight);
                                return simpleChartBean;
                            }
                        }
                        if (item.time > getModel()) {
                            break;
                        }
                        pointBean = item;
                    }
                    // no entry for this day: fall back to the latest earlier entry
                    SimpleChartBean simpleChartBean = new SimpleChartBean();
                    if (mMaxConsumption != 0 && pointBean != null) {
                        simpleChartBean.percent = 1f * pointBean.weight / mMaxConsumption;
                        simpleChartBean.value = String.valueOf(pointBean.weight);
                        return simpleChartBean;
                    }
                    return null;
                }

                @Override
                public Drawable getPointDrawable() {
                    if (isShowTenDays) {
                        return ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_weight_statistics_point);
                    } else {
                        return ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_weight_statistics_point);
                    }
                }

                @Override
                public Drawable getTodayPointDrawable() {
                    return ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_weight_statistics_today_point);
                }

                @Override
                public boolean isWeightChart() {
                    return true;
                }

                @Override
                public boolean isNoData() {
                    return checkNoData();
                }
            };
        }

    }

    public List<Long> getLastTenDaysList() {
        List<Long> list = new ArrayList<>();
        long currentMills = TimeUtils.getDayMills(System.currentTimeMillis());
        for (int i = 9; i >= 0; i--) {
            // Counts down from 9 so the list runs oldest first and ends with today. 86400000 ms is
            // one day, stepped back from the day value TimeUtils gives for now.
            long dayMills = currentMills - i * 86400000L;
            list.add(dayMills);
        }
        return list;
    }

    public List<Long> getDateList() {
        List<Long> list = new ArrayList<>();
        long currentMills = System.currentTimeMillis();
        int currentYear = TimeUtils.getYear(currentMills);
        int currentMonth = TimeUtils.getMonth(currentMills);
        int day = TimeUtils.getDay(currentMills);
        for (int i = START_YEAR; i <= currentYear; i++) {
            List<Long> items2 = new ArrayList<>();
            // j is a month number starting at 1, and only the current year is cut off at
            // currentMonth.
            for (int j = 1; j <= (i < currentYear ? 12 : currentMonth); j++) {
                List<Long> items3 = new ArrayList<>();
                Calendar c = Calendar.getInstance();
                // Calendar months start at 0, hence j - 1; getActualMaximum then gives that
                // month's day count.
                c.set(i, j - 1, 1);
                int maxDay = c.getActualMaximum(Calendar.DATE);
                // Days stop at today's day only when both the year and the month are current;
                // earlier months get all their days.
                for (int k = 1; k <= (i >= currentYear && j >= currentMonth ? day : maxDay); k++) {
                    items3.add(getMillsFromDate(i, j, k));
                }
                items2.addAll(items3);
            }
            list.addAll(items2);
        }
        return list;
    }

    public static long getMillsFromDate(int year, int month, int day) {
        long timeMills = 0;
        // Month and day are not zero-padded. The parse uses the default time zone, and the method
        // returns 0 if it fails.
        String dateString = year + "-" + month + "-" + day;
        try {
            timeMills = new SimpleDateFormat("yyyy-MM-dd").parse(dateString).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeMills;
    }
}

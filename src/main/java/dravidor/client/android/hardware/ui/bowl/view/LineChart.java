/*
 * An abstract base that drives a horizontal RecyclerView with one column per day. The constructor
 * builds the list of day timestamps, either the last ten days or every day from START_YEAR through
 * today. It then attaches an adapter whose items look up that day's consumption in the latest
 * statistics and scale it against the largest value. notifyUpdate stores new statistics,
 * recomputes that largest value, sets the recycler's no-data flag and rebinds every item.
 * Subclasses supply onDayClick and may override getValueByUnit or either date-list builder.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.TimeUtils;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.BowlDailyStatisticListBean;
import dravidor.client.android.hardware.library.bean.BowlDailyStatisticsBean;
import dravidor.client.android.hardware.ui.bowl.adapteritem.LineChartItem;

public abstract class LineChart {

    private LineChartRecyclerView mLineChartRecyclerView;
    private BowlDailyStatisticListBean mStatisticsListBean;
    /**
     * The first year covered by getDateList's full history.
     */
    public static final int START_YEAR = 2016;
    /**
     * Holds one timestamp per column, oldest first, so the last position is today. The adapter is
     * built on this same list, so adapter positions index it directly.
     */
    private List<Long> mDateList;
    /**
     * The divisor for each column's percent. It is recomputed on every notifyUpdate.
     */
    private int mMaxConsumption;
    boolean isShowTenDays;


    /**
     * The date-list builders are public and can be overridden. Because they are called from this
     * constructor, an override runs before the subclass's own fields are initialized.
     */
    public LineChart(LineChartRecyclerView statisticsRecyclerView, boolean showTenDays) {
        this.mLineChartRecyclerView = statisticsRecyclerView;
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mLineChartRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mLineChartRecyclerView.setLayoutManager(linearLayoutManager);
        this.isShowTenDays = showTenDays;
        if (showTenDays) {
            mDateList = getLastTenDaysList();
        } else {
            mDateList = getDateList();
        }
        mLineChartRecyclerView.setAdapter(new LineChartAdapter(mDateList));
    }

    /**
     * 数据更新
     */
    public void notifyUpdate(BowlDailyStatisticListBean result) {
        // The max must be computed before the adapter refresh because item heights divide by it; a
        // null statistics list gives a max of 0.
        mMaxConsumption = result.statistics == null ? 0 : getMaxConsumption(result.statistics);
        // result must be non-null, because the line above already reads result.statistics.
        mStatisticsListBean = result;
        // No data means a null bean, a null list or an empty list. The recycler receives the same
        // flag the items read through isNoData.
        if (checkNoData()) {
            mLineChartRecyclerView.setIsNoData(true);
        } else {
            mLineChartRecyclerView.setIsNoData(false);
        }
        mLineChartRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public boolean checkNoData() {
        // Returns true before the first notifyUpdate, because the bean is still null.
        return mStatisticsListBean == null || mStatisticsListBean.statistics == null || mStatisticsListBean.statistics.isEmpty();
    }

    /**
     * 获取列表中最大值
     */
    private int getMaxConsumption(List<BowlDailyStatisticsBean> statisticsBeenList) {
        // Starting from 0 means an empty list, or one with no positive consumption, yields 0.
        // getChartBean treats a maximum of 0 as nothing to plot.
        int consumption = 0;
        for (BowlDailyStatisticsBean statisticBean : statisticsBeenList) {
            if (statisticBean.consumption > consumption)
                consumption = statisticBean.consumption;
        }
        return consumption;
    }

    public void scrollToToday() {
        // Today is the last entry in both date lists.
        mLineChartRecyclerView.scrollToPosition(mDateList.size() - 1);
    }

    /**
     * Returns the date at the last visible position, not the first. If no item is laid out, the
     * position is -1 and get throws.
     */
    public long getFirstDate() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mLineChartRecyclerView.getLayoutManager();
        int position = layoutManager.findLastVisibleItemPosition();
        return mDateList.get(position);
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
                    onDayClick(getModel());
                }

                @Override
                public SimpleChartBean getChartBean() {
                    // Returns null when there are no statistics, and the item then has nothing to
                    // plot.
                    if (mStatisticsListBean == null || mStatisticsListBean.statistics == null) {
                        return null;
                    }
                    // The loop below iterates a copy of the statistics list.
                    List<BowlDailyStatisticsBean> days = new ArrayList<>(mStatisticsListBean.statistics);
                    for (BowlDailyStatisticsBean bean : days) {
                        // Matching uses exact equality, so a statistic's day must equal the
                        // column's midnight timestamp to its exact value.
                        if (bean.day == getModel().longValue()) {
                            SimpleChartBean chartBean = new SimpleChartBean();
                            // Returning null here avoids dividing by a maximum of zero.
                            if (mMaxConsumption == 0) {
                                return null;
                            }
                            // For example, a consumption of 45 with a maximum of 90 gives a
                            // percent of 0.5 and the label "45".
                            chartBean.percent = 1.0f * bean.consumption / mMaxConsumption;
                            chartBean.value = getValueByUnit(bean.consumption);
                            return chartBean;
                        }
                    }
                    return null;
                }

                @Override
                public Drawable getPointDrawable() {
                    // Both branches return the same point drawable.
                    if (isShowTenDays) {
                        return ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_diet_statistics_point);
                    }
                    return ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_diet_statistics_point);
                }

                @Override
                public Drawable getTodayPointDrawable() {
                    return ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_diet_statistics_today_point);
                }

                @Override
                public boolean isWeightChart() {
                    return false;
                }

                @Override
                public boolean isNoData() {
                    return checkNoData();
                }
            };
        }
    }

    /**
     * By default this is the plain integer. Subclasses override it to add units or reformat.
     */
    public String getValueByUnit(int value) {
        return String.valueOf(value);
    }

    public abstract void onDayClick(long date);

    /**
     * i runs from 9 down to 0, so the list goes from nine days ago to today in fixed 24-hour steps
     * back from today's day start.
     */
    public List<Long> getLastTenDaysList() {
        List<Long> days = new ArrayList<>();
        //最近的日期
        long currentDayMills = TimeUtils.getDayMills(System.currentTimeMillis());
        for (int i = 9; i >= 0; i--) {
            long millsToDate = currentDayMills - i * 86400000L;
            days.add(millsToDate);
        }
        return days;
    }

    /**
     * Lists every day from January 1 of START_YEAR through today, oldest first. For example, if
     * today is March 5, the current year adds January, February and days 1 to 5 of March.
     */
    public List<Long> getDateList() {
        List<Long> yearLongS = new ArrayList<>();
        long millsToday = System.currentTimeMillis();
        int lastYear = TimeUtils.getYear(millsToday);
        int lastMonth = TimeUtils.getMonth(millsToday);
        int lastDay = TimeUtils.getDay(millsToday);
        for (int year = START_YEAR; year <= lastYear; year++) {
            int year_month = 12;
            if (year == lastYear) {
                year_month = lastMonth;
            }
            List<Long> monthLongS = new ArrayList<>();
            for (int month = 1; month <= year_month; month++) {
                List<Long> dayLongS = new ArrayList<>();
                // Calendar months are zero-based, hence month - 1. getActualMaximum then gives
                // that month's real length, 28 to 31.
                Calendar calendar = Calendar.getInstance();
                calendar.set(year, month - 1, 1);
                int day_month = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
                // The month loop stops at lastMonth in the current year, so this check only caps
                // the current month at today's day.
                if (year >= lastYear && month >= lastMonth) {
                    day_month = lastDay;
                }
                for (int day = 1; day <= day_month; day++) {
                    long millsToDate = getMillsFromDate(year, month, day);
                    dayLongS.add(millsToDate);
                }
                monthLongS.addAll(dayLongS);
            }
            yearLongS.addAll(monthLongS);
        }
        return yearLongS;
    }
    /**
     * Parses an unpadded string such as "2016-3-5" as local midnight in the default time zone. A
     * parse failure is printed and 0 is returned.
     */
    public static long getMillsFromDate(int year, int month, int day) {
        long millsToDate = 0;
        String startTimeStr = year + "-" + month + "-" + day;
        DateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        try {
            millsToDate = sdf.parse(startTimeStr).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millsToDate;
    }
}

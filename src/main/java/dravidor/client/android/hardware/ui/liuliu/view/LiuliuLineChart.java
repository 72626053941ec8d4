/*
 * Shows one value per day as a horizontally scrolling line chart over a fixed list of day
 * timestamps built at construction: either the last ten days or every day from START_YEAR to
 * today. Each adapter item looks up its day in the latest WalkTimeListBean given to notifyUpdate,
 * scales the value against the largest walkTime, and returns null when there is nothing to plot.
 * Subclasses supply onDayClick, hasData and noData. notifyUpdate calls hasData or noData before
 * setting the recycler view's empty state and rebinding every item.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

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
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.bean.WalkTimeBean;
import dravidor.client.android.hardware.library.bean.WalkTimeListBean;
import dravidor.client.android.hardware.ui.bowl.adapteritem.LineChartItem;
import dravidor.client.android.hardware.ui.bowl.view.LineChartRecyclerView;
import dravidor.client.android.hardware.ui.bowl.view.SimpleChartBean;

public abstract class LiuliuLineChart {

    public static final int START_YEAR = 2016;
    private LineChartRecyclerView mLineChartRecyclerView;
    private WalkTimeListBean mwalkTimeListBean;
    boolean isShowTenDays;
    private List<Long> mDateList;
    /**
     * Largest walkTime in the current data, used as the full-height mark; zero when there is no
     * data or every value is zero.
     */
    private int mMaxTime;

    public LiuliuLineChart(LineChartRecyclerView lineChartRecyclerView, boolean isShowTenDays) {
        mLineChartRecyclerView = lineChartRecyclerView;
        LinearLayoutManager layoutManager = new LinearLayoutManager(mLineChartRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mLineChartRecyclerView.setLayoutManager(layoutManager);
        this.isShowTenDays = isShowTenDays;
        if (isShowTenDays) {
            mDateList = getLastTenDaysList();
        } else {
            mDateList = getDateList();
        }
        mLineChartRecyclerView.setAdapter(new LineChartAdapter(mDateList));
    }

    /**
     * This inner class is non-static, so each item reads the chart's current mwalkTimeListBean and
     * mMaxTime when it is bound; that is why notifyUpdate only needs notifyDataSetChanged.
     */
    class LineChartAdapter extends CommonRcvAdapter<Long> {

        protected LineChartAdapter(List<Long> data) {
            super(data);
        }

        @Override
        public AdapterItem<Long> onCreateItem(int viewType) {
            return new LineChartItem() {
                @Override
                public void onSingleTabUp() {
                    // Hands the day timestamp this item is bound to on to the subclass.
                    onDayClick(getModel());
                }

                @Override
                public SimpleChartBean getChartBean() {
                    if (mwalkTimeListBean == null || mwalkTimeListBean.walkTimes == null) {
                        return null;
                    }
                    // Linear scan for the entry whose date equals this item's day, and only the
                    // first match is used. A zero mMaxTime breaks out and returns null, so no
                    // division by zero happens. For example, walkTime 30 with a maximum of 120
                    // gives percent 0.25.
                    Iterator<WalkTimeBean> iterator = mwalkTimeListBean.walkTimes.iterator();
                    while (iterator.hasNext()) {
                        WalkTimeBean walkTimeBean = iterator.next();
                        if (walkTimeBean.date == getModel()) {
                            SimpleChartBean bean = new SimpleChartBean();
                            if (mMaxTime != 0) {
                                bean.percent = 1f * walkTimeBean.walkTime / mMaxTime;
                                bean.value = getValueByUnit(walkTimeBean.walkTime);
                                return bean;
                            }
                            break;
                        }
                    }
                    return null;
                }

                @Override
                public Drawable getPointDrawable() {
                    return isShowTenDays ? ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_diet_statistics_point) : ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_diet_statistics_point);
                }

                @Override
                public boolean isWeightChart() {
                    return false;
                }

                @Override
                public boolean isNoData() {
                    return checkNoData();
                }

                @Override
                public Drawable getTodayPointDrawable() {
                    return ContextCompat.getDrawable(BaseApplication.app, R.drawable.icon_diet_statistics_today_point);
                }
            };
        }

    }

    public void notifyUpdate(WalkTimeListBean result) {
        // The maximum is recomputed on every call, and null input resets it to zero, so scaling
        // from an earlier result is not carried over.
        mMaxTime = (result == null || result.walkTimes == null) ? 0 : getMaxTime(result.walkTimes);
        mwalkTimeListBean = result;
        // The subclass callback runs before the recycler view's empty flag is set and before
        // rebinding.
        if (checkNoData()) {
            noData();
            mLineChartRecyclerView.setIsNoData(true);
        } else {
            hasData();
            mLineChartRecyclerView.setIsNoData(false);
        }
        mLineChartRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public boolean checkNoData() {
        // A null bean, a null list and an empty list all count as no data.
        return mwalkTimeListBean == null || mwalkTimeListBean.walkTimes == null || mwalkTimeListBean.walkTimes.isEmpty();
    }

    public abstract void onDayClick(long date);

    public abstract void hasData();

    public abstract void noData();

    private int getMaxTime(List<WalkTimeBean> walkTimeList) {
        int maxTime = 0;
        Iterator<WalkTimeBean> iterator = walkTimeList.iterator();
        while (iterator.hasNext()) {
            WalkTimeBean bean = iterator.next();
            if (bean.walkTime > maxTime) {
                maxTime = bean.walkTime;
            }
        }
        return maxTime;
    }

    public void scrollToToday() {
        // Both date lists end with today, so the last position is today's item.
        mLineChartRecyclerView.scrollToPosition(mDateList.size() - 1);
    }

    public long getFirstDate() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mLineChartRecyclerView.getLayoutManager();
        // If no item is laid out, the reported position is -1 and the list lookup throws
        // IndexOutOfBoundsException.
        int firstPosition = layoutManager.findLastVisibleItemPosition();
        return mDateList.get(firstPosition);
    }

    public List<Long> getLastTenDaysList() {
        List<Long> list = new ArrayList<>();
        // Starts from TimeUtils.getDayMills of the current time and steps back whole 86400000 ms
        // days, with i running from 9 down to 0. The list is therefore oldest first, and its tenth
        // and last entry is today's value.
        long currentMills = TimeUtils.getDayMills(System.currentTimeMillis());
        for (int i = 9; i >= 0; i--) {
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
        // Walks years from START_YEAR to the current year, using all 12 months for past years but
        // only up to the current month this year. Each month runs to its real length except the
        // current month, which stops at today's day number, so a current day of 5 adds days 1 to
        // 5.
        for (int i = START_YEAR; i <= currentYear; i++) {
            List<Long> items2 = new ArrayList<>();
            for (int j = 1, max = i < currentYear ? 12 : currentMonth; j <= max; j++) {
                List<Long> items3 = new ArrayList<>();
                Calendar cal = Calendar.getInstance();
                // Calendar months are zero-based, hence j - 1. Day 1 is set only so
                // getActualMaximum reports that month's length, e.g. 29 for a leap-year February.
                cal.set(i, j - 1, 1);
                int maxDay = cal.getActualMaximum(Calendar.DAY_OF_MONTH);
                for (int k = 1, maxDayInMonth = i >= currentYear && j >= currentMonth ? day : maxDay; k <= maxDayInMonth; k++) {
                    items3.add(getMillsFromDate(i, j, k));
                }
                items2.addAll(items3);
            }
            list.addAll(items2);
        }
        return list;
    }

    public String getValueByUnit(int value) {
        // Integer division truncates, so 150 becomes "2" and anything under 60 becomes "0".
        return String.valueOf(value / 60);
    }

    public static long getMillsFromDate(int year, int month, int day) {
        long timeMills = 0;
        // Builds an unpadded year-month-day string, which SimpleDateFormat still parses with the
        // MM and dd fields. The result is midnight of that day in the default time zone, or 0 if
        // parsing fails.
        String dateString = year + "-" + month + "-" + day;
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        try {
            Date date = simpleDateFormat.parse(dateString);
            timeMills = date.getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return timeMills;
    }
}

/*
 * Builds a horizontally scrolling daily bar chart on a RecyclerView, with one item per calendar
 * day from the start of START_YEAR to today. The constructor builds the date list and attaches the
 * adapter once. Later, notifyUpdate stores the statistics and their maximum consumption and
 * rebinds the items. Each item then asks getChartBean for its day's bar ratio and label.
 * Subclasses supply onDayClick and may override getValueByUnit to change the label.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.TimeUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.BowlDailyStatisticListBean;
import dravidor.client.android.hardware.library.bean.BowlDailyStatisticsBean;
import dravidor.client.android.hardware.ui.bowl.adapteritem.BowlEatingItem;

/**
 * 继承这个类要实现onDayClick逻辑，如果需要显示不同单位，请重写getValueByUnit
 */
public abstract class BowlEatingChart {

    /**
     * First year of the date list, so no chart item exists before January 1 of this year.
     */
    public static final int START_YEAR = 2016;

    private RecyclerView mRecyclerView;
    private List<Long> mDateList;
    private Drawable mDrawable;

    public BowlDailyStatisticListBean getStatisticsListBean() {
        return mStatisticsListBean;
    }

    private BowlDailyStatisticListBean mStatisticsListBean;
    private int mMaxConsumption;

    public BowlEatingChart(RecyclerView recyclerView) {
        mRecyclerView = recyclerView;
        mDrawable = recyclerView.getResources().getDrawable(R.drawable.shape_orange_2);
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mDateList = getDateList();
        mRecyclerView.setAdapter(new TestAdapter(mDateList));

    }

    //右一列的时间
    public long getFirstDate() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // With the horizontal layout the last visible position is the rightmost column, so this
        // returns the date at the chart's right edge.
        int firstPosition = layoutManager.findLastVisibleItemPosition();
        return mDateList.get(firstPosition);
    }

    public void notifyUpdate(final BowlDailyStatisticListBean result){
        // The maximum is computed before the result is stored and the adapter is notified, so the
        // rebind sees matching data. result and result.statistics must not be null, because
        // getMaxConsumption iterates the list.
        mMaxConsumption = getMaxConsumption(result.statistics);
        mStatisticsListBean = result;
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    /**
     * Per-day bar data: percent is the bar height as a fraction of the largest consumption, and
     * value is the label text.
     */
    public static class SimpleChartBean {
        public float percent;
        public String value;
    }

    //默认值
    public String getValueByUnit(int i) {
        return String.valueOf(i);
    }

    class TestAdapter extends CommonRcvAdapter<Long>{

        protected TestAdapter(List<Long> data) {
            super(data);
        }

        @Override
        public AdapterItem<Long> onCreateItem(int viewType) {
            return new BowlEatingItem(){

                @Override
                public void onSingleTabUp() {
                    // The item's model is the day's midnight timestamp from the date list, and it
                    // is passed straight to the subclass.
                    onDayClick(getModel());
                }

                @Override
                public SimpleChartBean getChartBean(){
                    SimpleChartBean simpleChartBean = null;

                    // Returns null when no statistics have arrived or no entry matches this day.
                    // The linear search needs item.day to equal the list timestamp exactly.
                    if(mStatisticsListBean != null && mStatisticsListBean.statistics != null){
                        for(BowlDailyStatisticsBean item : mStatisticsListBean.statistics){
                            if(item.day == getModel()){
                                simpleChartBean = new SimpleChartBean();
                                // Multiplying by 1f forces float division, e.g. 30 of a maximum of
                                // 120 gives 0.25 instead of the integer 0.
                                simpleChartBean.percent = 1f * item.consumption / mMaxConsumption;
                                simpleChartBean.value = getValueByUnit(item.consumption);
                                break;
                            }
                        }
                    }
                    return simpleChartBean;
                }
            };
        }
    }

    public static long getMillsFromDate(int year, int month, int day) {
        // Month and day are not zero-padded, e.g. 2016, 3, 5 gives "2016-3-5", which
        // SimpleDateFormat's default lenient parsing still reads as March 5.
        String s = year + "-" + month + "-" + day;
        long millis = 0;

        try {
            // The result is local midnight in the default time zone, and a parse failure leaves
            // the return value at 0.
            millis = new SimpleDateFormat("yyyy-MM-dd").parse(s).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return millis;
    }

    //获取从开始年份到当前时间的所有时间列表
    public List<Long> getDateList() {
        List<Long> list = new ArrayList<>();
        long current = System.currentTimeMillis();
        int year = TimeUtils.getYear(current);
        int month = TimeUtils.getMonth(current);
        int day = TimeUtils.getDay(current);

        for (int y = START_YEAR; y <= year; y++) {
            List<Long> yearItem = new ArrayList<>();
            // The loop treats months as 1-based. Past years get all 12 months, and the current
            // year stops at the current month.
            for (int m = 1; m <= (y < year ? 12 : month); m++) {
                List<Long> monthItem = new ArrayList<>();
                Calendar cal = Calendar.getInstance();
                // Calendar months are 0-based, hence m - 1. getActualMaximum then gives the
                // month's real length, including a leap February.
                cal.set(y, m - 1, 1);
                int days = cal.getActualMaximum(Calendar.DATE);
                // Months before the current one are filled completely and the current month stops
                // at today. For example, on February 10, 2017 the list holds 366 + 31 + 10 = 407
                // ascending entries, ending with today.
                for (int d = 1; d <= (y < year || m < month ? days : day); d++) {
                    long mills = getMillsFromDate(y, m, d);
                    monthItem.add(mills);
                }
                yearItem.addAll(monthItem);
            }
            list.addAll(yearItem);
        }
        return list;
    }

    private int getMaxConsumption(List<BowlDailyStatisticsBean> statisticsBeenList){
        // Starts at 0, so an empty list gives a maximum of 0.
        int max = 0;
        for(BowlDailyStatisticsBean item : statisticsBeenList){
            if(item.consumption > max){
                max = item.consumption;
            }
        }
        return max;
    }

    public void scrollToToday() {
        // Today is the last entry of the ascending date list.
        mRecyclerView.scrollToPosition(mDateList.size() - 1);
    }


    public abstract void onDayClick(long day);
}

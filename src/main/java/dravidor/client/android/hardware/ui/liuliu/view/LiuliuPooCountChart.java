/*
 * Draws per-day counts in a horizontal RecyclerView over the same kind of fixed day list: the last
 * ten days or every day from START_YEAR to today. notifyUpdate stores a PooCountListBean, calls
 * the subclass's hasData or noData, and rebinds; each PooItem then finds its day's count and
 * scales it against the largest count. Values are shown as raw counts, and no click callback or
 * empty-state flag is passed on.
 */
package dravidor.client.android.hardware.ui.liuliu.view;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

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

import dravidor.client.android.hardware.library.bean.PooCountBean;
import dravidor.client.android.hardware.library.bean.PooCountListBean;
import dravidor.client.android.hardware.ui.bowl.view.SimpleChartBean;
import dravidor.client.android.hardware.ui.liuliu.adapteritem.PooItem;

public abstract class LiuliuPooCountChart {

    public static final int START_YEAR = 2016;
    private RecyclerView mRecyclerView;
    private PooCountListBean mPooCountListBean;
    boolean isShowTenDays;
    private List<Long> mDateList;
    /**
     * Largest count in the last non-empty result; it is only recomputed when data is present.
     */
    private int mMaxCount;

    public LiuliuPooCountChart(RecyclerView recyclerView, boolean isShowTenDays) {
        mRecyclerView = recyclerView;
        LinearLayoutManager layoutManager = new LinearLayoutManager(mRecyclerView.getContext(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        this.isShowTenDays = isShowTenDays;
        if (isShowTenDays) {
            mDateList = getLastTenDaysList();
        } else {
            mDateList = getDateList();
        }
        mRecyclerView.setAdapter(new PooCountChartAdapter(mDateList));
    }

    /**
     * Non-static inner adapter, so items read mPooCountListBean and mMaxCount at bind time.
     */
    class PooCountChartAdapter extends CommonRcvAdapter<Long> {

        protected PooCountChartAdapter(List<Long> data) {
            super(data);
        }

        @Override
        public AdapterItem<Long> onCreateItem(int viewType) {
            return new PooItem() {
                @Override
                public SimpleChartBean getChartBean() {
                    if (mPooCountListBean == null || mPooCountListBean.poos == null) {
                        return null;
                    }
                    // The first entry whose date matches the bound day wins. A zero maximum breaks
                    // out and yields null. A count of 3 against a maximum of 4 gives percent 0.75
                    // with value "3".
                    Iterator<PooCountBean> iterator = mPooCountListBean.poos.iterator();
                    while (iterator.hasNext()) {
                        PooCountBean pooCountBean = iterator.next();
                        if (pooCountBean.date == getModel()) {
                            SimpleChartBean bean = new SimpleChartBean();
                            if (mMaxCount != 0) {
                                bean.percent = 1f * pooCountBean.count / mMaxCount;
                                bean.value = getValueByUnit(pooCountBean.count);
                                return bean;
                            }
                            break;
                        }
                    }
                    return null;
                }
            };
        }

    }

    /**
     * The bean is stored first because checkNoData reads the field. The maximum is computed only
     * in the data branch, where result.poos is known to be non-null and non-empty.
     */
    public void notifyUpdate(PooCountListBean result) {
        mPooCountListBean = result;
        if (checkNoData()) {
            noData();
        } else {
            hasData();
            mMaxCount = getMaxCount(result.poos);
        }
        mRecyclerView.getAdapter().notifyDataSetChanged();
    }

    public boolean checkNoData() {
        // A null bean, a null list or an empty list means there is nothing to draw.
        return mPooCountListBean == null || mPooCountListBean.poos == null || mPooCountListBean.poos.isEmpty();
    }

    public abstract void hasData();

    public abstract void noData();

    private int getMaxCount(List<PooCountBean> pooCountList) {
        int maxCount = 0;
        Iterator<PooCountBean> iterator = pooCountList.iterator();
        while (iterator.hasNext()) {
            PooCountBean bean = iterator.next();
            if (bean.count > maxCount) {
                maxCount = bean.count;
            }
        }
        return maxCount;
    }

    public void scrollToToday() {
        mRecyclerView.scrollToPosition(mDateList.size() - 1);
    }

    public long getFirstDate() {
        LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        // With no laid-out item the position is -1, and the lookup throws
        // IndexOutOfBoundsException.
        int firstPosition = layoutManager.findLastVisibleItemPosition();
        return mDateList.get(firstPosition);
    }

    public List<Long> getLastTenDaysList() {
        List<Long> list = new ArrayList<>();
        long currentMills = TimeUtils.getDayMills(System.currentTimeMillis());
        // Builds ten entries one 86400000 ms day apart, oldest first, with today's
        // TimeUtils.getDayMills value last.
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
        // Includes every month of past years, then months up to the current one. Only the current
        // month is cut at today's day number, so a current day of 5 adds days 1 to 5.
        for (int i = START_YEAR; i <= currentYear; i++) {
            List<Long> items2 = new ArrayList<>();
            for (int j = 1, max = i < currentYear ? 12 : currentMonth; j <= max; j++) {
                List<Long> items3 = new ArrayList<>();
                Calendar cal = Calendar.getInstance();
                // Uses the zero-based month index; setting day 1 lets getActualMaximum return that
                // month's length.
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
        // Counts are shown unscaled, so 3 becomes "3".
        return String.valueOf(value);
    }

    public static long getMillsFromDate(int year, int month, int day) {
        long timeMills = 0;
        // Unpadded year-month-day text still parses with the yyyy-MM-dd pattern. On a
        // ParseException the stack trace is printed and 0 is returned.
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

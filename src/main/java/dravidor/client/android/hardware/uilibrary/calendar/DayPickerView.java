/*
 * Wraps SimpleMonthAdapter in a vertical RecyclerView. setController must be called first, because
 * it builds the adapter that setSelectDay and setDateListener use. A selected day set earlier is
 * stored and applied once the controller arrives.
 */
package dravidor.client.android.hardware.uilibrary.calendar;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import java.util.Calendar;

/**
 * Vertical list of months from January of the controller's min year to December of its max year.
 * It opens on the selected day's month (or the current one) and reports the year of the top month
 * as it scrolls.
 */
public class DayPickerView extends RecyclerView {
    private DatePickerController mController;
    private SimpleMonthAdapter mAdapter;
    private long mSelectDay;
    /**
     * Holds the last year reported; it starts at the min year, so onYearChanged fires only when
     * the top month leaves that year.
     */
    private int mCurrentYear;

    public DayPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        addOnScrollListener(new OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only the first visible month counts, so the reported year changes when a January
                // reaches the top while scrolling down.
                int position = ((LinearLayoutManager) getLayoutManager()).findFirstVisibleItemPosition();
                if (mController == null || position == NO_POSITION) {
                    return;
                }
                // Twelve positions make a year: with min year Y, position 25 is February of Y+2.
                int year = mController.getMinYear() + position / 12;
                if (year != mCurrentYear) {
                    int oldYear = mCurrentYear;
                    mCurrentYear = year;
                    mController.onYearChanged(year, oldYear);
                }
            }
        });
    }

    public void setController(DatePickerController controller) {
        mController = controller;
        mCurrentYear = controller.getMinYear();
        mAdapter = new SimpleMonthAdapter(controller);
        setAdapter(mAdapter);
        // Reapplies a day stored before the adapter existed, so it is highlighted and scrolled to
        // now.
        setSelectDay(mSelectDay);
    }

    /**
     * A time of 0 or below selects nothing and opens on the current month.
     */
    public void setSelectDay(long timeMillis) {
        mSelectDay = timeMillis;
        if (mAdapter == null) {
            return;
        }
        mAdapter.setSelectDay(timeMillis);
        Calendar calendar = Calendar.getInstance();
        if (timeMillis > 0) {
            calendar.setTimeInMillis(timeMillis);
        }
        // With min year Y and a day in March of Y+1, the position is 12 + 2 = 14. A year outside
        // the range gives a negative or too large position, which is clamped to the first or last
        // month.
        int position = (calendar.get(Calendar.YEAR) - mController.getMinYear()) * 12 + calendar.get(Calendar.MONTH);
        scrollToPosition(Math.max(0, Math.min(position, mAdapter.getItemCount() - 1)));
    }

    public void setDateListener(SimpleMonthAdapter.DateListener listener) {
        // setController must have run first, since mAdapter is created there.
        mAdapter.setDateListener(listener);
    }
}

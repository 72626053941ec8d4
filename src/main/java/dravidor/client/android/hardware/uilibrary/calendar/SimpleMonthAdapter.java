/*
 * Turns each position into a year and a month, and hands a month view the selected day only when
 * that view shows the selected month. Data dots are cleared on every bind, then the DateListener
 * may set them for that month. Changing the selection or the listener rebinds every month.
 */
package dravidor.client.android.hardware.uilibrary.calendar;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import java.util.Calendar;

/**
 * One SimpleMonthView per month of the controller's year range; position 0 is January of the min
 * year.
 */
public class SimpleMonthAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final DatePickerController mController;
    private DateListener mDateListener;
    /**
     * Year and month are kept when the selection is cleared; only mSelectDay is reset.
     */
    private int mSelectYear, mSelectMonth, mSelectDay;

    public SimpleMonthAdapter(DatePickerController controller) {
        mController = controller;
    }

    void setSelectDay(long timeMillis) {
        if (timeMillis > 0) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(timeMillis);
            mSelectYear = calendar.get(Calendar.YEAR);
            mSelectMonth = calendar.get(Calendar.MONTH);
            mSelectDay = calendar.get(Calendar.DAY_OF_MONTH);
        } else {
            // Day 0 matches no real day, so clearing just this field removes the highlight
            // everywhere.
            mSelectDay = 0;
        }
        notifyDataSetChanged();
    }

    void setDateListener(DateListener listener) {
        mDateListener = listener;
        notifyDataSetChanged();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        SimpleMonthView view = new SimpleMonthView(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        view.setController(mController);
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        SimpleMonthView view = (SimpleMonthView) holder.itemView;
        int year = mController.getMinYear() + position / 12;
        int month = position % 12;
        // With the 15th of March selected, the March view gets 15 and every other month gets 0.
        int selectDay = (year == mSelectYear && month == mSelectMonth) ? mSelectDay : 0;
        view.setMonth(year, month, selectDay);
        // Clearing first keeps a recycled view from showing the dots of the month it showed
        // before; the listener can then set this month's dots.
        view.setHasDataDays(null);
        if (mDateListener != null) {
            mDateListener.onDateViewBind(view, year, month);
        }
    }

    @Override
    public int getItemCount() {
        // One range year gives 12 months; a max year below the min year is clamped to no items.
        return Math.max(0, (mController.getMaxYear() - mController.getMinYear() + 1) * 12);
    }

    public interface DateListener {
        void onDateViewBind(SimpleMonthView view, int year, int month);
    }
}

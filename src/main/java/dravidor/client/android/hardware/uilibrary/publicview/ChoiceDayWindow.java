/*
 * Builds a full-width popup at the bottom of the screen, all in code: a header row with cancel,
 * title and sure, then three equal-width NumberPicker wheels for year, month and day. A change on
 * the year or month wheel recomputes the day wheel's upper bound from the calendar, so the day
 * range always fits the chosen month. Callers may call setMaxDate before show to set an upper
 * limit. The sure text runs choice, which compares the picked date with that limit. It then either
 * shows a toast and stays open, or reports the date to the listener and closes.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.TextView;

import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.ScreenUtils;

import java.util.Calendar;

import dravidor.client.android.hardware.R;

/**
 * Bottom date picker with year, month (1-based) and day wheels. A date after the max date is
 * refused with the max date's tip.
 */
public class ChoiceDayWindow extends PopupWindow {
    /**
     * Lowest selectable year. It is also the floor for the year wheel's maximum in setMaxDate, so
     * a smaller or zero limit year still leaves a non-empty range.
     */
    private static final int MIN_YEAR = 1970;

    private final Activity mActivity;
    private final NumberPicker mYearPicker;
    private final NumberPicker mMonthPicker;
    private final NumberPicker mDayPicker;
    /**
     * These stay zero until setMaxDate is called, and choice treats mMaxYear of zero as no limit.
     */
    private int mMaxYear, mMaxMonth, mMaxDay;
    private String mMaxTip;
    private OnChoiceDayListener mListener;

    public ChoiceDayWindow(Activity activity, String title) {
        // The popup is focusable, so it takes touch and key input. Its width fills the screen and
        // its height wraps the header and wheels.
        super(new LinearLayout(activity), ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        mActivity = activity;
        LinearLayout content = (LinearLayout) getContentView();
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(Color.WHITE);

        LinearLayout header = new LinearLayout(activity);
        int padding = ScreenUtils.dp2px(activity, 12);
        header.setPadding(padding, padding, padding, padding);
        TextView cancel = new TextView(activity);
        cancel.setText(R.string.cancel);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        TextView titleView = new TextView(activity);
        titleView.setText(title);
        titleView.setGravity(Gravity.CENTER);
        TextView sure = new TextView(activity);
        sure.setText(R.string.sure);
        sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                choice();
            }
        });
        header.addView(cancel);
        // Zero width with weight 1 lets the title take all the space between cancel and sure,
        // which pushes those two to the ends.
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        header.addView(sure);
        content.addView(header);

        LinearLayout wheels = new LinearLayout(activity);
        mYearPicker = addPicker(wheels);
        mMonthPicker = addPicker(wheels);
        mDayPicker = addPicker(wheels);
        content.addView(wheels);
        Calendar today = Calendar.getInstance();
        mYearPicker.setMinValue(MIN_YEAR);
        // The year runs from MIN_YEAR to the current year, and setMaxDate may later replace the
        // maximum.
        mYearPicker.setMaxValue(today.get(Calendar.YEAR));
        mMonthPicker.setMinValue(1);
        mMonthPicker.setMaxValue(12);
        // The day wheel's maximum is set only in updateDayRange, which show calls before it sets
        // the day.
        mDayPicker.setMinValue(1);
        // Shared by the year and month wheels, so either change re-bounds the day wheel; for
        // example, moving from March to February 2023 cuts the days to 28.
        NumberPicker.OnValueChangeListener updateDays = new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                updateDayRange();
            }
        };
        mYearPicker.setOnValueChangedListener(updateDays);
        mMonthPicker.setOnValueChangedListener(updateDays);

        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    private NumberPicker addPicker(LinearLayout parent) {
        NumberPicker picker = new NumberPicker(parent.getContext());
        // Blocks focus on the picker's inner text field, so values change only by scrolling and no
        // keyboard opens.
        picker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        parent.addView(picker, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return picker;
    }

    private void updateDayRange() {
        Calendar calendar = Calendar.getInstance();
        // Clearing drops the current time fields, so only year, month and day 1 define the date.
        calendar.clear();
        // Calendar months are 0-based while the wheel is 1-based, hence the minus one. Day 1 keeps
        // set from rolling over into the next month.
        calendar.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, 1);
        // getActualMaximum gives 28 to 31, for example 29 for February 2024; NumberPicker lowers a
        // current day that is above the new maximum.
        mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    /**
     * month is 1-based like the month wheel, and tip is the toast text shown when a later date is
     * confirmed.
     */
    public void setMaxDate(int year, int month, int day, String tip) {
        mMaxYear = year;
        mMaxMonth = month;
        mMaxDay = day;
        mMaxTip = tip;
        mYearPicker.setMaxValue(Math.max(year, MIN_YEAR));
    }

    public void setOnChoiceDayListener(OnChoiceDayListener listener) {
        mListener = listener;
    }

    private void choice() {
        int year = mYearPicker.getValue();
        int month = mMonthPicker.getValue();
        int day = mDayPicker.getValue();
        // Packs each date into a yyyymmdd integer so that one comparison orders them: 2024-03-05
        // becomes 20240305, which exceeds a max of 20240229 and is refused.
        if (mMaxYear > 0 && year * 10000 + month * 100 + day > mMaxYear * 10000 + mMaxMonth * 100 + mMaxDay) {
            // The window stays open so the user can pick again.
            ToastUtils.show(mActivity, mMaxTip);
            return;
        }
        if (mListener != null) {
            mListener.onChoice(this, year, month, day);
        }
        // Dismissal comes only after a valid date, so the listener receives the window while it is
        // still showing.
        dismiss();
    }

    public void show(View anchor, int year, int month, int day) {
        // The month is set before updateDayRange and the day after it, so the day is held to the
        // right month's length; NumberPicker clamps values outside a wheel's range.
        mYearPicker.setValue(year);
        mMonthPicker.setValue(month);
        updateDayRange();
        mDayPicker.setValue(day);
        showAtLocation(anchor, Gravity.BOTTOM, 0, 0);
    }

    public interface OnChoiceDayListener {
        void onChoice(ChoiceDayWindow window, int year, int month, int day);
    }
}

/*
 * setMonth works out the grid: how far day 1 sits from Sunday, how many days the month has, and
 * the last day that can be picked. onMeasure takes the height from the row count, onDraw paints
 * with these values, and onTouchEvent maps a touch back to a day on the same grid. setMonth must
 * run before measuring or drawing, and taps reach nobody until setController is called.
 */
package dravidor.client.android.hardware.uilibrary.calendar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

import callara.client.android.utils.ScreenUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Draws one month: a title, the week day names and the days in week rows starting on Sunday.
 * Days with data get a dot, the selected day a filled circle, and days after today are grey and
 * cannot be picked.
 */
public class SimpleMonthView extends View {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * The array is indexed by Calendar.SUNDAY through Calendar.SATURDAY, which is why onDraw adds
     * Calendar.SUNDAY to the column.
     */
    private final String[] mWeekDays = new DateFormatSymbols().getShortWeekdays();
    private final int mTitleHeight;
    private final int mRowHeight;
    private DatePickerController mController;
    /**
     * Never null: setHasDataDays replaces null with an empty list.
     */
    private List<Integer> mHasDataDays = new ArrayList<>();
    private int mYear, mMonth, mSelectDay;
    private int mFirstDayOffset, mDayCount, mTodayLimit;

    public SimpleMonthView(Context context) {
        super(context);
        mTitleHeight = ScreenUtils.dp2px(context, 40);
        mRowHeight = ScreenUtils.dp2px(context, 44);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setTextSize(ScreenUtils.dp2px(context, 14));
    }

    void setController(DatePickerController controller) {
        mController = controller;
    }

    void setMonth(int year, int month, int selectDay) {
        mYear = year;
        mMonth = month;
        mSelectDay = selectDay;
        Calendar calendar = Calendar.getInstance();
        // The clone is taken before clear, so today keeps the current date while calendar is
        // reset.
        Calendar today = (Calendar) calendar.clone();
        // Clearing drops the current time fields, so the day of week is computed for day 1 itself.
        calendar.clear();
        calendar.set(year, month, 1);
        // A month starting on Wednesday gives 4 − 1 = 3 empty cells before day 1; a Sunday start
        // gives 0.
        mFirstDayOffset = calendar.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
        mDayCount = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
        // Last day that may be picked: all of a past month, none of a future one.
        int monthIndex = year * 12 + month;
        int todayIndex = today.get(Calendar.YEAR) * 12 + today.get(Calendar.MONTH);
        // A month earlier than the current one can be picked to its last day, a later month not at
        // all, and the current month up to today, e.g. 10 on the 10th.
        mTodayLimit = monthIndex < todayIndex ? mDayCount : monthIndex > todayIndex ? 0 : today.get(Calendar.DAY_OF_MONTH);
        requestLayout();
        invalidate();
    }

    public void setHasDataDays(List<Integer> days) {
        mHasDataDays = days == null ? new ArrayList<Integer>() : days;
    }

    private int getRowCount() {
        // Rounds up to whole weeks: offset 3 with 31 days gives (3 + 31 + 6) / 7 = 5 rows.
        return (mFirstDayOffset + mDayCount + 6) / 7;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Two title heights hold the month title and the week day row; the width is taken as
        // given.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), mTitleHeight * 2 + mRowHeight * getRowCount());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cellWidth = getWidth() / 7f;
        // Half of ascent plus descent is subtracted from each y, so text is centred on its row
        // rather than sitting on the baseline.
        float textOffset = (mTextPaint.descent() + mTextPaint.ascent()) / 2;
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setColor(0xff333333);
        canvas.drawText(mYear + "." + (mMonth + 1), getWidth() / 2f, mTitleHeight / 2f - textOffset, mTextPaint);
        mTextPaint.setFakeBoldText(false);
        mTextPaint.setColor(0xff999999);
        for (int i = 0; i < 7; i++) {
            canvas.drawText(mWeekDays[Calendar.SUNDAY + i], cellWidth * (i + 0.5f), mTitleHeight * 1.5f - textOffset, mTextPaint);
        }
        // The radius is 40% of the smaller side of a cell, so the circle fits in both narrow and
        // wide cells.
        float radius = Math.min(cellWidth, mRowHeight) * 0.4f;
        for (int day = 1; day <= mDayCount; day++) {
            int cell = mFirstDayOffset + day - 1;
            float cx = cellWidth * (cell % 7 + 0.5f);
            float cy = mTitleHeight * 2 + mRowHeight * (cell / 7 + 0.5f);
            if (day == mSelectDay) {
                mCirclePaint.setColor(0xff507daf);
                canvas.drawCircle(cx, cy, radius, mCirclePaint);
                mTextPaint.setColor(0xffffffff);
            } else {
                // The selected day ignores the limit and always gets the filled circle; other days
                // after the limit are drawn grey.
                mTextPaint.setColor(day <= mTodayLimit ? 0xff333333 : 0xffcccccc);
            }
            canvas.drawText(String.valueOf(day), cx, cy - textOffset, mTextPaint);
            if (mHasDataDays.contains(day)) {
                // The dot colour changes on the selected day so it stays visible on the filled
                // circle.
                mCirclePaint.setColor(day == mSelectDay ? 0xffffffff : 0xfff2473d);
                canvas.drawCircle(cx, cy + radius * 0.65f, radius / 8, mCirclePaint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every event is consumed, including ACTION_DOWN, which the view needs in order to receive
        // the later ACTION_UP; only an up below the two header rows picks a day.
        if (event.getAction() == MotionEvent.ACTION_UP && event.getY() > mTitleHeight * 2) {
            int column = (int) (event.getX() * 7 / getWidth());
            int row = (int) ((event.getY() - mTitleHeight * 2) / mRowHeight);
            // With offset 3, row 0 and column 3 give day 1, while column 0 gives −2 and is
            // ignored; cells past the month or after mTodayLimit fail the range check.
            int day = row * 7 + column - mFirstDayOffset + 1;
            if (day >= 1 && day <= mTodayLimit && mController != null) {
                mController.onDayOfMonthSelected(mYear, mMonth, day);
            }
        }
        return true;
    }
}

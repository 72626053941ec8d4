/*
 * Works out every week from the current time: page i starts i − 519 weeks from the start of this
 * week, and pageOf maps a day back to its page. The selected day is one field on the pager shared
 * by all pages, so any change redraws every attached page. Each page is a SimpleCalendarPageHolder
 * drawing weekday names over day numbers, with a circle on the selection and a dot on days the
 * listener passed to bindData.
 */
package dravidor.client.android.hardware.ui.beibei.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import callara.client.android.utils.ScreenUtils;

import java.text.DateFormatSymbols;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Pages of one week each; the last page holds the current week and earlier weeks lie to the left.
 * A tap on a day up to today selects it. Each page asks the listener for its days with data when
 * it is created.
 */
public class DateSwitchViewPager extends ViewPager {
    private static final int PAGE_COUNT = 520;

    /**
     * Indexed by Calendar.DAY_OF_WEEK, 1 to 7, as getShortWeekdays lays out its array; index 0 is
     * unused.
     */
    private final String[] mWeekDays = new DateFormatSymbols().getShortWeekdays();
    /**
     * Start of the selected day, compared by == with page day starts; 0 until a tap or
     * refreshSelect, which matches no page.
     */
    private long mSelectDay;
    private DateListener mListener;

    public DateSwitchViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAdapter(new WeekAdapter());
        // Opens on the last page, the current week, without animation.
        setCurrentItem(PAGE_COUNT - 1, false);
    }

    private static Calendar dayStart(long timeMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    private static Calendar weekOf(long timeMillis) {
        Calendar calendar = dayStart(timeMillis);
        // Steps back to the locale's first day of the week. Example: with Sunday (1) first, a
        // Wednesday (4) goes back (4 − 1 + 7) % 7 = 3 days; with Monday (2) first, a Sunday (1)
        // goes back 6.
        calendar.add(Calendar.DAY_OF_MONTH, -((calendar.get(Calendar.DAY_OF_WEEK) - calendar.getFirstDayOfWeek() + 7) % 7));
        return calendar;
    }

    private static Calendar weekStart(int page) {
        Calendar calendar = weekOf(System.currentTimeMillis());
        // Example: page 519 is this week, and page 517 starts two weeks earlier.
        calendar.add(Calendar.WEEK_OF_YEAR, page - (PAGE_COUNT - 1));
        return calendar;
    }

    private static int pageOf(long dayMillis) {
        // Rounding absorbs the hour a daylight-saving change adds to or removes from a week.
        // Example: a day two weeks back gives weeks = 2 and page 517.
        long weeks = Math.round((weekOf(System.currentTimeMillis()).getTimeInMillis() - weekOf(dayMillis).getTimeInMillis()) / (7 * 86400000.0));
        // Days older than the first page land on page 0, and future days land on the current week.
        return (int) Math.max(0, Math.min(PAGE_COUNT - 1, PAGE_COUNT - 1 - weeks));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets a 64 dp high strip.
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Any non-exact height is made exact before ViewPager measures, so the strip never
            // collapses to zero height.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(resolveSize(ScreenUtils.dp2px(getContext(), 64), heightMeasureSpec), MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnDateSelectListener(DateListener listener) {
        mListener = listener;
    }

    public void refreshSelect(long dayMillis) {
        mSelectDay = dayStart(dayMillis).getTimeInMillis();
        setCurrentItem(pageOf(mSelectDay), false);
        // Selection is drawn from the shared field, so every attached page is redrawn to move or
        // clear the mark.
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).invalidate();
        }
    }

    /**
     * Rebuilds every page, so each one asks the listener for its data again.
     */
    public void reInit() {
        // A new adapter drops all pages and their bound data, and the selected day's page is shown
        // again.
        setAdapter(new WeekAdapter());
        setCurrentItem(pageOf(mSelectDay), false);
    }

    private class WeekAdapter extends PagerAdapter {
        @Override
        public int getCount() {
            return PAGE_COUNT;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Each page is a fresh view built from its own week start; nothing is reused between
            // positions.
            SimpleCalendarPageHolder holder = new SimpleCalendarPageHolder(container.getContext(), weekStart(position));
            container.addView(holder);
            if (mListener != null) {
                // The range is inclusive: from the first day's start to one millisecond before the
                // next week begins.
                mListener.onViewInstantiate(holder, holder.mDays[0], holder.mDays[7] - 1);
            }
            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * One week page; mDays holds the start of each of its 7 days plus the next week's start.
     */
    public class SimpleCalendarPageHolder extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The eighth entry gives the week's end without another Calendar.
         */
        private final long[] mDays = new long[8];
        private final int[] mDayNumbers = new int[7];
        private final int[] mWeekDayIndexes = new int[7];
        private final Set<Long> mDataDays = new HashSet<>();

        SimpleCalendarPageHolder(Context context, Calendar weekStart) {
            super(context);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPaint.setTextSize(ScreenUtils.dp2px(context, 13));
            Calendar day = (Calendar) weekStart.clone();
            for (int i = 0; i < 8; i++) {
                mDays[i] = day.getTimeInMillis();
                if (i < 7) {
                    mDayNumbers[i] = day.get(Calendar.DAY_OF_MONTH);
                    mWeekDayIndexes[i] = day.get(Calendar.DAY_OF_WEEK);
                }
                // Calendar.add carries across month and year ends, so a week spanning two months
                // still gets correct day numbers.
                day.add(Calendar.DAY_OF_MONTH, 1);
            }
        }

        public void bindData(List<Long> days) {
            mDataDays.clear();
            if (days != null) {
                for (Long day : days) {
                    if (day != null) {
                        // Each time is cut to its day start so it can match mDays exactly.
                        mDataDays.add(dayStart(day).getTimeInMillis());
                    }
                }
            }
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float cellWidth = getWidth() / 7f;
            // ascent is negative, so this is minus half the text height; subtracting it from a
            // centre line gives a baseline that centres the text.
            float textOffset = (mPaint.descent() + mPaint.ascent()) / 2;
            float rowHeight = getHeight() / 2f;
            long now = System.currentTimeMillis();
            for (int i = 0; i < 7; i++) {
                float cx = cellWidth * (i + 0.5f);
                float cy = rowHeight * 1.5f;
                mPaint.setColor(0xff999999);
                canvas.drawText(mWeekDays[mWeekDayIndexes[i]], cx, rowHeight / 2 - textOffset, mPaint);
                boolean selected = mDays[i] == mSelectDay;
                float radius = Math.min(cellWidth, rowHeight) * 0.4f;
                if (selected) {
                    mPaint.setColor(0xff507daf);
                    canvas.drawCircle(cx, cy, radius, mPaint);
                }
                // Future days are greyed, and the selected day's number turns white over the
                // circle.
                mPaint.setColor(selected ? 0xffffffff : mDays[i] > now ? 0xffcccccc : 0xff333333);
                canvas.drawText(String.valueOf(mDayNumbers[i]), cx, cy - textOffset, mPaint);
                if (mDataDays.contains(mDays[i])) {
                    mPaint.setColor(selected ? 0xffffffff : 0xfff2473d);
                    canvas.drawCircle(cx, cy + radius * 0.7f, radius / 8, mPaint);
                }
            }
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: on a 700 px page, a tap at x = 350 gives column 3.
                int index = (int) (event.getX() * 7 / getWidth());
                // Future days and the already selected day are ignored; today passes because mDays
                // holds its start, which is before now.
                if (index >= 0 && index < 7 && mDays[index] <= System.currentTimeMillis() && mDays[index] != mSelectDay) {
                    mSelectDay = mDays[index];
                    for (int i = 0; i < DateSwitchViewPager.this.getChildCount(); i++) {
                        DateSwitchViewPager.this.getChildAt(i).invalidate();
                    }
                    if (mListener != null) {
                        mListener.onDateSelect(mSelectDay);
                    }
                }
            }
            // Consuming every event, including ACTION_DOWN, is what makes ACTION_UP reach this
            // view.
            return true;
        }
    }

    public interface DateListener {
        void onDateSelect(long timeMillis);

        /**
         * endTimeMillis is the last millisecond of the week, inclusive.
         */
        void onViewInstantiate(SimpleCalendarPageHolder holder, long startTimeMillis, long endTimeMillis);
    }
}

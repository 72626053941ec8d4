/*
 * Draws a page indicator for a ViewPager as a centred row of dots. setViewPager subscribes it to
 * page changes, and onPageSelected stores the selected index and redraws. onMeasure sizes the row
 * from the dot count and onDraw centres it; both use the same radius. Colors can be changed at any
 * time and trigger a redraw.
 */
package callara.client.android.uilibrary.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

/**
 * Row of dots, centred, one per page: the current page's dot is filled with the fill color, the
 * others with the page color. The count comes from {@link #setCount(int)} or else the adapter.
 */
public class CirclePageIndicator extends View implements ViewPager.OnPageChangeListener {
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private ViewPager mViewPager;
    /**
     * -1 means unset, so getCount falls back to the pager's adapter; any value of 0 or more
     * overrides it.
     */
    private int mCount = -1;
    private int mCurrentPage;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Radius of 3 dp in pixels; dots sit 4 radii apart centre to centre, leaving a gap of one
        // diameter.
        mRadius = 3 * getResources().getDisplayMetrics().density;
        mPagePaint.setColor(0xFFDDDDDD);
        mFillPaint.setColor(0xFF888888);
    }

    public void setFillColor(int color) {
        mFillPaint.setColor(color);
        invalidate();
    }

    public void setPageColor(int color) {
        mPagePaint.setColor(color);
        invalidate();
    }

    public void setCount(int count) {
        mCount = count;
        requestLayout();
        invalidate();
    }

    /**
     * The pager must not be null. The listener is removed from any previous pager first, so an old
     * pager no longer moves the highlight.
     */
    public void setViewPager(ViewPager viewPager) {
        if (mViewPager != null) {
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = viewPager;
        viewPager.addOnPageChangeListener(this);
        mCurrentPage = viewPager.getCurrentItem();
        invalidate();
    }

    private int getCount() {
        if (mCount >= 0) {
            return mCount;
        }
        return mViewPager != null && mViewPager.getAdapter() != null ? mViewPager.getAdapter().getCount() : 0;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getCount();
        // Width holds count diameters plus count-1 gaps of one diameter each; e.g. radius 6 px and
        // 3 dots give 36 + 24 = 60 px before padding.
        int width = Math.round(count * 2 * mRadius + Math.max(0, count - 1) * mRadius * 2) + getPaddingLeft() + getPaddingRight();
        int height = Math.round(2 * mRadius) + 1 + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int count = getCount();
        if (count == 0) {
            return;
        }
        float step = 4 * mRadius;
        // x of the first dot's centre; with 60 px of content and 3 dots, (60 - 48) / 2 = 6,
        // exactly one radius in from the left.
        float left = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - (count - 1) * step) / 2;
        float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        for (int i = 0; i < count; i++) {
            canvas.drawCircle(left + i * step, cy, mRadius, i == mCurrentPage ? mFillPaint : mPagePaint);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}

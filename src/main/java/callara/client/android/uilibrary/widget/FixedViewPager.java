/*
 * ViewPager with a switch, mCanScroll, checked on every touch event; paging through setCurrentItem
 * is unaffected.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * ViewPager whose swiping can be turned off; pages can then only be changed from code.
 */
public class FixedViewPager extends ViewPager {
    private boolean mCanScroll = true;

    public FixedViewPager(Context context) {
        super(context);
    }

    public FixedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCanScroll(boolean canScroll) {
        mCanScroll = canScroll;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning false never intercepts, so child views still receive the gestures.
        return mCanScroll && super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // false means the pager consumes nothing; the flag can change mid-gesture and takes effect
        // from the next event.
        return mCanScroll && super.onTouchEvent(ev);
    }
}

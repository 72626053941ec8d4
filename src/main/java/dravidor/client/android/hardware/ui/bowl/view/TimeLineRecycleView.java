/*
 * Draws a vertical guide line behind a list's content at a fixed x. The line starts just below a
 * header item when the first child is one.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.uilibrary.widget.FixedRecyclerView;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

public class TimeLineRecycleView extends FixedRecyclerView {

    /**
     * Each constructor creates this before init, because init configures it.
     */
    Paint mPaint;
    int mLeftMargin, mTopMargin;

    public TimeLineRecycleView(Context context) {
        super(context);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    public TimeLineRecycleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    public TimeLineRecycleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        init();
    }

    private void init() {
        mPaint.setColor(getResources().getColor(R.color.cdddddd));
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(2);
        int screenWidth = ScreenUtils.getScreenWidth(getContext());
        // The line's x defaults to half the screen width until setLeftMargin replaces it.
        mLeftMargin = screenWidth / 2;
    }

    public void setLeftMargin(int leftMargin) {
        this.mLeftMargin = leftMargin;
    }

    public void setTopMargin(int topMargin) {
        this.mTopMargin = topMargin;
    }


    @Override
    public void onDraw(Canvas c) {
        View view = getChildAt(0);
        if (view != null && view.getId() == R.id.headItem) {
            // This is recomputed on every draw, so a value from setTopMargin lasts only until the
            // next onDraw. The line starts at the header's bottom edge, or at 0 once the first
            // child is not the header.
            mTopMargin = view.getMeasuredHeight() + view.getTop();
        } else {
            mTopMargin = 0;
        }
        int height = getMeasuredHeight();
        // It is drawn before super.onDraw, so the superclass's own drawing lands on top of it.
        c.drawLine(mLeftMargin, mTopMargin, mLeftMargin, height, mPaint);
        super.onDraw(c);
    }
}

/*
 * Draws a ring fitted to the view's shorter side, with a red arc and a centred number that both
 * scale with the base class's mPhaseX. setStepCount stores the target count and calls start(),
 * which replays the growth. The grey track is drawn first and the arc over it. The number is the
 * step count times the phase, truncated to an int.
 */
package dravidor.client.android.hardware.ui.beibei.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.uilibrary.widget.BaseAnimView;

/**
 * Ring with the day's step count in its centre; ring and number grow together when a count is
 * set.
 */
public class PetActiveView extends BaseAnimView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private int mStepCount;

    public PetActiveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setTextAlign(Paint.Align.CENTER);
        // The stroke width also serves as the ring inset in onDraw, so the 6 dp stroke stays
        // inside the view.
        mPaint.setStrokeWidth(ScreenUtils.dp2px(context, 6));
        mPaint.setTextSize(ScreenUtils.dp2px(context, 24));
    }

    public void setStepCount(int stepCount) {
        mStepCount = stepCount;
        start();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets a 120 dp square default size.
        setMeasuredDimension(resolveSize(ScreenUtils.dp2px(getContext(), 120), widthMeasureSpec), resolveSize(ScreenUtils.dp2px(getContext(), 120), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth();
        // The shorter side keeps the ring circular; in a 300 by 200 view it sits in the top-left
        // 200 square, not in the centre.
        float size = Math.min(getWidth(), getHeight());
        mRect.set(inset, inset, size - inset, size - inset);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(0xffeeeeee);
        canvas.drawArc(mRect, 0, 360, false, mPaint);
        // With zero or negative steps only the track ring and the number are drawn.
        if (mStepCount > 0) {
            mPaint.setColor(0xfff2473d);
            // The arc starts at -90, which is twelve o'clock, and sweeps clockwise; a phase of 0.5
            // gives a 180 degree half ring whatever the count.
            canvas.drawArc(mRect, -90, 360 * mPhaseX, false, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setColor(0xff333333);
        // The number counts up with the ring: 8000 steps at phase 0.25 shows 2000. Shifting by
        // half of descent plus ascent centres the glyphs on centerY, because ascent is negative.
        canvas.drawText(String.valueOf((int) (mStepCount * mPhaseX)), mRect.centerX(),
                mRect.centerY() - (mPaint.descent() + mPaint.ascent()) / 2, mPaint);
    }
}

/*
 * Draws two rounded bars, each a grey track with a coloured fill whose width is the share times
 * the phase. The bars sit in the top and bottom thirds of the view. Once a HealthAnimController is
 * attached, the phase comes from it, so several views grow in step. Otherwise the phase is the
 * base class's own mPhaseX, which each setter restarts through redraw. Shares are clamped to 0..1
 * when they are set.
 */
package dravidor.client.android.hardware.ui.beibei.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.ui.beibei.HealthAnimController;
import dravidor.client.android.hardware.uilibrary.widget.BaseAnimView;

/**
 * Two horizontal bars, base consumption over sport consumption, each filled to its share (0 to 1)
 * of the view's width and grown when set, or by a shared HealthAnimController when one is set.
 */
public class PetConsumeView extends BaseAnimView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mBasePercent;
    private float mSportPercent;
    private HealthAnimController mAnimController;

    public PetConsumeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Registers this view with the controller; a null argument throws at addListener. After this
     * call the setters only invalidate and leave the timing to the controller.
     */
    public void setAnimController(HealthAnimController animController) {
        mAnimController = animController;
        animController.addListener(this);
    }

    public void setBasePercent(float percent) {
        // Clamps the share, so 1.4 becomes 1 and -0.2 becomes 0.
        mBasePercent = Math.max(0, Math.min(1, percent));
        redraw();
    }

    public void setSportPercent(float percent) {
        mSportPercent = Math.max(0, Math.min(1, percent));
        redraw();
    }

    /**
     * Without a controller every setter calls start(), so setting both shares back to back calls
     * it twice. With a controller only a repaint is requested, and onDraw reads the controller's
     * phase.
     */
    private void redraw() {
        if (mAnimController == null) {
            start();
        } else {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets the full width and a 30 dp height.
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(ScreenUtils.dp2px(getContext(), 30), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The bars take the top and bottom thirds, leaving the middle third as a gap; a 30 px view
        // gives 10 px bars at 0 and 20.
        float barHeight = getHeight() / 3f;
        float phase = mAnimController != null ? mAnimController.getPhaseX() : mPhaseX;
        drawBar(canvas, 0, barHeight, mBasePercent * phase, 0xff6da1da);
        drawBar(canvas, barHeight * 2, barHeight, mSportPercent * phase, 0xfff78532);
    }

    private void drawBar(Canvas canvas, float top, float height, float percent, int color) {
        // A radius of half the height gives fully semicircular ends.
        float radius = height / 2;
        mPaint.setColor(0xffeeeeee);
        mRect.set(0, top, getWidth(), top + height);
        canvas.drawRoundRect(mRect, radius, radius, mPaint);
        if (percent > 0) {
            mPaint.setColor(color);
            // The fill is never narrower than the bar height, so a tiny share still shows a round
            // cap. In a 300 px view with 10 px bars, 5% gives 15 px, while 1% gives 3 px, which is
            // raised to 10.
            mRect.right = Math.max(height, getWidth() * percent);
            canvas.drawRoundRect(mRect, radius, radius, mPaint);
        }
    }
}

/*
 * Draws a stroke ring fitted in the top-left square of the view, with two arcs starting at twelve
 * o'clock. A light arc covers the full animated sweep, and a dark arc of that sweep times the
 * share is drawn over it. An mPercent of -1 is the no-data state: the phase is skipped and only
 * the grey ring is drawn. The phase comes from an attached HealthAnimController, or else from
 * mPhaseX, which setLightSleepPercent restarts through start() when no controller is attached.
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
 * Sleep ring: the given share (0 to 1) is drawn dark and the rest light; with no progress the ring
 * is grey. A shared HealthAnimController, when set, drives the sweep instead of the view's own
 * animation.
 */
public class PetSleepView extends BaseAnimView {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private HealthAnimController mAnimController;
    /**
     * -1 marks no data; every share that is set is clamped to 0..1, so it can never equal this
     * sentinel.
     */
    private float mPercent = -1;

    public PetSleepView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(ScreenUtils.dp2px(context, 8));
    }

    /**
     * Passing null throws at addListener; once a controller is attached, setLightSleepPercent only
     * invalidates.
     */
    public void setAnimController(HealthAnimController animController) {
        mAnimController = animController;
        animController.addListener(this);
    }

    /**
     * Only repaints without restarting any animation, so the grey ring appears at once.
     */
    public void setNoProgress() {
        mPercent = -1;
        invalidate();
    }

    public void setLightSleepPercent(float percent) {
        mPercent = Math.max(0, Math.min(1, percent));
        if (mAnimController == null) {
            start();
        } else {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // wrap_content gets a 120 dp square default size.
        setMeasuredDimension(resolveSize(ScreenUtils.dp2px(getContext(), 120), widthMeasureSpec), resolveSize(ScreenUtils.dp2px(getContext(), 120), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float inset = mPaint.getStrokeWidth();
        float size = Math.min(getWidth(), getHeight());
        // Insetting by the full 8 dp stroke keeps the stroke, which is centred on the arc, within
        // the view.
        mRect.set(inset, inset, size - inset, size - inset);
        if (mPercent < 0) {
            mPaint.setColor(0xffeeeeee);
            canvas.drawArc(mRect, 0, 360, false, mPaint);
            return;
        }
        // Example: a phase of 0.5 and a share of 0.6 give a 180 degree light arc and a 108 degree
        // dark arc, both from the top.
        float sweep = 360 * (mAnimController != null ? mAnimController.getPhaseX() : mPhaseX);
        mPaint.setColor(0xffb8cdea);
        canvas.drawArc(mRect, -90, sweep, false, mPaint);
        mPaint.setColor(0xff507daf);
        // Drawn after the light arc so that it covers the first part of it.
        canvas.drawArc(mRect, -90, sweep * mPercent, false, mPaint);
    }
}

/*
 * Draws one day's bar for the chart. The bar rises from the view's bottom edge, and its height is
 * mPercent of the height left after reserving label room; it grows with the inherited animation
 * phase. Only when the phase reaches 1 does it add a label: the value text above the bar, or for
 * today a badge with text. Today's bar also gets a shade over its upper part on every frame. The
 * drawable, paint and sizes are static and shared by all instances, and getResHeight reports the
 * label space recorded during the last draw.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.text.TextPaint;
import android.util.AttributeSet;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.uilibrary.widget.BaseAnimView;

public class BowlEatingItemView extends BaseAnimView {

    /**
     * Static, so every item draws through this one Drawable instance, and drawRect resets its
     * bounds before each draw.
     */
    private static Drawable _drawable = ContextCompat.getDrawable(BaseApplication.app, R.drawable.shape_orange_2);
    private static TextPaint _valuePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);

    public static String _todayText;
    public final static int VALUE_OFFSET = 4;
    /**
     * Pixel sizes written by init on every construction; they come from fixed dp values, so each
     * instance writes the same numbers.
     */
    private static int _drawableWidth, _todayDrawableHeight, _todayDrawableWidth;

    private boolean mIsToday = false;
    private String mValue;
    /**
     * shadeHeight and textHeight are recorded while drawing and read by getResHeight, so they stay
     * 0 until the matching label or shade has been drawn.
     */
    private int shadeHeight;
    private float textHeight;
    private float mPercent;

    public BowlEatingItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BowlEatingItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public final static int TODAY_OFFSET = 2;

    static {
        _valuePaint.setTextSize(BaseApplication.app.getResources().getDimensionPixelSize(R.dimen.txt_size_m1));
        _valuePaint.setColor(ContextCompat.getColor(BaseApplication.app, R.color.f29c51));
    }

    private void init() {
        _todayText = BaseApplication.app.getString(R.string.pet_text_624);
        _todayDrawableWidth = ScreenUtils.dp2px(BaseApplication.app, 40);
        _todayDrawableHeight = ScreenUtils.dp2px(BaseApplication.app, 24);
        _drawableWidth = ScreenUtils.dp2px(BaseApplication.app, 11);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int widgetWidth = getMeasuredWidth();
        int widgetHeight = getMeasuredHeight();

        //从当前布局正中间画起
        int offsetX = (widgetWidth - _drawableWidth ) / 2;

        int rectHeight = getRectHeight(widgetHeight);

        // rectTop is the larger y at the view's bottom edge, and rectBottom is the smaller y at
        // the bar's tip; the names follow the bar's base and tip, not screen order.
        int rectTop = widgetHeight;
        int rectBottom = widgetHeight - rectHeight;
        drawRect(canvas, rectTop, rectBottom, offsetX);

        // Labels appear only on the final animation frame. Today shows its badge instead of a
        // value, and a zero percent shows no value text.
        if (isLastFrame()) {
            if (mIsToday) {
                drawToday(canvas, widgetWidth, rectBottom);
            } else if (getPercent() != 0) {
                drawValueText(canvas, widgetWidth, rectBottom);
            }
        }

        if (mIsToday) {
            // Drawn after the bar on every frame, so the shade lies on top of it.
            drawTodayShade(canvas, rectTop, rectBottom, offsetX);
        }
    }

    public int getRectHeight(int h) {
        // Reserves twice the badge height for labels, e.g. with h = 300 px and a 72 px badge, a
        // percent of 0.5 gives 0.5 * 156 = 78 px.
        return (int) (getPercent() * (h - _todayDrawableHeight * 2));
    }

    private void drawRect(Canvas canvas, int top, int bottom, int offsetX) {
        canvas.save();
        canvas.translate(offsetX, 0);
        // At phase 0 the upper edge equals the base, so nothing shows; at phase 1 it reaches the
        // full height, so the bar grows upward as the phase rises.
        int _top = (int) (top + (bottom - top) * mPhaseX);
        _drawable.setBounds(0, _top, _drawableWidth, top);
        _drawable.draw(canvas);

        canvas.restore();
    }


    private void drawValueText(Canvas canvas, int widgetWidth, int bottom) {
        Rect rect = new Rect();
        String s = String.valueOf(mValue);
        _valuePaint.getTextBounds(s, 0, s.length(), rect);
        float textWidth = rect.width();
        this.textHeight = rect.height();
        // The x shift uses VALUE_OFFSET as raw pixels, while the gap between the baseline and the
        // bar tip uses it in dp.
        canvas.drawText(String.valueOf(mValue), (widgetWidth - textWidth) / 2.0f - VALUE_OFFSET, bottom - ScreenUtils.dp2px(getContext(), VALUE_OFFSET), _valuePaint);
    }

    private void drawToday(Canvas canvas, int widgetWidth, int bottom) {
        Drawable d = ContextCompat.getDrawable(BaseApplication.app, R.drawable.feed_today);
        assert d != null;
        d.setBounds(0, 0, _todayDrawableWidth, _todayDrawableHeight);

        TextPaint todayPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        todayPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.txt_size_m1));
        todayPaint.setColor(ContextCompat.getColor(BaseApplication.app, R.color.white));

        canvas.save();
        // Places the badge so that its lower edge sits 8dp above the bar's tip.
        int top = bottom - _todayDrawableHeight - ScreenUtils.dp2px(getContext(), 8f);
        canvas.translate((widgetWidth - _todayDrawableWidth) / 2, top);
        d.draw(canvas);

        Rect rect = new Rect();
        todayPaint.getTextBounds(_todayText, 0, _todayText.length(), rect);
        float textWidth = rect.width();
        // Centers the text inside the badge, then lifts the baseline by TODAY_OFFSET pixels; the
        // vertical term uses integer division.
        canvas.drawText(_todayText, (_todayDrawableWidth - textWidth) / 2.0f, (_todayDrawableHeight + rect.height()) / 2 - TODAY_OFFSET, todayPaint);

        canvas.restore();

    }

    private void drawTodayShade(Canvas canvas, int top, int bottom, int offsetX) {
        // top - bottom is the bar height, so the shade covers 70% of it, running from the tip down
        // toward the base.
        shadeHeight = (int) ((top - bottom) * 0.7f);
        Drawable drawable = ContextCompat.getDrawable(BaseApplication.app, R.drawable.shape_f3f7f8);
        assert drawable != null;
        drawable.setBounds(0, bottom, _drawableWidth, bottom + shadeHeight);

        canvas.save();
        canvas.translate(offsetX, 0);
        drawable.draw(canvas);

        canvas.restore();
    }

    private boolean isLastFrame() {
        return getPhaseX() == 1;
    }

    public void setIsToday(boolean isToday) {
        this.mIsToday = isToday;
    }

    public boolean getIsToday() {
        return mIsToday;
    }

    //今天：今日标签高度+阴影高度，普通项：TextView高度+VALUE_OFFSET（即textView到底部的padding）
    public int getResHeight() {
        // Before any label is drawn, this returns just the badge height for today, or just the dp
        // offset for a normal item.
        return getIsToday() ? (_todayDrawableHeight + shadeHeight) : (int) (textHeight + ScreenUtils.dp2px(getContext(), VALUE_OFFSET));
    }

    public void setValue(String s, float percent) {
        // Only stores the values and issues no invalidate, so the caller must trigger the redraw
        // or animation.
        mValue = s;
        mPercent = percent;
    }

    public float getPercent() {
        return mPercent;
    }
}

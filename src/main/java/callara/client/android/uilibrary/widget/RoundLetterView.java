/*
 * Custom View that measures and draws one text string inside a pill-shaped border. setTitleText
 * triggers a new layout because the size depends on the text, while the color setters only redraw.
 * onMeasure and onDraw share the text paint, so text size and padding decide both size and
 * placement.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * Short label drawn centred inside a rounded outline: the outline takes the background color and
 * the text the title color. Wraps the text, plus padding, when not given a fixed size.
 */
public class RoundLetterView extends View {
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private String mTitleText = "";

    public RoundLetterView(Context context) {
        this(context, null);
    }

    public RoundLetterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        // 11 sp text, so it follows the user's font size setting.
        mTextPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 11, getResources().getDisplayMetrics()));
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(Color.BLACK);
        mBorderPaint.setStyle(Paint.Style.STROKE);
        // At least 1 px, so the border never vanishes on low-density screens.
        mBorderPaint.setStrokeWidth(Math.max(1, density));
        mBorderPaint.setColor(Color.BLACK);
        // Default padding of 6 dp sideways and 2 dp vertically applies only when none of the four
        // sides was set, e.g. from XML.
        if (getPaddingLeft() == 0 && getPaddingTop() == 0 && getPaddingRight() == 0 && getPaddingBottom() == 0) {
            int h = Math.round(6 * density);
            int v = Math.round(2 * density);
            setPadding(h, v, h, v);
        }
    }

    public void setTitleText(String text) {
        mTitleText = text == null ? "" : text;
        requestLayout();
        invalidate();
    }

    public void setTitleColor(int color) {
        mTextPaint.setColor(color);
        invalidate();
    }

    @Override
    public void setBackgroundColor(int color) {
        mBorderPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = Math.round(mTextPaint.measureText(mTitleText)) + getPaddingLeft() + getPaddingRight();
        int h = Math.round(mTextPaint.getFontSpacing()) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float half = mBorderPaint.getStrokeWidth() / 2;
        // Inset by half the stroke so the whole border line falls inside the view; a corner radius
        // of half the height gives round ends.
        mRect.set(half, half, getWidth() - half, getHeight() - half);
        canvas.drawRoundRect(mRect, mRect.height() / 2, mRect.height() / 2, mBorderPaint);
        Paint.FontMetrics fm = mTextPaint.getFontMetrics();
        // The baseline centres the glyph box vertically: ascent is negative, so ascent -20 and
        // descent 5 put it 7.5 px below the centre.
        canvas.drawText(mTitleText, getWidth() / 2f, getHeight() / 2f - (fm.ascent + fm.descent) / 2, mTextPaint);
    }
}

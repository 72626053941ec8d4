package callara.client.android.uilibrary.utils;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

/**
 * Unread-count badges. Counts above 99 read "99+"; a count of 0 or less hides the badge.
 */
public class BadgeUtils {
    private static final int BADGE_COLOR = 0xFFFF3B30;

    private static String getText(int count) {
        return count > 99 ? "99+" : String.valueOf(count);
    }

    /**
     * For a TextView that is itself the badge: shows the count and moves it by the given offsets.
     */
    public static void setCount(TextView badge, int count, int offsetX, int offsetY) {
        if (count <= 0) {
            badge.setVisibility(View.GONE);
            return;
        }
        badge.setText(getText(count));
        badge.setTranslationX(offsetX);
        badge.setTranslationY(offsetY);
        badge.setVisibility(View.VISIBLE);
    }

    /**
     * Draws a red badge over {@code host}, on the top edge of its top compound drawable (or of the
     * whole view when it has none): position 0 puts the badge centre on the left end, 1 in the
     * middle, 2 on the right end; offsetX moves it left and offsetY down.
     */
    public static void setCountPosition(final TextView host, final int count, final int offsetX, final int offsetY,
                                        final int position) {
        host.getOverlay().clear();
        if (count <= 0) {
            return;
        }
        if (host.getWidth() == 0) {
            host.post(() -> setCountPosition(host, count, offsetX, offsetY, position));
            return;
        }
        Drawable top = host.getCompoundDrawables()[1];
        float left = 0;
        float right = host.getWidth();
        float y = 0;
        if (top != null) {
            float center = host.getPaddingLeft() + (host.getWidth() - host.getPaddingLeft() - host.getPaddingRight()) / 2f;
            left = center - top.getBounds().width() / 2f;
            right = center + top.getBounds().width() / 2f;
            y = host.getPaddingTop();
        }
        float x = position <= 0 ? left : position == 1 ? (left + right) / 2 : right;
        BadgeDrawable badge = new BadgeDrawable(getText(count),
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, host.getResources().getDisplayMetrics()));
        int w = badge.getIntrinsicWidth();
        int h = badge.getIntrinsicHeight();
        int l = Math.round(x - offsetX - w / 2f);
        int t = Math.max(0, Math.round(y + offsetY - h / 2f));
        badge.setBounds(l, t, l + w, t + h);
        host.getOverlay().add(badge);
    }

    private static class BadgeDrawable extends Drawable {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final String mText;
        private final float mPadding;

        BadgeDrawable(String text, float textSize) {
            mText = text;
            mPaint.setTextSize(textSize);
            mPaint.setTextAlign(Paint.Align.CENTER);
            mPadding = textSize / 3;
        }

        @Override
        public int getIntrinsicHeight() {
            return Math.round(mPaint.getFontSpacing() + mPadding);
        }

        @Override
        public int getIntrinsicWidth() {
            return Math.max(getIntrinsicHeight(), Math.round(mPaint.measureText(mText) + 2 * mPadding));
        }

        @Override
        public void draw(Canvas canvas) {
            RectF r = new RectF(getBounds());
            mPaint.setColor(BADGE_COLOR);
            canvas.drawRoundRect(r, r.height() / 2, r.height() / 2, mPaint);
            mPaint.setColor(Color.WHITE);
            Paint.FontMetrics fm = mPaint.getFontMetrics();
            canvas.drawText(mText, r.centerX(), r.centerY() - (fm.ascent + fm.descent) / 2, mPaint);
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter colorFilter) {
            mPaint.setColorFilter(colorFilter);
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }
    }
}

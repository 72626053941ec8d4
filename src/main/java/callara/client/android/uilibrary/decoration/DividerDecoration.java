/*
 * getItemOffsets reserves a gap under each row except the last adapter item. onDraw fills each gap
 * with a rectangle of that height across the list's padded width, and it adds the child's
 * translationY so the line follows animated rows.
 */
package callara.client.android.uilibrary.decoration;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Draws a 1px line of the given color under every row of a vertical list except the last.
 */
public class DividerDecoration extends RecyclerView.ItemDecoration {
    private final Paint mPaint = new Paint();
    private final int mHeight;

    public DividerDecoration(Context context, int color) {
        mPaint.setColor(color);
        // Example: density 3 gives round(1.5) = 2px. Density 0.75 rounds to 0 and is raised to 1.
        mHeight = Math.max(1, Math.round(context.getResources().getDisplayMetrics().density / 2));
    }

    private boolean isLast(View child, RecyclerView parent) {
        // Compares against the adapter's count, so the gap is skipped only for the final adapter
        // item, whether or not it is on screen.
        return parent.getChildAdapterPosition(child) == parent.getAdapter().getItemCount() - 1;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        outRect.set(0, 0, 0, isLast(view, parent) ? 0 : mHeight);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (!isLast(child, parent)) {
                float top = child.getBottom() + child.getTranslationY();
                c.drawRect(left, top, right, top + mHeight, mPaint);
            }
        }
    }
}

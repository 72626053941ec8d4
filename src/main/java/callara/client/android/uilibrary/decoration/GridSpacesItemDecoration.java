/*
 * Keeps the parent's offsets and paints each child's decorated bounds, margins included, in one
 * color before the children draw. As a result, only the gaps stay visible in that color.
 */
package callara.client.android.uilibrary.decoration;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.uilibrary.widget.decoration.GridSpacingItemDecoration;

/**
 * Grid spacing without outer edges (see {@link GridSpacingItemDecoration}) whose gaps are painted
 * in the given color.
 */
public class GridSpacesItemDecoration extends GridSpacingItemDecoration {
    private final Paint mPaint = new Paint();
    /**
     * Reused for every child on every frame instead of allocating a new Rect.
     */
    private final Rect mBounds = new Rect();

    public GridSpacesItemDecoration(int space, int spanCount, int color) {
        // Passes the span count, the space and false to GridSpacingItemDecoration, in that order.
        super(spanCount, space, false);
        mPaint.setColor(color);
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Fills each cell together with its gaps; the cell itself is drawn over it afterwards.
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            parent.getDecoratedBoundsWithMargins(child, mBounds);
            c.drawRect(mBounds, mPaint);
        }
    }
}

/*
 * Draws light gray divider bars over a grid RecyclerView, inside the gaps that
 * GridSpacingItemDecoration leaves. The parent is built with includeEdge false, so spacing exists
 * only between cells and not at the outer edges. For each attached child, onDrawOver paints a bar
 * under the cell unless it is in the last row, and a bar to its right unless it is in the last
 * column. Both checks use the child's index among attached views, not its adapter position.
 */
package callara.client.android.uilibrary.widget.decoration;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.view.View;

public class ToolsGridItemDecoration extends GridSpacingItemDecoration {
    private Drawable horizontalDrawable;
    private Drawable verticalDrawable;
    private int margin;

    public ToolsGridItemDecoration(int spanCount, int spacing, int margin) {
        super(spanCount, spacing, false);
        horizontalDrawable = new ColorDrawable(Color.LTGRAY);
        verticalDrawable = new ColorDrawable(Color.LTGRAY);
        this.margin = margin;
    }

    public ToolsGridItemDecoration(int spanCount, int spacingHorizontal, int spacingVertial, int margin) {
        super(spanCount, spacingHorizontal, spacingVertial, false);
        horizontalDrawable = new ColorDrawable(Color.LTGRAY);
        verticalDrawable = new ColorDrawable(Color.LTGRAY);
        this.margin = margin;
    }

    @Override
    public void onDrawOver(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Runs after the children are drawn, so the bars paint on top of the cell content.
        super.onDrawOver(c, parent, state);
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            //画横线
            if (!isLastLine(i, childCount) && getSpacingHorizontal() > 0) {
                drawHorizontalDivider(c, i, child, childCount);
            }
            //画竖线
            if (!isRightLine(i) && getSpacingVertical() > 0) {
                drawVerticalDivider(c, child);

            }
        }

    }

    /**
     * 判断是否是最后一行
     */
    private boolean isLastLine(int position, int childCount) {
        // Rounds childCount down to a whole number of rows; with 7 children and spanCount 3 the
        // threshold is 6, so only index 6 counts as last line.
        return position >= (childCount / getSpanCount()) * getSpanCount();
    }

    /**
     * 判断是否是每一行的最后一个条目
     */
    private boolean isRightLine(int position) {
        // With spanCount 3, indices 2, 5 and 8 end their rows.
        return (position + 1) % getSpanCount() == 0;
    }

    private void drawHorizontalDivider(Canvas canvas, int i, View child, int childCount) {
        int left = child.getLeft();
        int top = child.getBottom();
        int bottom = top + getSpacingHorizontal();
        int right = 0;
        // Cells other than the last column extend the bar across the vertical gap, so horizontal
        // and vertical bars meet at the crossing.
        if (isRightLine(i)) {
            right = child.getRight();
        } else {
            right = child.getRight() + getSpacingVertical();
        }
        horizontalDrawable.setBounds(left, top, right, bottom);
        horizontalDrawable.draw(canvas);
    }

    private void drawVerticalDivider(Canvas canvas, View child) {
        int left = child.getRight();
        int right = left + getSpacingVertical();
        // The margin insets the vertical bar from the cell's top and bottom edges.
        int top = child.getTop() + margin;
        int bottom = child.getBottom() - margin;
        verticalDrawable.setBounds(left, top, right, bottom);
        verticalDrawable.draw(canvas);
    }


}

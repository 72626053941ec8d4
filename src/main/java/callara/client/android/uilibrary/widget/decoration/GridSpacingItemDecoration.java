package callara.client.android.uilibrary.widget.decoration;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Adds grid spacing around each item; spacingVertical sets left/right gaps between columns and
 * spacingHorizontal sets top/bottom gaps between rows.
 */
public class GridSpacingItemDecoration extends RecyclerView.ItemDecoration {

    private int spanCount;
    private int spacingHorizontal;
    private int spacingVertical;
    private boolean includeEdge;

    /**
     *
     * @param spanCount 一行包含的列数
     * @param spacing 水平、垂直的间距
     * @param includeEdge 是否需要边距
     */
    public GridSpacingItemDecoration(int spanCount, int spacing, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacingHorizontal = spacing;
        this.spacingVertical = spacing;
        this.includeEdge = includeEdge;
    }

    /**
     *
     * @param spanCount spanCount 一行包含的列数
     * @param spacingHorizontal 水平间距
     * @param spacingVertical 垂直间距
     * @param includeEdge 是否需要边距
     */
    public GridSpacingItemDecoration(int spanCount, int spacingHorizontal, int spacingVertical, boolean includeEdge) {
        this.spanCount = spanCount;
        this.spacingHorizontal = spacingHorizontal;
        this.spacingVertical = spacingVertical;
        this.includeEdge = includeEdge;
    }

    protected int getSpanCount() {
        return spanCount;
    }

    protected int getSpacingHorizontal() {
        return spacingHorizontal;
    }

    protected int getSpacingVertical() {
        return spacingVertical;
    }

    protected boolean isIncludeEdge() {
        return includeEdge;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view); // item position
        // Assumes every item fills one span; with spanCount 3, position 7 lands in column 1.
        int column = position % spanCount; // item column

        if (includeEdge) {
            // Edge mode splits spacing so every column gets the same total width: with spacing 30
            // and 3 columns, left/right are 30/10, 20/20, 10/30.
            outRect.left = spacingVertical - column * spacingVertical / spanCount; // spacingVertical - column * ((1f / spanCount) * spacingVertical)
            outRect.right = (column + 1) * spacingVertical / spanCount; // (column + 1) * ((1f / spanCount) * spacingVertical)
            // Only the first row gets a top gap; every row gets a bottom gap, so the rows are
            // spaced evenly including the outer edges.
            if (position < spanCount) { // top edge
                outRect.top = spacingHorizontal;
            }
            outRect.bottom = spacingHorizontal; // item bottom
        } else {
            // Without edges the outer columns touch the parent: with spacing 30 and 3 columns,
            // left/right are 0/20, 10/10, 20/0.
            outRect.left = column * spacingVertical / spanCount; // column * ((1f / spanCount) * spacingVertical)
            outRect.right = spacingVertical - (column + 1) * spacingVertical / spanCount; // spacingVertical - (column + 1) * ((1f /    spanCount) * spacingVertical)
            // Rows after the first get a top gap, so there is none above the first row or below
            // the last.
            if (position >= spanCount) {
                outRect.top = spacingHorizontal; // item top
            }
        }
    }
}

/*
 * Renders a ListAdapter as plain children of a vertical LinearLayout, with no scrolling or
 * recycling of its own. setAdapter moves the DataSetObserver to the new adapter. populate runs
 * then and on every data change, building or replacing one child per position.
 */
package callara.client.android.uilibrary.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * Vertical LinearLayout that shows every row of a ListAdapter, for short lists inside scrolling
 * parents. Rows are rebuilt, reusing the old views by index, whenever the adapter's data changes.
 */
public class SimpleListView extends LinearLayout {
    private ListAdapter mAdapter;
    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            populate();
        }

        @Override
        public void onInvalidated() {
            populate();
        }
    };

    public SimpleListView(Context context) {
        this(context, null);
    }

    public SimpleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(mObserver);
        }
        populate();
    }

    private void populate() {
        int count = mAdapter == null ? 0 : mAdapter.getCount();
        for (int i = 0; i < count; i++) {
            // The existing child at the same index is offered as the convert view.
            View old = i < getChildCount() ? getChildAt(i) : null;
            View view = mAdapter.getView(i, old, this);
            // Only a different view replaces the child, at the same index, so row order matches
            // adapter order.
            if (view != old) {
                if (old != null) {
                    removeViewAt(i);
                }
                addView(view, i);
            }
        }
        // Removes children past the new count; a null adapter counts as 0 and so clears every row.
        if (getChildCount() > count) {
            removeViews(count, getChildCount() - count);
        }
    }
}

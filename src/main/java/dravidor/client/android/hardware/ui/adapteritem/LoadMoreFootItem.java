/*
 * Inflates its footer layout through the AdapterFootItem base, which handles its place and
 * visibility in the adapter.
 */
package dravidor.client.android.hardware.ui.adapteritem;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;

import callara.client.android.uilibrary.adapter.item.AdapterFootItem;

import dravidor.client.android.hardware.R;

/**
 * Footer row of a paged list, showing the LoadMoreView while the next page loads.
 */
public class LoadMoreFootItem extends AdapterFootItem {
    public LoadMoreFootItem(Activity activity, RecyclerView recyclerView) {
        super(activity, recyclerView);
    }

    @Override
    public int getLayoutResId() {
        return R.layout.load_more_foot_item;
    }
}

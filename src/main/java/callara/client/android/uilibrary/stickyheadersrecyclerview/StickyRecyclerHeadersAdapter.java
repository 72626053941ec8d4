package callara.client.android.uilibrary.stickyheadersrecyclerview;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * Implemented by a RecyclerView adapter whose rows are grouped under headers: consecutive rows
 * with the same header id share one header.
 */
public interface StickyRecyclerHeadersAdapter {

    long getHeaderId(int position);

    RecyclerView.ViewHolder onStickyCreateHeaderViewHolder(ViewGroup parent);

    void onBindStickyHeaderViewHolder(RecyclerView.ViewHolder holder, int position);

    int getItemCount();
}

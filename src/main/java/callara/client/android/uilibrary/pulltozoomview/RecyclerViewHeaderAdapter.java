package callara.client.android.uilibrary.pulltozoomview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

/**
 * Adapter whose row 0 is the zoomable header of the PullToZoomRecyclerViewEx holding the list (an
 * empty view in any other list). Content rows follow: {@link #onBindView} gets their index among
 * the content rows, that is the adapter position minus 1.
 */
public abstract class RecyclerViewHeaderAdapter<V extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER = Integer.MIN_VALUE;

    public RecyclerViewHeaderAdapter(Context context) {
    }

    public abstract int getCount();

    public abstract V onCreateContentView(ViewGroup parent, int viewType);

    public abstract void onBindView(V holder, int position);

    @Override
    public int getItemCount() {
        return getCount() + 1;
    }

    /**
     * Row 0 is the header; subclasses give the types of the other rows, which must differ from the
     * header's.
     */
    @Override
    public int getItemViewType(int position) {
        return position == 0 ? TYPE_HEADER : 0;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType != TYPE_HEADER) {
            return onCreateContentView(parent, viewType);
        }
        View header = parent.getParent() instanceof PullToZoomRecyclerViewEx
                ? ((PullToZoomRecyclerViewEx) parent.getParent()).getHeaderContainer() : null;
        if (header == null || header.getParent() != null) {
            header = new View(parent.getContext());
            header.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0));
        }
        return new RecyclerView.ViewHolder(header) {
        };
    }

    @Override
    @SuppressWarnings("unchecked")
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position > 0) {
            onBindView((V) holder, position - 1);
        }
    }
}

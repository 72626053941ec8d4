/*
 * Maps adapter positions to fixed rows and data rows. getItemViewType gives negative types to the
 * head, count and foot slots and 0 to every data row. onCreateViewHolder turns a data type into a
 * fresh AdapterItem per holder, and onBindViewHolder subtracts the leading fixed rows to find the
 * data index. Each fixed row reuses one cached item whose root is the row view, while each data
 * holder owns its own AdapterItem. Every mutator ends in notifyDataSetChanged, so each change
 * rebinds the whole list.
 */
package callara.client.android.uilibrary.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import callara.client.android.uilibrary.adapter.item.AdapterCountItem;
import callara.client.android.uilibrary.adapter.item.AdapterFootItem;
import callara.client.android.uilibrary.adapter.item.AdapterHeadItem;
import callara.client.android.uilibrary.adapter.item.AdapterItem;

/**
 * RecyclerView adapter whose rows are {@link AdapterItem}s. Rows run: optional head, optional
 * count view, the data rows, optional foot. The head, count and foot items are each created once,
 * on first use, and shown while their has*View() returns true. The list passed in is kept, not
 * copied; null stands for an empty list.
 */
public abstract class CommonRcvAdapter<T> extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Negative so they stay apart from the 0 that getItemViewType gives every data row.
     */
    private static final int TYPE_HEAD = -1;
    private static final int TYPE_FOOT = -2;
    private static final int TYPE_COUNT = -3;

    /**
     * Never null, because the constructor, setData and release() all put a new ArrayList in place
     * of null. addDatas appends into this list, so a list given to the constructor or setData is
     * itself extended and must support addAll.
     */
    private List<T> mData;
    /**
     * Shared by every head holder, so all head rows show the same view; mFootItem and mCountItem
     * work the same way, and release() nulls all three so the next holder of that type creates a
     * new one.
     */
    private AdapterHeadItem mHeadItem;
    private AdapterFootItem mFootItem;
    private AdapterCountItem mCountItem;

    protected CommonRcvAdapter(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
    }

    /**
     * Called once for each new data holder with the type from getItemViewType, which here is 0 for
     * every data row.
     */
    public abstract AdapterItem<T> onCreateItem(int viewType);

    public boolean hasHeadView() {
        return false;
    }

    public AdapterHeadItem onCreateHeadItem() {
        return null;
    }

    public boolean hasFootView() {
        return false;
    }

    public AdapterFootItem onCreateFootItem() {
        return null;
    }

    public boolean hasCountView() {
        return false;
    }

    public AdapterCountItem onCreateCountItem() {
        return null;
    }

    public void setData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public List<T> getData() {
        return mData;
    }

    /**
     * Null or empty input changes nothing and skips the notify.
     */
    public void addDatas(List<T> data) {
        if (data != null && !data.isEmpty()) {
            mData.addAll(data);
            notifyDataSetChanged();
        }
    }

    public boolean isDataEmpty() {
        return mData.isEmpty();
    }

    public int getDataCount() {
        return mData.size();
    }

    /**
     * Re-reads has*View() and rebinds every row.
     */
    public void updateHeaderAndFooter() {
        notifyDataSetChanged();
    }

    /**
     * Drops the data and the head, count and foot items.
     */
    public void release() {
        mData = new ArrayList<>();
        mHeadItem = null;
        mFootItem = null;
        mCountItem = null;
        notifyDataSetChanged();
    }

    /**
     * Number of rows before the first data row: 0, 1 or 2.
     */
    private int getHeadCount() {
        return (hasHeadView() ? 1 : 0) + (hasCountView() ? 1 : 0);
    }

    @Override
    public int getItemCount() {
        // Example: head, count, three items and foot give 2 + 3 + 1 = 6 rows.
        return getHeadCount() + mData.size() + (hasFootView() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Head is checked first, so the count row lands at position 1 with a head or 0 without.
        // With the six rows above: 0 head, 1 count, 2 to 4 data, 5 foot.
        if (hasHeadView() && position == 0) {
            return TYPE_HEAD;
        }
        if (hasCountView() && position == getHeadCount() - 1) {
            return TYPE_COUNT;
        }
        if (hasFootView() && position == getItemCount() - 1) {
            return TYPE_FOOT;
        }
        return 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        if (viewType == TYPE_HEAD) {
            if (mHeadItem == null) {
                mHeadItem = onCreateHeadItem();
            }
            // The cached item's root is used as it is and nothing here inflates it, so
            // onCreateHeadItem has to return a non-null item with root already set; the same holds
            // for the count and foot items.
            view = mHeadItem.root;
            mHeadItem.onSetViews();
        } else if (viewType == TYPE_COUNT) {
            if (mCountItem == null) {
                mCountItem = onCreateCountItem();
            }
            view = mCountItem.root;
            mCountItem.onSetViews();
        } else if (viewType == TYPE_FOOT) {
            if (mFootItem == null) {
                mFootItem = onCreateFootItem();
            }
            view = mFootItem.root;
            mFootItem.onSetViews();
        } else {
            AdapterItem<T> item = onCreateItem(viewType);
            // createView inflates into parent and runs onBindViews and onSetViews before the
            // holder exists.
            return new ItemHolder<>(item.createView(parent), item);
        }
        // A null item marks a fixed row for onBindViewHolder.
        return new ItemHolder<T>(view, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        AdapterItem<T> item = ((ItemHolder<T>) holder).item;
        if (item != null) {
            // Example: with head and count shown, position 2 gives data index 0.
            int index = position - getHeadCount();
            item.updateView(mData.get(index), index);
            return;
        }
        int type = holder.getItemViewType();
        // The null checks cover fixed-row holders rebound after release() has dropped their items.
        if (type == TYPE_HEAD && mHeadItem != null) {
            mHeadItem.onUpdateViews();
        } else if (type == TYPE_COUNT && mCountItem != null) {
            mCountItem.onUpdateViews();
        } else if (type == TYPE_FOOT && mFootItem != null) {
            mFootItem.onUpdateViews();
        }
    }

    /**
     * Carries the data row's AdapterItem, or null for head, count and foot rows.
     */
    static class ItemHolder<T> extends RecyclerView.ViewHolder {
        final AdapterItem<T> item;

        ItemHolder(View itemView, AdapterItem<T> item) {
            super(itemView);
            this.item = item;
        }
    }
}

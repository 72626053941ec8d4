/*
 * Adapter base that leaves row building to subclasses. getView asks onCreateItem for a new
 * AdapterItem only when no recycled view is supplied. On every call it binds the item to the row's
 * data and position. setData and release swap the backing list and notify the list view.
 */
package callara.client.android.uilibrary.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

import callara.client.android.uilibrary.adapter.item.AdapterItem;

/**
 * BaseAdapter whose rows are {@link AdapterItem}s, kept as the tag of their recycled view. The
 * list passed in is kept, not copied; null stands for an empty list.
 */
public abstract class CommonAdapter<T> extends BaseAdapter {
    private List<T> mData;
    private final int mViewTypeCount;

    protected CommonAdapter(List<T> data) {
        this(data, 1);
    }

    /**
     * viewTypeCount must cover every value getItemViewType returns, which the list view requires
     * to be 0 to count minus 1; the inherited getItemViewType always gives 0.
     */
    protected CommonAdapter(List<T> data, int viewTypeCount) {
        mData = data == null ? new ArrayList<T>() : data;
        mViewTypeCount = viewTypeCount;
    }

    public abstract AdapterItem<T> onCreateItem(int type);

    public void setData(List<T> data) {
        mData = data == null ? new ArrayList<T>() : data;
        notifyDataSetChanged();
    }

    public void release() {
        // A new empty list replaces the field, so the caller's list is not cleared.
        mData = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mData.size();
    }

    @Override
    public T getItem(int position) {
        return mData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when rows are added or removed.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return mViewTypeCount;
    }

    @Override
    @SuppressWarnings("unchecked")
    public View getView(int position, View convertView, ViewGroup parent) {
        AdapterItem<T> item;
        if (convertView == null) {
            item = onCreateItem(getItemViewType(position));
            convertView = item.createView(parent);
            convertView.setTag(item);
        } else {
            // The list view recycles views per view type, so the tag here is the item created for
            // that same type.
            item = (AdapterItem<T>) convertView.getTag();
        }
        item.updateView(getItem(position), position);
        return convertView;
    }
}

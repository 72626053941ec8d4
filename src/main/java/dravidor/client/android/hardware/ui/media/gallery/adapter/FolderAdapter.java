/*
 * Adapts a list of ImageFolder to popup rows and marks one selected index. setData keeps its own
 * copy of the list, and getView reads each folder's name, size and cover when the row is drawn.
 * setSelectIndex redraws only when the index actually changes.
 */
package dravidor.client.android.hardware.ui.media.gallery.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import callara.client.android.uilibrary.widget.FrescoImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.entity.ImageFolder;
import dravidor.client.android.hardware.library.entity.Media;

/**
 * Rows of the folder popup in the media picker: cover, name, item count, and a mark on the
 * selected folder.
 */
public class FolderAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    /**
     * Never null. setData replaces it with a copy, so later changes to the caller's list do not
     * reach the adapter.
     */
    private List<ImageFolder> mFolders = new ArrayList<>();
    /**
     * Starts at 0, the first folder. There is no range check, and an index outside the list marks
     * no row.
     */
    private int mSelectIndex;

    public FolderAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * A copy of the list; the folders themselves are shared, so changes to them show on the next
     * refresh.
     */
    public List<ImageFolder> getData() {
        return new ArrayList<>(mFolders);
    }

    public void setData(List<ImageFolder> folders) {
        mFolders = folders == null ? new ArrayList<ImageFolder>() : new ArrayList<>(folders);
        notifyDataSetChanged();
    }

    public int getSelectIndex() {
        return mSelectIndex;
    }

    public void setSelectIndex(int selectIndex) {
        if (mSelectIndex != selectIndex) {
            mSelectIndex = selectIndex;
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mFolders.size();
    }

    @Override
    public ImageFolder getItem(int position) {
        return mFolders.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Rows are recycled, so each field below is set on every call, including the indicator's
        // visibility.
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.list_item_folder, parent, false);
        }
        ImageFolder folder = getItem(position);
        ((TextView) convertView.findViewById(R.id.name)).setText(folder.name);
        ((TextView) convertView.findViewById(R.id.size)).setText(String.valueOf(folder.size));
        ((ImageView) convertView.findViewById(R.id.indicator))
                .setVisibility(position == mSelectIndex ? View.VISIBLE : View.INVISIBLE);
        // The thumbnail path is preferred, and the full path is the fallback.
        Media cover = folder.getCover();
        String path = cover.thumb != null ? cover.thumb : cover.path;
        // The cover is loaded at 150x150.
        if (path != null) {
            ((FrescoImageView) convertView.findViewById(R.id.cover)).setImageURI(new File(path), 150, 150, true, true);
        }
        return convertView;
    }
}

/*
 * Feeds a RecyclerView grid of Media items. It keeps one list of the media shown and a separate
 * list of the media selected, and the view holders check that second list when drawing the
 * checkmark and mask. Callers load rows with setData or addData. They change the selection with
 * select, unSelect or setDefaultSelected, and each of these notifies either the matching rows or
 * the whole set so those rows rebind. Tapping a row passes its Media to the subclass through
 * onClickItem. Tapping the checkmark area passes it to the owning MultiMediaSelectorFragment
 * through selectImageFromGrid. Both listeners read the Media from the tapped view's tag, which is
 * set during binding.
 */
package dravidor.client.android.hardware.ui.media.gallery.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.widget.FrescoImageView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.entity.Media;
import dravidor.client.android.hardware.library.utils.PetTimeUtils;
import dravidor.client.android.hardware.ui.media.gallery.MultiMediaSelectorFragment;

public abstract class ImageGridAdapter extends RecyclerView.Adapter<ImageGridAdapter.ImageGridViewHodler> {
    private LayoutInflater mInflater;

    /**
     * Read only in bindView, so a change through showSelectIndicator appears on rows only as they
     * are next bound, because the setter sends no notification.
     */
    private boolean showSelectIndicator = true;

    private List<Media> mMedias = new ArrayList<>();

    /**
     * Membership is tested with contains and remove, so the Media type's equals decides what
     * counts as selected.
     */
    private List<Media> mSelectedMedias = new ArrayList<>();

    private MultiMediaSelectorFragment mMultiMediaSelectorFragment;

    public ImageGridAdapter(Context context, MultiMediaSelectorFragment multiMediaSelectorFragment){
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMultiMediaSelectorFragment = multiMediaSelectorFragment;
    }

    @Override
    public ImageGridViewHodler onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ImageGridViewHodler(mInflater.inflate(R.layout.list_item_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ImageGridViewHodler holder, int position) {
        holder.bindView(getItem(position));
    }

    public void showSelectIndicator(boolean showSelect){
        showSelectIndicator = showSelect;
    }

    public void select(Media media){
        // The contains check stops the same media from being added twice, so a single remove in
        // unSelect clears it fully.
        if(!mSelectedMedias.contains(media)){
            mSelectedMedias.add(media);
        }
        int count = mMedias.size();
        // Every position whose media equals the argument is refreshed, not just the first, so
        // duplicate entries in the grid all redraw their checkmark and mask.
        for(int i = 0; i<count;i++){
            Media img = mMedias.get(i);
            if(img.equals(media)){
                notifyItemChanged(i);
            }
        }
    }

    public void unSelect(Media media){
        mSelectedMedias.remove(media);
        int count = mMedias.size();
        for(int i = 0; i<count;i++){
            Media img = mMedias.get(i);
            if(img.equals(media)){
                notifyItemChanged(i);
            }
        }
    }

    /**
     * Replaces the whole selection. A null or empty list leaves nothing selected, and every row is
     * rebound to show the new state.
     */
    public void setDefaultSelected(ArrayList<Media> resultList) {
        mSelectedMedias.clear();
        if(resultList != null && resultList.size() > 0){
            mSelectedMedias.addAll(resultList);
        }
        notifyDataSetChanged();
    }

    public void setData(List<Media> medias){
        // Loading new data drops any earlier selection. The incoming list is copied into a new
        // ArrayList, so later changes to the caller's list do not change the rows.
        mSelectedMedias = new ArrayList<>();
        if(medias != null && medias.size() > 0){
            mMedias = new ArrayList<>(medias);
        } else{
            mMedias = new ArrayList<>();
        }
        notifyDataSetChanged();
    }

    public void addData(List<Media> medias){
        if(medias != null && medias.size() > 0){
            // New items start at the old size. With 10 shown and 5 added, lastPosition is 9, and
            // rows 10 to 14 are reported as inserted.
            int lastPosition = mMedias.size() - 1;
            mMedias.addAll(medias);
            notifyItemRangeInserted(lastPosition + 1, medias.size());
        }
    }

    public List<Media> getData(){
        return new ArrayList<>(mMedias);
    }

    /**
     * Empties the shown media but leaves mSelectedMedias as it is.
     */
    public void clearData(){
        mMedias = new ArrayList<>();
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mMedias.size();
    }

    public Media getItem(int i) {
        return mMedias.get(i);
    }

    /**
     * One instance is shared by every row's checkmark area. The Media comes from the tag that
     * bindView sets on indicatorLayout.
     */
    private OnNotFastClickListener mIndicatorOnClickListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View view) {
            Media media = (Media)view.getTag();
            mMultiMediaSelectorFragment.selectImageFromGrid(media, false);
        }
    };

    private OnNotFastClickListener mItemOnClickListener = new OnNotFastClickListener() {
        @Override
        public void onSafeClickNotFast(View view) {
            Media media = (Media) view.getTag();
            onClickItem(media);
        }
    };

    public abstract void onClickItem(Media media);

    class ImageGridViewHodler extends RecyclerView.ViewHolder {
        public FrescoImageView imageView;
        public ImageView indicator;
        public RelativeLayout indicatorLayout;
        public View mask;
        public View videoInfoView;
        public TextView videoDuration;

        public ImageGridViewHodler(View itemView) {
            super(itemView);
            imageView = (FrescoImageView)itemView.findViewById(R.id.image);
            indicator = (ImageView)itemView.findViewById(R.id.checkmark);
            indicatorLayout = (RelativeLayout)itemView.findViewById(R.id.checkmark_layout);
            mask = itemView.findViewById(R.id.mask);
            videoInfoView = itemView.findViewById(R.id.video_info);
            videoDuration = (TextView)itemView.findViewById(R.id.duration);

            // An aspect ratio of 1 keeps each cell square at whatever width the grid gives it.
            imageView.setAspectRatio(1f);

            // One listener serves all rows, so it relies on the tag set in bindView rather than on
            // this holder.
            itemView.setOnClickListener(mItemOnClickListener);
        }

        public void bindView(Media media){
            // This tag is what mItemOnClickListener reads to find the tapped media.
            itemView.setTag(media);

            if(showSelectIndicator){
                indicatorLayout.setVisibility(View.VISIBLE);
                if(mSelectedMedias.contains(media)){
                    indicator.setBackgroundResource(R.drawable.preview_image_selection);
                    mask.setVisibility(View.VISIBLE);
                } else {
                    indicator.setBackgroundResource(R.drawable.preview_image_unselection);
                    mask.setVisibility(View.GONE);
                }

                indicatorLayout.setTag(media);
                indicatorLayout.setOnClickListener(mIndicatorOnClickListener);
            } else {
                indicatorLayout.setVisibility(View.GONE);
            }

            // The duration text is set for every item, but its container is visible only for
            // video.
            videoInfoView.setVisibility(media.isVideo() ? View.VISIBLE : View.GONE);
            videoDuration.setText(PetTimeUtils.getVideoTimeString(media.duration));

            // Videos always load from their path. Images use the thumbnail and fall back to the
            // full path when thumb is null.
            String path = media.isVideo() ? media.path : (media.thumb != null ? media.thumb : media.path);
            imageView.setImageURI(new File(path), 150, 150, true, true);
        }
    }
}

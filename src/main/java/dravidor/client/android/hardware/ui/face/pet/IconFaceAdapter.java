/*
 * Shows a list of IconFaceItem as a RecyclerView grid in which every cell is an EmojiconTextView
 * holding the item's name with a 32dp icon size. Cell width and height stay 0 until setItemSize is
 * called, which stores them and refreshes every row. Clicks on a non-null item go to the listener
 * passed to the constructor, and long clicks do nothing.
 */
package dravidor.client.android.hardware.ui.face.pet;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.ScreenUtils;

import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.ui.face.emoji.EmojiconTextView;

class IconFaceAdapter extends CommonRcvAdapter<IconFaceItem> {
    private IconFaceGridView.OnIconFaceItemClickedListener mOnIconFaceItemClickedListener;
    private int mItemWidth;
    private int mItemHeight;

    protected IconFaceAdapter(List<IconFaceItem> data, IconFaceGridView.OnIconFaceItemClickedListener listener) {
        super(data);
        this.mOnIconFaceItemClickedListener = listener;
    }

    @Override
    public AdapterItem<IconFaceItem> onCreateItem(int type) {
        return new AdapterItem<IconFaceItem>() {
            EmojiconTextView icon;

            @Override
            public int getLayoutResId() {
                return R.layout.petface_item;
            }

            @Override
            public void onBindViews(View root) {
                super.onBindViews(root);

                root.setLayoutParams(new RecyclerView.LayoutParams(mItemWidth, mItemHeight));

                // The layout's root view must itself be an EmojiconTextView, or this cast throws.
                icon = (EmojiconTextView) root;
                icon.setIconSize(ScreenUtils.dp2px(BaseApplication.app, 32));
            }

            @Override
            public void onUpdateViews(IconFaceItem model, int position) {
                super.onUpdateViews(model, position);
                // Applies the current size on every update, so a later setItemSize also resizes
                // views that already exist.
                icon.getLayoutParams().width = mItemWidth;
                icon.getLayoutParams().height = mItemHeight;
                icon.requestLayout();

                if (model != null) {
                    icon.setText(model.name);
                } else {
                    // Clears the text so a reused view does not keep the previous item's name.
                    icon.setText(null);
                }
            }

            @Override
            public void onClickItem(IconFaceItem model, int position) {
                if (model != null && mOnIconFaceItemClickedListener != null) {
                    mOnIconFaceItemClickedListener.onIconFaceItemClicked(model);
                }
            }

            @Override
            public void onLongClickItem(IconFaceItem model, int position) {

            }
        };
    }

    public void setItemSize(int itemWidth, int itemHeight) {
        this.mItemWidth = itemWidth;
        // Height is never below 32dp, the icon size set on each cell. For example, if 32dp is
        // 64px, a requested height of 40px becomes 64px.
        this.mItemHeight = Math.max(itemHeight, ScreenUtils.dp2px(BaseApplication.app, 32));
        notifyDataSetChanged();
    }
}

/*
 * Binds Emojicon cells for a grid, where each cell is an EmojiconTextView sized to the shared
 * mItemWidth and mItemHeight. A cell shows the emoji text, a drawable for the backspace entry, or
 * nothing for a null padding cell. Clicks on non-null cells go to the listener given at
 * construction, and long clicks do nothing. setItemSize changes the shared size and rebinds every
 * cell.
 */
package dravidor.client.android.hardware.ui.face.emoji;

import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.utils.ScreenUtils;

import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;

class EmojiAdapter extends CommonRcvAdapter<Emojicon> {
	private EmojiconGridView.OnEmojiconClickedListener mOnEmojiconClickedListener;

	/**
	 * Both sizes stay 0 until setItemSize is called; cells bound before then get zero-size layout
	 * params until they are rebound.
	 */
	private int mItemWidth;
	private int mItemHeight;
	
	protected EmojiAdapter(List<Emojicon> data,
			EmojiconGridView.OnEmojiconClickedListener onEmojiconClickedListener) {
		super(data);
		this.mOnEmojiconClickedListener = onEmojiconClickedListener;
	}

	@Override
	public AdapterItem<Emojicon> onCreateItem(int viewType) {
		return new AdapterItem<Emojicon>() {
			private EmojiconTextView icon;
			
			@Override
			public int getLayoutResId() {
				return R.layout.emojicon_item;
			}
			
			@Override
			public void onBindViews(View root) {
				super.onBindViews(root);
				// These params use the size current at creation, so onUpdateViews applies the size
				// again after any later setItemSize.
				root.setLayoutParams(new RecyclerView.LayoutParams(mItemWidth, mItemHeight));
				icon = (EmojiconTextView)root;
				icon.setIconSize(ScreenUtils.dp2px(BaseApplication.app, 27));
			}
			
			@Override
			public void onUpdateViews(Emojicon model, int position) {
				super.onUpdateViews(model, position);
				// Recycled views keep their old size, so the current size is applied again on
				// every bind.
				icon.getLayoutParams().width = mItemWidth;
				icon.getLayoutParams().height = mItemHeight;
				icon.requestLayout();
				if (model != null) {
					// '\uffff' marks the backspace key, shown as an image
					if (model.getValue() != '\uffff') {
						icon.setText(model.getEmoji());
					} else {
						Drawable drawable = icon.getResources().getDrawable(model.getIcon());
						// ImageSpan draws within the drawable's bounds, which start empty, so
						// without this the image would not appear.
						drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
						ImageSpan imgSpan = new ImageSpan(drawable);
						SpannableString spanString = new SpannableString("icon");
						// The span covers all four placeholder characters, from 0 to 4, so only
						// the image is drawn.
						spanString.setSpan(imgSpan, 0, 4, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
						icon.setText(spanString);
					}
				} else {
					// Null entries are padding cells; clearing the text stops a recycled view from
					// showing an earlier emoji.
					icon.setText(null);
				}
			}
			
			@Override
			public void onClickItem(Emojicon model, int position) {
				if (model != null && mOnEmojiconClickedListener != null) {
					mOnEmojiconClickedListener.onEmojiconClicked(model);
				}
			}
			
			@Override
			public void onLongClickItem(Emojicon model, int position) {
			}
		};
	}
	
	public void setItemSize(int itemWidth, int itemHeight) {
		mItemWidth = itemWidth;
		// Height is kept at or above the 27dp icon size from onBindViews, but width is not; for
		// example, itemHeight 20px at density 2 becomes 54px.
		mItemHeight = Math.max(itemHeight, ScreenUtils.dp2px(BaseApplication.app, 27));
		notifyDataSetChanged();
	}
}

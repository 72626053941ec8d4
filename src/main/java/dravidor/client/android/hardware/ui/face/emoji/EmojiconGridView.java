/*
 * A FrameLayout that inflates a layout holding a RecyclerView and shows the given emojis in a
 * seven-column grid through EmojiAdapter. The click listener from the constructor goes straight to
 * the adapter, and setItemSize passes cell sizes on to it.
 */
package dravidor.client.android.hardware.ui.face.emoji;

import android.content.Context;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import java.util.Arrays;

import dravidor.client.android.hardware.R;

public class EmojiconGridView extends FrameLayout {
    private Emojicon[] mData;
    private OnEmojiconClickedListener mOnEmojiconClickedListener;
    private EmojiAdapter mEmojiAdapter;
    
    public EmojiconGridView(Context context, Emojicon[] emojis, OnEmojiconClickedListener onEmojiconClickedListener) {
        super(context);
        this.mData = emojis;
        this.mOnEmojiconClickedListener = onEmojiconClickedListener;
        initView();
    }

    private void initView() {
    	LayoutInflater.from(getContext()).inflate(R.layout.emojicon_grid, this);
        
    	final RecyclerView gridView = (RecyclerView)findViewById(R.id.Emoji_GridView);
    	GridLayoutManager gridRvLayoutManager = new GridLayoutManager(getContext(), 7);
        gridView.setLayoutManager(gridRvLayoutManager);
        // Without an item animator, the full rebind after a size change runs with no change
        // animations.
        gridView.setItemAnimator(null);
        // Arrays.asList makes a fixed-size list backed by the array; emojis must not be null or
        // this throws.
        mEmojiAdapter = new EmojiAdapter(Arrays.asList(mData), mOnEmojiconClickedListener);
        gridView.setAdapter(mEmojiAdapter);
    }
    
    public void setItemSize(int itemWidth, int itemHeight) {
    	if (mEmojiAdapter != null) {
    		mEmojiAdapter.setItemSize(itemWidth, itemHeight);
    	}
    }
    
    public interface OnEmojiconClickedListener {
        void onEmojiconClicked(Emojicon emojicon);
    }
}

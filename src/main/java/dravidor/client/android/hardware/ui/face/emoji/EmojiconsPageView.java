/*
 * Builds a paged emoji keyboard. Custom.DATA is split into pages of 20 cells plus one backspace
 * cell, and each page is an EmojiconGridView shown in a ViewPager with a circle indicator. Clicks
 * from every page go through one shared listener, which sends the backspace entry to
 * onEmojiconBackspaceClicked and the rest to onEmojiconClicked on the listener set by the caller.
 * Cell size is width/7 by (height minus 20dp)/3, pushed to every page at construction and on
 * setSize. The static helpers input and backspace apply a chosen emoji or a delete key to an
 * EditText.
 */
package dravidor.client.android.hardware.ui.face.emoji;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import callara.client.android.uilibrary.viewpagerindicator.CirclePageIndicator;
import callara.client.android.utils.ScreenUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import dravidor.client.android.hardware.R;

public class EmojiconsPageView extends FrameLayout {
    private ViewPager mEmojisPager;
    private EmojisPagerAdapter mEmojisPagerAdapter;
    private OnEmojiconListener mOnEmojiconListener;
    private CirclePageIndicator mCirclePageIndicator;
    /**
     * Every page is created up front, and the pager adapter adds and removes these same instances
     * instead of making new ones.
     */
    private List<EmojiconGridView> mAllEmojiconGridViews;
    
    /**
     * One instance serves all pages; EmojiAdapter only calls it with non-null entries, so emojicon
     * is never null here.
     */
    private EmojiconGridView.OnEmojiconClickedListener mOnEmojiconClickedListener = new EmojiconGridView.OnEmojiconClickedListener() {
        @Override
        public void onEmojiconClicked(Emojicon emojicon) {
            // '\uffff' marks the backspace key
            if (emojicon.getValue() != '\uffff') {
                if (mOnEmojiconListener != null) {
                    mOnEmojiconListener.onEmojiconClicked(emojicon);
                }
            } else {
                if (mOnEmojiconListener != null) {
                    mOnEmojiconListener.onEmojiconBackspaceClicked();
                }
            }
        }
    };

	private int mWidth;
	private int mHeight;

    public EmojiconsPageView(Context context, int width, int height) {
        super(context);
        this.mWidth = width;
        // 20dp is taken off the height and the result is kept at or above 0; for example, 300px at
        // density 2 leaves 260px, giving rows of 86px.
        this.mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 20));
        initView();
    }

    private void initView() {
    	LayoutInflater.from(getContext()).inflate(R.layout.emojicons, this);
        this.mCirclePageIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        this.mCirclePageIndicator.setFillColor(getResources().getColor(R.color.c507daf));
        this.mCirclePageIndicator.setPageColor(getResources().getColor(R.color.f4f4f4));
        this.mEmojisPager = (ViewPager) findViewById(R.id.face_pager);
        List<Emojicon> allEmojicons = new ArrayList<Emojicon>();
        allEmojicons.addAll(Arrays.asList(Custom.DATA));
        mAllEmojiconGridViews = new ArrayList<EmojiconGridView>();
        // 20 emojis per page, padded with empty cells, followed by a backspace key
        for (int i = 0; i < allEmojicons.size(); i += 20) {
        	List<Emojicon> emojicons = new ArrayList<Emojicon>();
        	for (int j = 0; j < 20; j++) {
        		int position = i + j;
        		if (position < allEmojicons.size()) {
        			emojicons.add(allEmojicons.get(position));
        		} else {
        			emojicons.add(null);
        		}
        	}
        	// The backspace entry becomes the 21st cell, which fills the seven-column, three-row
        	// grid exactly.
        	emojicons.add(Other.DATA[0]);
            mAllEmojiconGridViews.add(new EmojiconGridView(getContext(), emojicons.toArray(new Emojicon[]{}), mOnEmojiconClickedListener));
        }
        
        mEmojisPagerAdapter = new EmojisPagerAdapter(mAllEmojiconGridViews);

        mEmojisPager.setAdapter(mEmojisPagerAdapter);
        mCirclePageIndicator.setCount(mAllEmojiconGridViews.size());
        mCirclePageIndicator.setViewPager(mEmojisPager);
        // Seven columns by three rows matches the 21 cells per page; for example, a width of 700
        // gives cells 100px wide.
        mEmojisPagerAdapter.setItemSize(mWidth / 7, mHeight / 3);
    }
    
    public void setSize(int width, int height) {
    	this.mWidth = width;
    	this.mHeight = Math.max(0, height - ScreenUtils.dp2px(getContext(), 20));
    	if (mEmojisPagerAdapter != null) {
            mEmojisPagerAdapter.setItemSize(width / 7, mHeight / 3);
    	}
    }

    public void setOnEmojiconListener(OnEmojiconListener onEmojiconListener) {
        this.mOnEmojiconListener = onEmojiconListener;
    }

    private static class EmojisPagerAdapter extends PagerAdapter {

        private List<EmojiconGridView> gridviews;

        public EmojisPagerAdapter(List<EmojiconGridView> gridviews) {
            this.gridviews = gridviews;
        }

        @Override
        public int getCount() {
            return gridviews == null ? 0 : gridviews.size();
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // instantiateItem returns the page view itself as the key, so an identity check is
            // enough.
            return arg0 == arg1;
        }
        
        public void setItemSize(int itemWidth, int itemHeight) {
	        if (gridviews != null) {
	        	for (EmojiconGridView emojiconGridView : gridviews) {
		        	if (emojiconGridView != null) {
		        		emojiconGridView.setItemSize(itemWidth, itemHeight);
		        	}
				}
	        }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The view is only detached; it stays in the list so it can be added again later.
            container.removeView(gridviews.get(position));
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(gridviews.get(position));
            return gridviews.get(position);
        }
    }
    
    public interface OnEmojiconListener {
        void onEmojiconBackspaceClicked();
        void onEmojiconClicked(Emojicon emojicon);
    }

    /**
     * Nothing happens if either argument is null.
     */
    public static void input(EditText editText, Emojicon emojicon) {
        if (editText == null || emojicon == null) {
            return;
        }
    
        int start = editText.getSelectionStart();
        int end = editText.getSelectionEnd();
        // A negative selection start means no cursor, so the emoji is appended at the end.
        if (start < 0) {
            editText.append(emojicon.getEmoji());
        } else {
            // min and max handle a reversed selection, so a selection of 5 to 2 replaces the range
            // 2 to 5; a collapsed cursor inserts the emoji there.
            editText.getText().replace(Math.min(start, end), Math.max(start, end), emojicon.getEmoji(), 0, emojicon.getEmoji().length());
        }
    }
    
    public static void backspace(EditText editText) {
        // Only a key-down event (action 0) for KEYCODE_DEL is sent, flagged as coming from the
        // soft keyboard. editText must be non-null.
        KeyEvent event = new KeyEvent(0, 0, 0, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
        editText.dispatchKeyEvent(event);
    }
}

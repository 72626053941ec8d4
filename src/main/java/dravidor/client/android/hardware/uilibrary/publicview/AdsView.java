/*
 * mAds is the shared list that the pager adapter reads and the scroll runnable steps through.
 * checkData fetches the ads of mType, taking cached ads first and then the server's, and each list
 * passes through setAds, which rebuilds the pages and shows or hides the view. Scrolling runs only
 * between startViewpagerScroll and stopViewpagerScroll. release stops scrolling, cancels the
 * request and drops the click listener.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.facebook.drawee.view.SimpleDraweeView;

import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.AdBean;
import dravidor.client.android.hardware.library.bean.AdListBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;

/**
 * Banner of ads of one place type, paged in a ViewPager that turns by itself while scrolling is
 * started. The view stays hidden while there is no ad.
 */
public class AdsView extends FrameLayout {
    /**
     * Milliseconds between automatic page turns.
     */
    private static final long SCROLL_INTERVAL = 4000;

    private final List<AdBean> mAds = new ArrayList<>();
    private final ViewPager mViewPager;
    private int mType;
    private OnAdsViewClickListener mListener;
    private Controller mController;

    /**
     * The runnable reposts itself even with one ad or none, so turning resumes by itself once more
     * ads arrive; only removeCallbacks ends it. With 3 ads on page 2, the next page is (2 + 1) % 3
     * = 0.
     */
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            if (mAds.size() > 1) {
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % mAds.size());
            }
            postDelayed(this, SCROLL_INTERVAL);
        }
    };

    public AdsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mViewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mAds.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public int getItemPosition(Object object) {
                // POSITION_NONE makes every page rebuild on notifyDataSetChanged, which is needed
                // because setAds replaces the whole list.
                return POSITION_NONE;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Each page captures its own ad, so a click reports the ad that page shows even
                // after the list changes.
                final AdBean ad = mAds.get(position);
                SimpleDraweeView image = new SimpleDraweeView(container.getContext());
                image.setImageURI(ad.imageUrl);
                image.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (mListener != null) {
                            mListener.onClick(ad);
                        }
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        setVisibility(GONE);
    }

    /**
     * The type must be set before checkData, which reads it when the request is sent; the listener
     * is read at click time.
     */
    public void setTypeAndListener(int type, OnAdsViewClickListener listener) {
        mType = type;
        mListener = listener;
    }

    /**
     * Shows the cached ads at once and replaces them with the server's list when it arrives.
     */
    public void checkData() {
        if (mController != null) {
            // Cancelling the previous request stops an older reply from overwriting newer ads.
            mController.cancelController();
        }
        mController = BusinessControllers.getInstance().getAdverts(AccountManager.getInstance().getLoginAccount(), true, false, mType, new Listener<AdListBean>() {
            @Override
            public void onCacheComplete(Controller controller, AdListBean result) {
                // Cached ads fill the banner first, and the server's list then replaces them
                // through the same setAds.
                setAds(result);
            }

            @Override
            public void onNext(Controller controller, AdListBean result) {
                setAds(result);
            }
        });
    }

    private void setAds(AdListBean result) {
        mAds.clear();
        // A null result or a null list empties the banner, and null entries are skipped.
        if (result != null && result.ads != null) {
            for (AdBean ad : result.ads) {
                if (ad != null) {
                    mAds.add(ad);
                }
            }
        }
        mViewPager.getAdapter().notifyDataSetChanged();
        // The view stays gone while the list is empty, so an empty banner takes no space.
        setVisibility(mAds.isEmpty() ? GONE : VISIBLE);
    }

    public void startViewpagerScroll() {
        // Removing first keeps repeated starts from queuing several runnables, which would turn
        // pages more often.
        removeCallbacks(mScrollRunnable);
        postDelayed(mScrollRunnable, SCROLL_INTERVAL);
    }

    public void stopViewpagerScroll() {
        removeCallbacks(mScrollRunnable);
    }

    public void release() {
        stopViewpagerScroll();
        if (mController != null) {
            mController.cancelController();
            mController = null;
        }
        // Clearing the listener means a page tapped after release reports nothing.
        mListener = null;
    }

    public interface OnAdsViewClickListener {
        void onClick(AdBean adBean);
    }
}

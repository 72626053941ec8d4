/*
 * Pages through image URLs in a ViewPager, one PhotoView per page, with a position/total title
 * when there are several. The URL array comes in the "uris" extra with an optional start
 * "position". onSafeCreate checks the array, clamps the position and builds the pager. Each page
 * starts an async download through PictureController when the pager creates it, and recycles its
 * bitmap when the pager destroys it.
 */
package dravidor.client.android.hardware.ui.media;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnClickListener;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.PictureController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.ui.message.BaseChatActivity;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * Full-screen, zoomable viewer for one or more image URLs (an avatar, a pet photo, or the images
 * of a chat), paged like PreviewImagesActivity. A tap on an image closes the viewer.
 */
public class ShowImagesActivity extends PetstarActivity {

    /**
     * The URLs in page order; read once in onSafeCreate and never changed.
     */
    private String[] mUris;
    private TitleBar mTitleBar;

    /**
     * Single-image form with no position extra, so the title stays empty.
     */
    public static void launch(Activity activity, String url) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ShowImagesActivity.class).putExtra("uris", new String[] {url}));
        }
    }

    /**
     * position picks the first page shown, and onSafeCreate clamps it to the array.
     */
    public static void launchFromChat(BaseChatActivity activity, String[] uris, int position) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, ShowImagesActivity.class).putExtra("uris", uris)
                    .putExtra("position", position));
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        mUris = getIntent().getStringArrayExtra("uris");
        // An absent or empty array, or a null first URL, closes the screen before any layout is
        // set.
        if (mUris == null || mUris.length == 0 || mUris[0] == null) {
            finish();
            return;
        }
        // Shares the preview layout; its bottom bar is hidden below.
        setContentView(R.layout.activity_preview_image);
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setRightViewIsGone();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                finish();
            }
        });
        findViewById(R.id.bottom_layout).setVisibility(View.GONE);

        ViewPager viewPager = (ViewPager) findViewById(R.id.viewPager);
        viewPager.setAdapter(new ShowImagesAdapter());
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                refreshTitle(position);
            }
        });
        // Clamps the extra to 0..length-1. Example: position 7 with 3 URLs becomes 2, and -1
        // becomes 0.
        int position = Math.max(0, Math.min(getIntent().getIntExtra("position", 0), mUris.length - 1));
        viewPager.setCurrentItem(position);
        // Called directly because the page-change listener may not fire for the starting item.
        refreshTitle(position);
    }

    private void refreshTitle(int position) {
        // Example: page index 0 of 3 reads 1/3, and a single image gets an empty title.
        mTitleBar.setTitleView(mUris.length > 1 ? (position + 1) + "/" + mUris.length : "");
    }

    private class ShowImagesAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return mUris.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page object is its PhotoView, which is what instantiateItem returns.
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final PhotoView photoView = new PhotoView(container.getContext());
            photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    finish();
                }
            });
            container.addView(photoView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // The download runs on every page creation, so a page that is destroyed and created
            // again downloads again.
            PictureController.getInstance().downloadPicToBitmap(getLoginAccount(), mUris[position], new Listener<Bitmap>() {
                @Override
                public void onNext(Controller controller, Bitmap bitmap) {
                    // A page removed before the download ends has no parent, and the bitmap is not
                    // shown.
                    if (photoView.getParent() != null) {
                        photoView.setImageBitmap(bitmap);
                        // The tag keeps the bitmap so destroyItem can find and recycle it.
                        photoView.setTag(bitmap);
                    }
                }

                // A failed download leaves the page blank, with no message.
                @Override
                public void onError(Controller controller, ClientException error) {
                }
            });
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            PhotoView photoView = (PhotoView) object;
            container.removeView(photoView);
            // The drawable is cleared before the bitmap is recycled, so the view no longer refers
            // to it.
            photoView.setImageDrawable(null);
            Bitmap bitmap = (Bitmap) photoView.getTag();
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
        }
    }
}

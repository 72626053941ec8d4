/*
 * Shows a list of media images full screen in a pager and lets the user select or deselect each
 * one, up to a maximum count, then returns the selection to the caller. A caller starts it with
 * launchToPositionForResult, passing all media, a start position, the current selection and the
 * maximum. onSafeCreate reads these back from saved state or the intent and builds a ViewPager
 * whose adapter creates one image fragment per media path. Each page change updates the title
 * counter and calls refreshRightTitle, which rebinds the check toggle and the right title-bar
 * button. Tapping an image asks the activity to slide both bars out of view or back in.
 */
package dravidor.client.android.hardware.ui.media.gallery;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import callara.client.android.exception.ClientException;
import callara.client.android.uilibrary.utils.OnClickListener;
import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.uilibrary.widget.FrescoImageView;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import uk.co.senab.photoview.PhotoViewAttacher;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.PetstarFragment;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.PictureController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.entity.Media;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

public class PreviewImagesActivity extends PetstarActivity {

    /**
     * The value of EXTRA_SELECT_COUNT matches the "max_select_count" literal used for the intent
     * extra and the saved-state key, so either form reads the same entry.
     */
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    /**
     * Under this key the result carries a Media array, not a list.
     */
    public static final String EXTRA_RESULT = "select_result";
    /**
     * IMAGES and SELECT_IMAGES serve both as intent extra keys and as saved-state keys.
     */
    public static final String IMAGES = "uris";
    public static final String SELECT_IMAGES = "select_uris";

    private TitleBar mTitleBar;
    private ViewPager mViewPager;
    private ShowImagesAdapter mShowImagesAdapter;
    // 所有图片路径
    private ArrayList<Media> mMediaList;
    // 已选择图片路径
    private ArrayList<Media> mSelectionMediaList;
    private LinearLayout mCheckLayoutView;
    private ImageView mCheckView;
    private int mCurrentPosition;
    /**
     * True while the title bar and bottom bar are slid out of view; imageOnClick flips it after
     * starting each animation.
     */
    private boolean mIsClicked;
    private RelativeLayout mBottomLayout;
    /**
     * Taken from the intent, or 9 when the intent has no value; a toggle tap on an unselected
     * image refuses to add once the selection reaches this size.
     */
    private int mMaxSelectCount;

    /**
     * Does nothing when fragment is null. Both lists go in as Serializable extras and onSafeCreate
     * reads them back as ArrayList.
     */
    public static void launchToPositionForResult(Fragment fragment, List<Media> allMedias, int currentPosition, List<Media> selectionMediaList, int maxSelectionCount, int requestCode) {
        if (fragment != null) {
            Intent intent = new Intent(fragment.getActivity(), PreviewImagesActivity.class);
            intent.putExtra(IMAGES, (Serializable) allMedias);
            intent.putExtra(SELECT_IMAGES, (Serializable) selectionMediaList);
            intent.putExtra("position", currentPosition);
            intent.putExtra("max_select_count", maxSelectionCount);
            fragment.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Saves both lists, the current page and the maximum, so a recreated activity takes them from
     * here instead of from the launch intent.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (outState != null) {
            if (mSelectionMediaList != null) {
                outState.putSerializable(SELECT_IMAGES, mSelectionMediaList);
            }
            if (mMediaList != null) {
                outState.putSerializable(IMAGES, mMediaList);
            }
            outState.putInt("position", mCurrentPosition);
            outState.putInt("max_select_count", mMaxSelectCount);
        }
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);

        // Saved state wins over the intent; a missing position falls back to 0 in both branches.
        if (savedInstanceState != null) {
            mCurrentPosition = savedInstanceState.getInt("position");
            mMaxSelectCount = savedInstanceState.getInt("max_select_count");
            mSelectionMediaList = (ArrayList<Media>) savedInstanceState.getSerializable(SELECT_IMAGES);
            mMediaList = (ArrayList<Media>) savedInstanceState.getSerializable(IMAGES);
        } else {
            mCurrentPosition = getIntent().getIntExtra("position", 0);
            mMaxSelectCount = getIntent().getIntExtra("max_select_count", 9);
            mSelectionMediaList = (ArrayList<Media>) getIntent().getSerializableExtra(SELECT_IMAGES);
            mMediaList = (ArrayList<Media>) getIntent().getSerializableExtra(IMAGES);
        }

        // With no media there is nothing to page through, and the title text, adapter count and
        // selection check all index into this list, so the activity closes before any view is
        // built.
        if (mMediaList == null || mMediaList.isEmpty()) {
            finish();
            return;
        }

        // A missing selection becomes an empty list, so later contains, add, remove and size calls
        // need no null checks.
        if (mSelectionMediaList == null) {
            mSelectionMediaList = new ArrayList<>();
        }
        setContentView(R.layout.activity_preview_image);

        mViewPager = (ViewPager) findViewById(R.id.viewPager);
        mCheckView = (ImageView) findViewById(R.id.check);
        mCheckLayoutView = (LinearLayout) findViewById(R.id.check_layout);
        mBottomLayout = (RelativeLayout) findViewById(R.id.bottom_layout);
        initTitleBar();

        mShowImagesAdapter = new ShowImagesAdapter(getSupportFragmentManager());
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // nothing to do
            }

            @Override
            public void onPageSelected(int position) {
                refreshIsSelect(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing to do
            }
        });
        mViewPager.setAdapter(mShowImagesAdapter);
        // Opens the pager on the page the caller asked for; the title was already set from
        // mCurrentPosition in initTitleBar.
        mViewPager.setCurrentItem(mCurrentPosition);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
                // nothing to do
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
                // nothing to do
            }

            @Override
            public void onPageSelected(int arg0) {
                // The field is updated first because the title, the toggle and onSaveInstanceState
                // all read mCurrentPosition.
                mCurrentPosition = arg0;
                refreshTitleBarTitle();
                refreshIsSelect(mCurrentPosition);
            }
        });
        // Brings the toggle and right button in line with the starting page, e.g. starting on page
        // 2 whose media is already selected shows the selected icon and a non-empty count.
        refreshIsSelect(mCurrentPosition);
    }

    @Override
    protected void onSafeRelease() {
        super.onSafeRelease();
    }

    /**
     * Selection state comes from List.contains, so Media equality decides whether the current page
     * counts as selected.
     */
    private void refreshIsSelect(int position) {
        refreshRightTitle(position, mSelectionMediaList.contains(mMediaList.get(position)));
    }

    /**
     * Copies the selection into a fresh list and hands it back as a Media array with RESULT_OK; an
     * empty selection gives a zero-length array. isDone is true only from the right title-bar
     * button, false from back and the left title-bar view.
     */
    private void close(boolean isDone) {
        ArrayList<Media> selectResults = new ArrayList<>();
        if (mSelectionMediaList != null && !mSelectionMediaList.isEmpty()) {
            selectResults.addAll(mSelectionMediaList);
        }
        setResult(Activity.RESULT_OK, new Intent().putExtra(EXTRA_RESULT, (Serializable) selectResults.toArray(new Media[0])).putExtra("done", isDone));
        finish();
    }

    private void initTitleBar() {
        mTitleBar = (TitleBar) findViewById(R.id.titleBar);
        mTitleBar.setLeftViewIsBack();
        mTitleBar.setLeftViewOnClickListener(new OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                close(false);
            }
        });

        refreshTitleBarTitle();
    }

    /**
     * Positions are zero-based, so page 2 of 10 items shows "3/10".
     */
    private void refreshTitleBarTitle() {
        mTitleBar.setTitleView((mCurrentPosition + 1) + "/" + mMediaList.size());
    }

    /**
     * When the bars are visible, the title bar moves up by its own height and the bottom bar moves
     * down by its own height over 150 ms, leaving the screen. When they are hidden, both move back
     * to offset 0. Image fragments call this on a tap.
     */
    public void imageOnClick() {
        if (mIsClicked) {
            ObjectAnimator.ofFloat(mTitleBar, "translationY", new float[]{-mTitleBar.getHeight(), 0F}).setDuration(150).start();
            ObjectAnimator.ofFloat(mBottomLayout, "translationY", new float[]{mBottomLayout.getHeight(), 0F}).setDuration(150).start();
        } else {
            ObjectAnimator.ofFloat(mTitleBar, "translationY", new float[]{0F, -mTitleBar.getHeight()}).setDuration(150).start();
            ObjectAnimator.ofFloat(mBottomLayout, "translationY", new float[]{0F, mBottomLayout.getHeight()}).setDuration(150).start();
        }
        mIsClicked = !mIsClicked;
    }

    /**
     * Back goes through close(false) so the caller still receives the current selection instead of
     * a cancelled result.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            close(false);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * The first part runs only for a valid position. It sets the check icon and a click listener
     * bound to that position. Each tap edits mSelectionMediaList and calls this method again with
     * the opposite state, which swaps the icon and listener. The right-button part below runs for
     * any position.
     */
    private void refreshRightTitle(final int position, boolean isSelected) {
        if (position >= 0 && position < mMediaList.size()) {
            if (isSelected) {
                mCheckView.setImageResource(R.drawable.preview_image_selection);
                mCheckLayoutView.setOnClickListener(new OnNotFastClickListener() {
                    @Override
                    public void onSafeClickNotFast(View v) {
                        Media uri = mMediaList.get(position);
                        mSelectionMediaList.remove(uri);
                        refreshRightTitle(position, false);
                    }
                });
            } else {
                mCheckView.setImageResource(R.drawable.preview_image_unselection);
                mCheckLayoutView.setOnClickListener(new OnNotFastClickListener() {
                    @Override
                    public void onSafeClickNotFast(View v) {
                        // Adding is refused when the selection already holds the maximum, e.g. 9
                        // of 9, and a toast naming the maximum is shown instead.
                        if (mSelectionMediaList.size() == mMaxSelectCount) {
                            ToastUtils.show(getContext(), String.format(PetStringUtil.getString(R.string.pet_text_996), mMaxSelectCount));
                        } else {
                            Media uri = mMediaList.get(position);
                            // The contains check keeps a Media from being listed twice when the
                            // same page is toggled more than once.
                            if (!mSelectionMediaList.contains(uri)) {
                                mSelectionMediaList.add(uri);
                            }
                            refreshRightTitle(position, true);
                        }
                    }
                });
            }
        }
        // With nothing selected, the right button gets dimmed text and no click listener, so it
        // cannot close. Otherwise its text is formatted from the size and the maximum, e.g. 3 and
        // 9, and a tap closes with done set to true.
        final int size = mSelectionMediaList.size();
        if (size <= 0) {
            mTitleBar.setRightViewsetBackground(R.drawable.corners_507daf_bg);
            mTitleBar.setRightViewTextColor(getResources().getColor(R.color.c99ffffff));
            mTitleBar.setRightView(PetStringUtil.getString(R.string.pet_text_11));
            mTitleBar.setRightViewOnClickListener(null);
        } else {
            mTitleBar.setRightViewsetBackground(R.drawable.corners_507daf_bg);
            mTitleBar.setRightViewTextColor(getResources().getColor(R.color.ffffff));
            mTitleBar.setRightView(String.format(PetStringUtil.getString(R.string.pet_text_278), size, mMaxSelectCount));
            mTitleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
                @Override
                public void onSafeClickNotFast(View v) {
                    close(true);
                }
            });
        }
    }

    /**
     * One pager page. It takes a Uri from its arguments, loads it as a Bitmap through
     * PictureController, and shows it in a FrescoImageView wrapped by PhotoViewAttacher. Taps are
     * forwarded to the host, so it must be hosted by PreviewImagesActivity.
     */
    public static class SubsamplingScaleImageViewFragment extends PetstarFragment {

        private PhotoViewAttacher mAttacher;
        private Uri mUri;
        private Bitmap mBitmap;
        private FrescoImageView mSubsamplingScaleImageView;
        private View mProgressbar;

        public static SubsamplingScaleImageViewFragment newInstance(Uri uri) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("data", uri);
            SubsamplingScaleImageViewFragment subsamplingScaleImageViewFragment = new SubsamplingScaleImageViewFragment();
            subsamplingScaleImageViewFragment.setArguments(arguments);
            return subsamplingScaleImageViewFragment;
        }

        @Override
        public View onSafeCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_image_detail, null);
        }

        @Override
        public void onSafeViewCreated(View view, Bundle savedInstanceState) {
            super.onSafeViewCreated(view, savedInstanceState);
            mProgressbar = view.findViewById(R.id.progressbar);
            mSubsamplingScaleImageView = (FrescoImageView) view.findViewById(R.id.subsamplingScaleImageView);
            // The attacher exists before any bitmap arrives, which is why onNext calls update once
            // the image is set.
            mAttacher = new PhotoViewAttacher(mSubsamplingScaleImageView);
            mAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
                @Override
                public void onViewTap(View view, float x, float y) {
                    ((PreviewImagesActivity) getActivity()).imageOnClick();
                }
            });
        }

        @Override
        public void onSafeActivityCreated(Bundle savedInstanceState) {
            super.onSafeActivityCreated(savedInstanceState);
            // The Uri stored by newInstance under "data" is read here, and its string form is what
            // gets downloaded.
            mUri = getArguments().<Uri>getParcelable("data");
            // onStart shows the progress view. onNext shows the bitmap and hides the progress
            // view. onError only hides the progress view, leaving the page without an image.
            PictureController.getInstance().downloadPicToBitmap(getLoginAccount(), mUri.toString(), new Listener<Bitmap>() {
                @Override
                public void onStart(Controller controller) {
                    mProgressbar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onNext(Controller controller, Bitmap bitmap) {
                    // Kept in a field so onSafeRelease can recycle it.
                    mBitmap = bitmap;
                    mSubsamplingScaleImageView.setImageBitmap(mBitmap);
                    mAttacher.update();
                    mProgressbar.setVisibility(View.GONE);
                }

                @Override
                public void onError(Controller controller, ClientException error) {
                    mProgressbar.setVisibility(View.GONE);
                }
            });
        }

        /**
         * Releases the attacher, recycles the bitmap unless it is already recycled, then requests
         * a garbage collection.
         */
        @Override
        protected void onSafeRelease() {
            super.onSafeRelease();
            if (mAttacher != null) {
                mAttacher.cleanup();
            }
            if (mBitmap != null && !mBitmap.isRecycled()) {
                mBitmap.recycle();
            }
            System.gc();
        }
    }

    /**
     * A non-static inner class, so it reads the activity's mMediaList directly: the page count is
     * the list size, and each page is built from the entry at that index. FragmentPagerAdapter
     * asks getItem only for pages its fragment manager does not already hold.
     */
    public class ShowImagesAdapter extends FragmentPagerAdapter {

        public ShowImagesAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int pos) {
            return SubsamplingScaleImageViewFragment.newInstance(Uri.fromFile(new File(mMediaList.get(pos).path)));
        }

        @Override
        public int getCount() {
            return mMediaList.size();
        }
    }
}

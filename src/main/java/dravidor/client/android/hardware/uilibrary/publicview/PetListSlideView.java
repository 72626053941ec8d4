/*
 * Overlays a pet picker: a background covering the view and a sliding grid of PetBean items.
 * show() refreshes the grid, notifies the listener and starts a slide and a fade-in together.
 * dismiss() runs the opposite animations and notifies the listener, and a tap on the background
 * calls dismiss(). The background becomes visible when the fade-in starts and gone when the
 * fade-out ends, and isShowing() reports that visibility. Selection marks and item taps are handed
 * to the OnPetSlideListener.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.drawee.generic.RoundingParams;

import callara.client.android.uilibrary.adapter.CommonRcvAdapter;
import callara.client.android.uilibrary.adapter.item.AdapterItem;
import callara.client.android.uilibrary.widget.FrescoImageView;
import callara.client.android.utils.Helper;
import callara.client.android.utils.ScreenUtils;

import java.util.List;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.PetBean;

public class PetListSlideView extends RelativeLayout implements Animator.AnimatorListener {
    private RecyclerView mPetListView;
    private ObjectAnimator mSlideOutAnim;
    private ObjectAnimator mSlideInAnim;
    private int mBackgroundColor;
    private int mListBackgroundColor;
    private View mBackgroundView;
    private ObjectAnimator mAlphaOutAnim;
    private ObjectAnimator mAlphaInAnim;
    private PetRecyclerAdapter mAdapter;
    private OnPetSlideListener mListener;

    public PetListSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttr(context, attrs);
        initView();
    }

    /**
     * Both colors come from the PetChoicePop style, with the transparent and cf0ffffff color
     * resources as fallbacks; the TypedArray is recycled once read.
     */
    private void initAttr(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PetChoicePop, 0, 0);
        mBackgroundColor = typedArray.getColor(0, getResources().getColor(R.color.transparent));
        mListBackgroundColor = typedArray.getColor(0, getResources().getColor(R.color.cf0ffffff));
        typedArray.recycle();
    }

    private void initView() {
        inflate(getContext(), R.layout.pet_choice_pop, this);
        mBackgroundView = findViewById(R.id.background);
        mBackgroundView.setBackgroundColor(mBackgroundColor);
        mBackgroundView.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        mBackgroundView.setOnClickListener(new callara.client.android.uilibrary.utils.OnClickListener() {
            @Override
            public void onSafeClick(View v) {
                dismiss();
            }
        });
        View listBackgroundView = findViewById(R.id.pet_list_background);
        listBackgroundView.setBackgroundColor(mListBackgroundColor);
        mPetListView = (RecyclerView) findViewById(R.id.pet_list);
        // Starts at four columns with no data; setPetList narrows the column count and the list
        // width to fit the pets.
        mPetListView.setLayoutManager(new GridLayoutManager(getContext(), 4));
        mAdapter = new PetRecyclerAdapter(null);
        mPetListView.setAdapter(mAdapter);

        // Each slide animator has one value, so it moves translationY from wherever the list sits
        // to that target. The slide-in target is 421dp or 396dp depending on
        // Helper.isFullScreen(); the slide-out target is -421dp.
        mSlideInAnim = ObjectAnimator.ofFloat(listBackgroundView, "translationY", ScreenUtils.dp2px(getContext(), Helper.isFullScreen() ? 421 : 396));
        mSlideOutAnim = ObjectAnimator.ofFloat(listBackgroundView, "translationY", - ScreenUtils.dp2px(getContext(), 421));
        // Only the fade animators report to this view, so onAnimationStart and onAnimationEnd see
        // just these two.
        mAlphaInAnim = ObjectAnimator.ofFloat(mBackgroundView, "alpha", 0, 0.95f);
        mAlphaInAnim.addListener(this);
        mAlphaOutAnim = ObjectAnimator.ofFloat(mBackgroundView, "alpha", 0.95f, 0);
        mAlphaOutAnim.addListener(this);
    }

    public void setOnPetClickListener(OnPetSlideListener l) {
        mListener = l;
    }

    /**
     * Columns equal the pet count clamped to 1..4, and the list is 72dp per column, capped at the
     * screen width. For example, 2 pets give 2 columns and 144dp, 6 pets give 4 columns and 288dp,
     * and an empty list still gets 1 column. A null list reaches the adapter but leaves the layout
     * unchanged.
     */
    public void setPetList(List<PetBean> petList) {
        mAdapter.setData(petList);
        if (petList != null) {
            GridLayoutManager layoutManager = (GridLayoutManager) mPetListView.getLayoutManager();
            int spanCount = Math.max(1, Math.min(petList.size(), 4));
            layoutManager.setSpanCount(spanCount);
            int width = ScreenUtils.dp2px(getContext(), 72) * spanCount;
            width = Math.min(width, ScreenUtils.getScreenWidth(getContext()));
            RelativeLayout.LayoutParams params = (LayoutParams) mPetListView.getLayoutParams();
            params.width = width;
            mPetListView.setLayoutParams(params);
        }
    }

    /**
     * Rebinding every item makes each one query isPetSelect again, which refreshes the selection
     * marks.
     */
    public void refreshSelect() {
        mAdapter.notifyDataSetChanged();
    }

    /**
     * The background turns visible as the fade-in begins, so it can take the dismissing tap during
     * the fade.
     */
    @Override
    public void onAnimationStart(Animator animation) {
        if (animation.equals(mAlphaInAnim)) {
            mBackgroundView.setVisibility(VISIBLE);
        }
    }

    @Override
    public void onAnimationCancel(Animator animation) {

    }

    /**
     * The background is hidden only after the fade-out finishes, so isShowing() stays true while
     * the fade-out runs.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        if (animation.equals(mAlphaOutAnim)) {
            mBackgroundView.setVisibility(GONE);
        }
    }

    @Override
    public void onAnimationRepeat(Animator animation) {

    }

    /**
     * Without a listener, no pet is shown as selected.
     */
    public boolean isPetSelect(PetBean model) {
        return mListener != null ? mListener.isPetSelect(model) : false;
    }

    /**
     * Rebinds the items first so selection marks are current, and calls onShow before the
     * animations start.
     */
    public void show() {
        mAdapter.notifyDataSetChanged();
        if (mListener != null) {
            mListener.onShow();
        }
        mSlideInAnim.start();
        mAlphaInAnim.start();
    }

    /**
     * onDismiss is called once the animations have started, not when they finish.
     */
    public void dismiss() {
        mSlideOutAnim.start();
        mAlphaOutAnim.start();
        if (mListener != null) {
            mListener.onDismiss();
        }
    }

    public boolean isShowing() {
        return mBackgroundView.getVisibility() == VISIBLE;
    }

    /**
     * Binds one grid cell: an icon, a name and a selection mark. isSelect and the click handlers
     * are defaults that the adapter overrides.
     */
    public static class PetListItem extends AdapterItem<PetBean> {
        public FrescoImageView icon;
        public TextView name;
        public ImageView selectView;

        @Override
        public void onBindViews(View root) {
            super.onBindViews(root);
            icon = (FrescoImageView) root.findViewById(R.id.icon);
            name = (TextView) root.findViewById(R.id.name);
            selectView = (ImageView) root.findViewById(R.id.pet_select);
        }

        @Override
        public void onUpdateViews(PetBean model, int position) {
            super.onUpdateViews(model, position);

            // Pets with a positive id use the small icon URI; all others use getIcon().
            if (model.id > 0) {
                icon.setImageURI(model.getSmallIconUri());
            } else {
                icon.setImageURI(model.getIcon());
            }
            // Selected pets pass the cc507daf drawable to the icon's hierarchy and show the
            // selection view. Others pass 0 and hide it, and both keep circle rounding.
            if (isSelect(model)) {
                icon.setDraweeHierarchy(R.drawable.cc507daf, RoundingParams.asCircle());
                selectView.setVisibility(VISIBLE);
            } else {
                icon.setDraweeHierarchy(0, RoundingParams.asCircle());
                selectView.setVisibility(GONE);
            }
            name.setText(model.name);
        }

        public boolean isSelect(PetBean model) {
            return false;
        }

        @Override
        public int getLayoutResId() {
            return R.layout.activity_public_share_pet_list_item;
        }

        @Override
        public void onClickItem(PetBean model, int position) {

        }

        @Override
        public void onLongClickItem(PetBean model, int position) {

        }
    }

    /**
     * Supplies selection state and receives item taps and the show and dismiss events of the
     * picker.
     */
    public interface OnPetSlideListener {
        boolean isPetSelect(PetBean model);
        void onPetClick(PetBean model);
        void onShow();
        void onDismiss();
    }

    /**
     * Each item it creates asks the outer view for its selection state and forwards taps to the
     * listener's onPetClick.
     */
    private class PetRecyclerAdapter extends CommonRcvAdapter<PetBean> {

        protected PetRecyclerAdapter(List<PetBean> data) {
            super(data);
        }

        @Override
        public AdapterItem<PetBean> onCreateItem(int position) {
            return new PetListItem() {
                @Override
                public boolean isSelect(PetBean model) {
                    return isPetSelect(model);
                }

                @Override
                public void onClickItem(PetBean model, int position) {
                    mListener.onPetClick(model);
                }
            };
        }
    }
}

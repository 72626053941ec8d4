/*
 * Shows a row of five icons inflated from view_stars_layout; setStars lights the first s icons
 * with one drawable and grays the rest with another. The row stays hidden from construction until
 * the first setStars call makes it visible. setDrawableId only changes the pair used by later
 * setStars calls, and setMarginLeft spaces the icons.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import dravidor.client.android.hardware.R;

public class StarsView extends LinearLayout {
    private ImageView mStar1;
    private ImageView mStar2;
    private ImageView mStar3;
    private ImageView mStar4;
    private ImageView mStar5;

    /**
     * Default lit and gray backgrounds, replaceable through setDrawableId.
     */
    private int lightId = R.drawable.ic_mood_red;
    private int grayId = R.drawable.ic_mood_gray;

    private int marginLef;

    public StarsView(Context context) {
        super(context);
        initView();

    }

    public StarsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    public StarsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initView();
    }

    private void initView() {
        LayoutInflater.from(getContext()).inflate(R.layout.view_stars_layout, this);

        mStar1 = (ImageView) findViewById(R.id.star1);
        mStar2 = (ImageView) findViewById(R.id.star2);
        mStar3 = (ImageView) findViewById(R.id.star3);
        mStar4 = (ImageView) findViewById(R.id.star4);
        mStar5 = (ImageView) findViewById(R.id.star5);
        // Keeps the row hidden until setStars is called.
        setVisibility(GONE);
    }

    public void setDrawableId(int lightDrawableId, int grayDrawableId) {
        lightId = lightDrawableId;
        grayId = grayDrawableId;
    }

    /**
     * Sets the left margin of stars two to five only, so it becomes the gap between neighbouring
     * icons while the first keeps its own margin. Each cast assumes the inflated stars carry
     * MarginLayoutParams.
     */
    public void setMarginLeft(int i) {
        marginLef = i;

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mStar2.getLayoutParams();
        lp.leftMargin = marginLef;
        mStar2.setLayoutParams(lp);

        ViewGroup.MarginLayoutParams lp1 = (ViewGroup.MarginLayoutParams) mStar3.getLayoutParams();
        lp1.leftMargin = marginLef;
        mStar3.setLayoutParams(lp1);

        ViewGroup.MarginLayoutParams lp2 = (ViewGroup.MarginLayoutParams) mStar4.getLayoutParams();
        lp2.leftMargin = marginLef;
        mStar4.setLayoutParams(lp2);

        ViewGroup.MarginLayoutParams lp3 = (ViewGroup.MarginLayoutParams) mStar5.getLayoutParams();
        lp3.leftMargin = marginLef;
        mStar5.setLayoutParams(lp3);
    }

    /**
     * Star k is lit when s is greater than k-1. For s = 3, stars one to three are lit and four and
     * five are gray; any s of 0 or less lights none, and any s of 5 or more lights all.
     */
    public void setStars(int s) {

        setAllGray();
        mStar1.setBackgroundResource(s > 0 ? lightId : grayId);
        mStar2.setBackgroundResource(s > 1 ? lightId : grayId);
        mStar3.setBackgroundResource(s > 2 ? lightId : grayId);
        mStar4.setBackgroundResource(s > 3 ? lightId : grayId);
        mStar5.setBackgroundResource(s > 4 ? lightId : grayId);

        setVisibility(VISIBLE);
    }

    private void setAllGray() {

        mStar1.setBackgroundResource(grayId);
        mStar2.setBackgroundResource(grayId);
        mStar3.setBackgroundResource(grayId);
        mStar4.setBackgroundResource(grayId);
        mStar5.setBackgroundResource(grayId);
    }
}

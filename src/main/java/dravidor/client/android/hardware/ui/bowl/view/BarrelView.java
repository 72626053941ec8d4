/*
 * Shows a food barrel whose fill bar, food-type icon and a second image change through updateData.
 * init inflates the layout, caches the three image views and fixes the full fill height at 52 dp.
 * The barrel then starts empty: fill height zero, the extra image hidden and the dog icon shown.
 * Each updateData call sets the icon from the type, scales the fill bar to the given amount and
 * flips the extra image between two drawables.
 */
package dravidor.client.android.hardware.ui.bowl.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.RequiresApi;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;

public class BarrelView extends RelativeLayout {

    private ImageView mGrainAmountIv, mGrainTypeTv, mGrainNippleIv;
    private int mMaxHeight;
    /**
     * Starts as TYPE_DOG, which is why init always shows the dog icon; only updateData changes it.
     */
    private int currentType = TYPE_DOG;
    public final static int TYPE_DOG = 0x01;
    public final static int TYPE_CAT = 0x02;

    public BarrelView(Context context) {
        super(context);
        init();
    }

    public BarrelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BarrelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public BarrelView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init();
    }

    private void init() {
        LayoutInflater.from(getContext()).inflate(R.layout.layout_barrel, this, true);

        mGrainAmountIv = (ImageView) findViewById(R.id.grain_amount_iv);
        mGrainTypeTv = (ImageView) findViewById(R.id.grain_type_iv);
        mGrainNippleIv = (ImageView) findViewById(R.id.grain_nipple_iv);

        // Height in pixels of a full barrel; updateData multiplies the amount by this.
        mMaxHeight = ScreenUtils.dp2px(getContext(), 52);

        if (currentType == TYPE_DOG) {
            mGrainTypeTv.setImageResource(R.drawable.icon_dog_food);
        } else {
            mGrainTypeTv.setImageResource(R.drawable.icon_cat_food);
        }

        mGrainNippleIv.setVisibility(INVISIBLE);
        ViewGroup.LayoutParams lp = mGrainAmountIv.getLayoutParams();
        lp.height = 0;
        mGrainAmountIv.setLayoutParams(lp);
    }

    public void updateData(float amount, int type) {
        // Returns without changes if the inflated layout lacked any of the three views.
        if (mGrainAmountIv == null || mGrainTypeTv == null || mGrainNippleIv == null) return;

        // Any type other than the two constants falls back to TYPE_DOG.
        if (type == TYPE_CAT || type == TYPE_DOG) {
            currentType = type;
        } else {
            currentType = TYPE_DOG;
        }

        if (currentType == TYPE_DOG) {
            mGrainTypeTv.setImageResource(R.drawable.icon_dog_food);
        } else {
            mGrainTypeTv.setImageResource(R.drawable.icon_cat_food);
        }

        ViewGroup.LayoutParams lp = mGrainAmountIv.getLayoutParams();
        if (amount <= 0) {
            lp.height = 0;
            mGrainNippleIv.setVisibility(INVISIBLE);
        } else {
            // amount acts as a fraction of mMaxHeight: 0.5 with an mMaxHeight of 104 px gives a 52
            // px bar, and the cast truncates any fraction of a pixel.
            int height = (int) (mMaxHeight * amount);
            lp.height = height;
            mGrainNippleIv.setVisibility(VISIBLE);
        }
        mGrainAmountIv.setLayoutParams(lp);

        // Compares constant states to tell which of the two drawables is showing, so each call
        // swaps between icon_grain_nipple1 and icon_grain_nipple2 and the image alternates on
        // every update.
        Drawable currentDrawable = mGrainNippleIv.getDrawable();
        if (currentDrawable.getCurrent().getConstantState().equals(
                getResources().getDrawable(R.drawable.icon_grain_nipple1).getConstantState())) {
            mGrainNippleIv.setImageResource(R.drawable.icon_grain_nipple2);
        } else {
            mGrainNippleIv.setImageResource(R.drawable.icon_grain_nipple1);
        }
    }
}

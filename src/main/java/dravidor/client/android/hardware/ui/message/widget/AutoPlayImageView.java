/*
 * Animates a LevelListDrawable in an ImageView by stepping its level over and over. startLevelAnim
 * runs levels 0 to 3 once per second without end. stopLevelAnim discards the animator and calls
 * reset, which puts the image back at the level given to setInitValue.
 */
package dravidor.client.android.hardware.ui.message.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class AutoPlayImageView extends ImageView {
    /**
     * Level that reset restores. It stays 0 until setInitValue is called.
     */
    private int mInitValue;
    private ValueAnimator mAnimator;

    public AutoPlayImageView(Context context) {
        super(context);
    }

    public AutoPlayImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoPlayImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setInitValue(int value) {
        mInitValue = value;
    }

    /**
     * Returns early while an animation is running, so repeated calls do not restart it. It also
     * returns early when the drawable is not level-based. The animator is built once and reused by
     * later calls until stopLevelAnim sets it to null.
     */
    public void startLevelAnim() {
        if (mAnimator != null && mAnimator.isRunning()) {
            return;
        }

        Drawable drawable = getDrawable();
        if (drawable == null || !(drawable instanceof LevelListDrawable)) {
            return;
        }

        if (mAnimator == null) {
            // With a linear 1000 ms run, the value steps through 0, 1, 2 and 3. Each level shows
            // for about a quarter second before the cycle starts again.
            mAnimator = ValueAnimator.ofInt(0, 3);
            mAnimator.setDuration(1000);
            mAnimator.setInterpolator(new LinearInterpolator());
            mAnimator.setRepeatCount(ValueAnimator.INFINITE);
            mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    setImageLevel((Integer) animation.getAnimatedValue());
                }
            });
        }
        mAnimator.start();
    }

    public void stopLevelAnim() {
        if (mAnimator != null) {
            mAnimator.removeAllListeners();
            mAnimator.cancel();
            mAnimator = null;
        }

        reset();
    }

    public void reset() {
        Drawable drawable = getDrawable();
        if (drawable == null || !(drawable instanceof LevelListDrawable)) {
            return;
        }
        setImageLevel(mInitValue);
    }
}

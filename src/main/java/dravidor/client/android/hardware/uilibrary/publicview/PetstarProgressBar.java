/*
 * Spins a progress image under a fixed focus image, both centered, while the view is attached and
 * visible. init builds both images and a rotation animator. Attaching to the window or setting
 * VISIBLE starts the animator; detaching or setting any other visibility ends it.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import dravidor.client.android.hardware.R;

public class PetstarProgressBar extends RelativeLayout {
    private ObjectAnimator mObjectAnimator;

    public PetstarProgressBar(Context context) {
        super(context);
        init();
    }

    public PetstarProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        ImageView progressView = new ImageView(getContext());
        progressView.setImageResource(R.drawable.petstar_progress_bar);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // -1 is the true value RelativeLayout expects for a boolean rule. The focus image, added
        // second, draws above the spinning one.
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        addView(progressView, lp);
        ImageView focusView = new ImageView(getContext());
        focusView.setImageResource(R.drawable.petstar_progress_focus);
        lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT, -1);
        addView(focusView, lp);
        // One full turn every 1200ms at constant speed, restarting from 0 without end until it is
        // ended.
        mObjectAnimator = ObjectAnimator.ofFloat(progressView, "rotation", 0f, 360f);
        mObjectAnimator.setDuration(1200);
        mObjectAnimator.setInterpolator(new LinearInterpolator());
        mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
        mObjectAnimator.setRepeatCount(ValueAnimator.INFINITE);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mObjectAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        mObjectAnimator.end();
    }

    /**
     * Keeps the animation tied to visibility: VISIBLE starts it, and INVISIBLE or GONE ends it.
     */
    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        if (visibility == View.VISIBLE) {
            mObjectAnimator.start();
        } else {
            mObjectAnimator.end();
        }
    }
}

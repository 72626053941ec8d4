/*
 * Animates a float phase from 0 to 1 with an accelerate-decelerate curve over 600 ms and redraws
 * the view on every frame, so subclasses can draw partial progress from mPhaseX. start() plays the
 * animation, and cancel() snaps the phase back to 1 and redraws the finished state.
 */
package dravidor.client.android.hardware.uilibrary.widget;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

public class BaseAnimView extends View implements ValueAnimator.AnimatorUpdateListener {
	public static final int DEFAULT_DURATION = 600;
	
	/**
	 * Animates the "phaseX" property from 0 to 1.
	 */
	ObjectAnimator mObjectAnimator;
	/**
	 * Starts at 1 so a view that is never animated draws its complete state.
	 */
	protected float mPhaseX = 1;

	public BaseAnimView(Context context) {
		super(context);
		onInit();
	}

	public BaseAnimView(Context context, AttributeSet attrs) {
		super(context, attrs);
		onInit();
	}

	public BaseAnimView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		onInit();
	}

	@Override
	public void onAnimationUpdate(ValueAnimator animation) {
		invalidate();
    }
    
    private void onInit() {
		// The property name is resolved by reflection to setPhaseX and getPhaseX, so renaming
		// either method stops the animation.
		mObjectAnimator = ObjectAnimator.ofFloat(this, "phaseX", 0, 1);
		mObjectAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
		mObjectAnimator.setDuration(DEFAULT_DURATION);
		mObjectAnimator.addUpdateListener(this);
    }
    
	public float getPhaseX() {
		return mPhaseX;
	}

	public void setPhaseX(float phase) {
		this.mPhaseX = phase;
	}
    
    public void start() {
    	mObjectAnimator.start();
    }
    
    public void cancel() {
    	setPhaseX(1);
    	mObjectAnimator.cancel();
    	invalidate();
    }
}

/*
 * Spins the image a full turn around its center using one ObjectAnimator on the view's rotation
 * property, built lazily. Each start variant builds and configures that animator only while the
 * field is null, then starts it. stop() ends it, release() cancels it, and setVisibility starts or
 * ends it as the view is shown or hidden.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

public class RotationImageView extends ImageView {

	/**
	 * Whichever start method runs first creates this; later start calls reuse it, so the duration,
	 * direction and repeat settings from that first call stay in force.
	 */
	private ObjectAnimator mObjectAnimator;
	
	public RotationImageView(Context context) {
		super(context);
	}

	public RotationImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void start() {
		if (mObjectAnimator == null) {
			mObjectAnimator = ObjectAnimator.ofFloat(this, "rotation", 0 ,  360);
			mObjectAnimator.setDuration(1200);
			mObjectAnimator.setInterpolator(new LinearInterpolator());
			mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
			// A repeat count of -1 is ValueAnimator.INFINITE, so the spin continues until it is
			// ended or cancelled.
			mObjectAnimator.setRepeatCount(-1);
		}
		mObjectAnimator.start();
	}

	public void start(boolean isOnce) {
		if (mObjectAnimator == null) {
			mObjectAnimator = ObjectAnimator.ofFloat(this, "rotation", 0 ,  360);
			mObjectAnimator.setDuration(1200);
			mObjectAnimator.setInterpolator(new LinearInterpolator());
			// With isOnce true no repeat is set, so the animator plays a single 1200 ms turn.
			if (!isOnce) {
				mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
				mObjectAnimator.setRepeatCount(-1);
			}
		}
		mObjectAnimator.start();
	}

	public void start(int duration) {
		if (mObjectAnimator == null) {
			mObjectAnimator = ObjectAnimator.ofFloat(this, "rotation", 0 ,  360);
			mObjectAnimator.setDuration(duration);
			mObjectAnimator.setInterpolator(new LinearInterpolator());
			mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
			mObjectAnimator.setRepeatCount(-1);
		}
		mObjectAnimator.start();
	}
	
	public void startReverse(){
		if (mObjectAnimator == null) {
			mObjectAnimator = ObjectAnimator.ofFloat(this, "rotation", 360 ,  0);
			mObjectAnimator.setDuration(1200);
			mObjectAnimator.setInterpolator(new LinearInterpolator());
			mObjectAnimator.setRepeatMode(ValueAnimator.RESTART);
			mObjectAnimator.setRepeatCount(-1);
		}
		mObjectAnimator.start();
	}

	public void stop() {
		if (mObjectAnimator != null) {
			// end() jumps to the final rotation value, while release() uses cancel(), which leaves
			// the image at its current angle.
			mObjectAnimator.end();
		}
	}

	public void release() {
		if (mObjectAnimator != null) {
			mObjectAnimator.cancel();
		}
	}

	@Override
	public void setVisibility(int visibility) {
		super.setVisibility(visibility);
		// Nothing to start or end before a start method has built the animator.
		if (mObjectAnimator == null) {
			return;
		}
		if (visibility == View.VISIBLE) {
			mObjectAnimator.start();
		} else {
			mObjectAnimator.end();
		}
	}

}

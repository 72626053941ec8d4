/*
 * Draws the header of a pull-to-refresh container as one of three pictures chosen by mStatus: 0
 * shows one frame of an 11-bitmap loading sequence, 1 shows a success icon with text, and 2 shows
 * a failure icon with text. While the user drags, onUIPositionChange steps the frame index by drag
 * distance. At full pull it starts a looping Animation that advances frames on a timer. Callers
 * switch to the result pictures through setRefreshComplete or setRefreshFail. The frame bitmaps,
 * paint, text size and drawing positions are static, so every instance shares them, and
 * loadBitmaps must run before frames can appear.
 */
package dravidor.client.android.hardware.uilibrary.pulltorefresh;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.FontMetricsInt;
import android.graphics.Rect;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;

import callara.client.android.uilibrary.ptr.PtrFrameLayout;
import callara.client.android.uilibrary.ptr.PtrUIHandler;
import callara.client.android.uilibrary.ptr.indicator.PtrIndicator;
import callara.client.android.utils.ScreenUtils;
import callara.client.android.utils.StringUtils;

import dravidor.client.android.hardware.R;

public class DraviDorPullToRefreshHeader extends View implements PtrUIHandler {
	private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
	private static final int ANIMATION_DURATION = 1000;
	private Animation mAnimation;
	private boolean isAnimationRunning;
	/**
	 * The drag percent at which mLastLevel last changed; it is compared against the live percent
	 * so the frame moves only after a change of more than 0.1.
	 */
	private float mLastCurrentPercent;
	private float mLastAnimationTime;
	/**
	 * The frame index into sBitmaps, kept within 0..10 to match the 11 bitmaps loaded by
	 * loadBitmaps.
	 */
	private int mLastLevel;
	/**
	 * 0 draws a loading frame, 1 the success icon and text, and 2 the failure icon and text.
	 */
	private int mStatus;
	public static Bitmap[] sBitmaps = null;
	private Bitmap mSuccessBitmaps = null;
	private Bitmap mFailBitmaps = null;
	private static Paint sBitmapPaint;
	/**
	 * The draw positions are computed once, on the first draw whose pair is still 0, and then
	 * reused by all instances; a pair that really computes to 0 is recomputed on each draw.
	 */
	private static float sBitmapLeft;
	private static float sBitmapTop;
	private static int sTextSize;
	private TextPaint mTextPaint;
	private static float sSuccessIconLeft;
	private static float sSuccessIconTop;
	private static float sSuccessTextLeft;
	private static float sSuccessTextTop;
	private static float sFailIconLeft;
	private static float sFailIconTop;
	private static float sFailTextLeft;
	private static float sFailTextTop;

	public DraviDorPullToRefreshHeader(Context context) {
		super(context);
		initView();
	}

	public DraviDorPullToRefreshHeader(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView();
	}

	public DraviDorPullToRefreshHeader(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
		initView();
	}

	/**
	 * The frames are decoded in order, so an index in mLastLevel selects frame index+1; until this
	 * runs, sBitmaps is null and status 0 draws nothing.
	 */
	public static void loadBitmaps(Context context) {
		sBitmaps = new Bitmap[] {
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_1),
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_2),
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_3),
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_4),
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_5),
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_6),
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_7),
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_8),
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_9),
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_10),
				BitmapFactory.decodeResource(context.getResources(),
						R.drawable.pull_to_refresh_loading_11) };
	}

	/**
	 * The text size and bitmap paint are static and are created only by the first instance; the
	 * text paint belongs to each instance.
	 */
	private void initView() {
		if (sTextSize == 0) {
			sTextSize = ScreenUtils.sp2px(getContext(), 15);
		}
		if (sBitmapPaint == null) {
			sBitmapPaint = new Paint();
			sBitmapPaint.setAntiAlias(true);
		}
		if (mTextPaint == null) {
			mTextPaint = new TextPaint();
			mTextPaint.setAntiAlias(true);
			mTextPaint.setColor(Color.parseColor("#999999"));
			mTextPaint.setTextAlign(Paint.Align.CENTER);//文字居中显示
			mTextPaint.setTextSize(sTextSize);
		}
		setupAnimations();
	}

	public void setRefreshTextColor(int color) {
		if(mTextPaint != null){
			mTextPaint.setColor(color);
		}
	}
	
	public void setRefreshSuccessResource(int resId) {
		mSuccessBitmaps = BitmapFactory.decodeResource(getResources(),resId);
	}

	@Override
	public void onUIReset(PtrFrameLayout frame) {
	}

	@Override
	public void onUIRefreshPrepare(PtrFrameLayout frame) {
	}

	@Override
	public void onUIRefreshBegin(PtrFrameLayout frame) {
		// Clearing the flag lets onUIPositionChange update frames again, even if the looping
		// animation never sent an end callback.
		mAnimation.reset();
		isAnimationRunning = false;
	}

	@Override
	public void onUIRefreshComplete(PtrFrameLayout frame) {
		mAnimation.cancel();
		this.clearAnimation();
	}

	@Override
	public void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch,
			byte status, PtrIndicator ptrIndicator) {

		// While the looping animation runs, drag updates are ignored, so the timer alone advances
		// frames; status values 1 and 4 from the frame layout are also skipped.
		if (isAnimationRunning || status == 1
				|| status == 4) {
			return;
		}
		float currentPercent = ptrIndicator.getCurrentPercent();
		currentPercent = Math.min(1, currentPercent);

		// The frame moves by one step for each move of more than 0.1 in percent. For example, with
		// the last value at 0.30, a pull to 0.45 gives level+1 and stores 0.45, while 0.38 changes
		// nothing.
		if (currentPercent - mLastCurrentPercent > 0.1f) {
			mLastLevel++;
			mLastCurrentPercent = currentPercent;
		} else if (mLastCurrentPercent - currentPercent > 0.1f) {
			mLastLevel--;
			mLastCurrentPercent = currentPercent;
		}

		// The index wraps at both ends, so one step up from 10 gives 0 and one step down from 0
		// gives 10.
		if (mLastLevel > 10) {
			mLastLevel = 0;
		} else if (mLastLevel < 0) {
			mLastLevel = 10;
		}
		// A full pull starts the timed loop from its beginning; any smaller pull returns to
		// loading frames and redraws the frame chosen above.
		if (currentPercent == 1f) {
			mAnimation.reset();
			startAnimation(mAnimation);
		} else {
			mStatus = 0;
			invalidate();
		}
	}
	
	/**
	 * Once mStatus is not 0, the animation ticks stop changing frames, and onDraw shows the result
	 * picture instead.
	 */
	public void setRefreshComplete() {
		mStatus = 1;
		invalidate();
	}

	public void setRefreshFail() {
		mStatus = 2;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mStatus == 0) {
			if (null != sBitmaps) {
				if(sBitmapTop == 0 || sBitmapLeft == 0) {
					// Centers the bitmap. For example, a 120 px tall view with a 60 px bitmap
					// gives a top of (120-60)/2 = 30.
					sBitmapTop = (getMeasuredHeight() - sBitmaps[mLastLevel]
							.getHeight()) / 2;
					sBitmapLeft = (getMeasuredWidth() - sBitmaps[mLastLevel]
							.getWidth()) / 2;
				}
				canvas.drawBitmap(sBitmaps[mLastLevel], sBitmapLeft, sBitmapTop,
						sBitmapPaint);
			}
		} else if (mStatus == 1) {
			if(mSuccessBitmaps == null) {//默认状态
				mSuccessBitmaps = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_refresh_complete);
			}
			if(sSuccessIconTop == 0 || sSuccessIconLeft == 0) {
				sSuccessIconTop = (getMeasuredHeight() - mSuccessBitmaps
						.getHeight()) / 2;
				int textHeight = sTextSize;
				// The full group width is text width + icon width + 12dp gap. The icon starts
				// where that group would be centered in the view.
				float refreshTextWidth = StringUtils.getTextWidth("刷新完成", textHeight)+mSuccessBitmaps.getWidth()
						+ ScreenUtils.dp2px(getContext(), 12);
				sSuccessIconLeft = (getMeasuredWidth() - refreshTextWidth)/2;
			}
			canvas.drawBitmap(mSuccessBitmaps, sSuccessIconLeft,
					sSuccessIconTop, sBitmapPaint);
			
			
			if(sSuccessTextTop == 0 || sSuccessTextLeft == 0) {
				Rect rbounds = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
				FontMetricsInt mtrics = mTextPaint.getFontMetricsInt();
				// The text paint is centered horizontally, so this x is the text's midpoint,
				// placed 12dp right of the view center.
				sSuccessTextLeft = rbounds.centerX() + ScreenUtils.dp2px(getContext(), 12);
		        // Baseline that centers the font box vertically: top + (height - (bottom - top)) /
		        // 2 - top. For a 100 px view with top -20 and bottom 5, this is (100-25)/2 + 20 =
		        // 57.
		        sSuccessTextTop = rbounds.top + (rbounds.bottom - rbounds.top -
		                mtrics.bottom + mtrics.top)/2 - mtrics.top;
			}
			canvas.drawText("刷新完成", 0, "刷新完成".length(),sSuccessTextLeft,sSuccessTextTop,mTextPaint);
		} else if (mStatus == 2) {
			if(mFailBitmaps == null) {//默认状态
				mFailBitmaps = BitmapFactory.decodeResource(getResources(),
						R.drawable.icon_retry);
			}
			// Same layout as the success case, using the failure icon and text; these positions
			// are cached in their own static fields.
			if(sFailIconTop == 0 || sFailIconLeft == 0) {
				sFailIconTop = (getMeasuredHeight() - mFailBitmaps.getHeight()) / 2;
				int textHeight = sTextSize;
				float refreshTextWidth = StringUtils.getTextWidth("刷新失败", textHeight)+mFailBitmaps.getWidth()
						+ ScreenUtils.dp2px(getContext(), 12);
				sFailIconLeft = (getMeasuredWidth() - refreshTextWidth)/2;
			}
			canvas.drawBitmap(mFailBitmaps, sFailIconLeft, sFailIconTop,
					sBitmapPaint);
			if(sFailTextTop == 0 || sFailTextLeft == 0) {
				Rect rbounds = new Rect(0, 0, getMeasuredWidth(), getMeasuredHeight());
				FontMetricsInt mtrics = mTextPaint.getFontMetricsInt();
				sFailTextLeft = rbounds.centerX() + ScreenUtils.dp2px(getContext(), 12);
		        sFailTextTop = rbounds.top + (rbounds.bottom - rbounds.top -
		                mtrics.bottom + mtrics.top)/2 - mtrics.top;
			}
			canvas.drawText("刷新失败", 0, "刷新失败".length(),sFailTextLeft,sFailTextTop,mTextPaint);
		}
	}

	private void setupAnimations() {
		mAnimation = new Animation() {
			@Override
			public void applyTransformation(float interpolatedTime,
					Transformation t) {
				// The linear interpolator maps each 1000 ms cycle to 0..1, so this value is the
				// elapsed milliseconds in the current cycle.
				final float timePassed = interpolatedTime * ANIMATION_DURATION;
				// A frame advances once 80 ms have passed, about 12 frames per second. A negative
				// difference means a new repeat cycle began, and that also triggers an advance.
				if (timePassed - mLastAnimationTime >= 80f
						|| timePassed - mLastAnimationTime < 0) {
					if (mStatus == 0) {
						mLastAnimationTime = timePassed;
						mLastLevel++;
						if (mLastLevel > 10) {
							mLastLevel = 0;
						} else if (mLastLevel < 0) {
							mLastLevel = 10;
						}
						invalidate();
					}
				}
			}
		};
		mAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				// On each repeat and at the end, the flag is cleared, so drag updates in
				// onUIPositionChange can run between cycles.
				isAnimationRunning = false;
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				isAnimationRunning = false;
			}

			@Override
			public void onAnimationStart(Animation animation) {
				isAnimationRunning = true;
			}
		});
		// A repeat count of -1 loops without end. The loop stops when onUIRefreshComplete cancels
		// it, and stops changing frames once mStatus leaves 0.
		mAnimation.setRepeatCount(-1);
		mAnimation.setRepeatMode(Animation.RESTART);
		mAnimation.setInterpolator(LINEAR_INTERPOLATOR);
		mAnimation.setDuration(ANIMATION_DURATION);
	}
}

/*
 * Plays a welcome animation in which three heart images rise one after another while a hand image
 * cycles through three frames. start cancels any previous run, puts all four views back at zero
 * translation, launches the first heart and then a looping frame animator for the hand. The hearts
 * are chained through the shared mValueAnimator. Each heart starts a short 0-to-5 timer, and once
 * that timer's value reaches 2 its update cancels the timer and starts the next heart, so stop
 * only needs the latest timer to break the chain. release drops every reference.
 */
package dravidor.client.android.hardware.ui.anim;

import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;

import callara.client.android.utils.LogUtils;
import callara.client.android.utils.ScreenUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;

/**
 * Description:动画
 */
public class WelcomeAnim implements IAnim {
    private ImageView mHeartLogo1;
    private ImageView mHeartLogo2;
    private ImageView mHeartLogo3;
    private ImageView mHandLogo;
    private ObjectAnimator mHeartLogoAnimator1;
    private ObjectAnimator mHeartLogoAnimator2;
    private ObjectAnimator mHeartLogoAnimator3;
    private ValueAnimator mHandLogoAnimator;
    private ValueAnimator mValueAnimator;

    public WelcomeAnim(ImageView heartlogo1, ImageView heartlogo2, ImageView heartlogo3, ImageView handLogo) {
        this.mHandLogo = handLogo;
        this.mHeartLogo1 = heartlogo1;
        this.mHeartLogo2 = heartlogo2;
        this.mHeartLogo3 = heartlogo3;
    }

    /**
     * Cancelled object animators leave views where they stopped, so translations are reset here
     * before a restart.
     */
    private void init() {
        mHandLogo.setTranslationX(0);
        mHandLogo.setTranslationY(0);
        mHeartLogo1.setTranslationX(0);
        mHeartLogo1.setTranslationY(0);
        mHeartLogo2.setTranslationX(0);
        mHeartLogo2.setTranslationY(0);
        mHeartLogo3.setTranslationX(0);
        mHeartLogo3.setTranslationY(0);
    }

    @Override
    public void start() {
        // Stopping first keeps a second start from running two sets of animators on the same
        // views.
        stop();
        init();
        startHeartAnimator();
        mHandLogoAnimator = ValueAnimator.ofInt(0, 11);
        mHandLogoAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int current = (Integer) animation.getAnimatedValue();
                // Values 0 to 11 map to frames 1,2,3,2,1,2,3,2,1,1,1,1, so the hand image cycles
                // twice and then holds frame 1. With 2200 ms linear, each value lasts about 200
                // ms, and REVERSE replays the sequence backwards.
                if (current == 0 || current == 4 || current == 8 || current == 9 || current == 10 || current == 11) {
                    mHandLogo.setImageResource(R.drawable.hand_logo_1);
                } else if (current == 1 || current == 3 || current == 5 || current == 7) {
                    mHandLogo.setImageResource(R.drawable.hand_logo_2);
                } else {
                    mHandLogo.setImageResource(R.drawable.hand_logo_3);
                }
            }
        });
        mHandLogoAnimator.setInterpolator(new LinearInterpolator());
        mHandLogoAnimator.setRepeatMode(ValueAnimator.REVERSE);
        mHandLogoAnimator.setRepeatCount(ValueAnimator.INFINITE);
        mHandLogoAnimator.setDuration(2200);
        mHandLogoAnimator.start();
    }

    private void startHeartAnimator() {
        // The first heart moves straight up by 50 dp over 500 ms, and its X stays at 0.
        PropertyValuesHolder animationX1 = PropertyValuesHolder.ofFloat("translationX",
                0, 0);
        PropertyValuesHolder animationY1 = PropertyValuesHolder.ofFloat("translationY",
                0, -ScreenUtils.dp2px(BaseApplication.app, 50));
        mHeartLogoAnimator1 = ObjectAnimator.ofPropertyValuesHolder(mHeartLogo1, animationX1, animationY1);
        mHeartLogoAnimator1.setInterpolator(new LinearInterpolator());
        mHeartLogoAnimator1.setDuration(500);
        mHeartLogoAnimator1.start();
        // This timer hands off to the second heart: running 0 to 5 over 500 ms linear, its value
        // reaches 2 at about 200 ms.
        mValueAnimator = ValueAnimator.ofInt(0, 5);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int current = (Integer) animation.getAnimatedValue();
                LogUtils.e("jdoe", "HeartAnimator1----> " + current);
                if (current >= 2) {
                    startHeartAnimator2();
                }
            }
        });
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.setDuration(500);
        mValueAnimator.start();
    }

    private void startHeartAnimator2() {
        // Cancelling the hand-off timer before replacing it stops its later updates, at values 3
        // to 5, from starting this heart again.
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        // The second heart moves 33 dp right and 55 dp up.
        PropertyValuesHolder animationX2 = PropertyValuesHolder.ofFloat("translationX",
                0, ScreenUtils.dp2px(BaseApplication.app, 33));
        PropertyValuesHolder animationY2 = PropertyValuesHolder.ofFloat("translationY",
                0, -ScreenUtils.dp2px(BaseApplication.app, 55));
        mHeartLogoAnimator2 = ObjectAnimator.ofPropertyValuesHolder(mHeartLogo2, animationX2, animationY2);
        mHeartLogoAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {

            }
        });
        mHeartLogoAnimator2.setInterpolator(new LinearInterpolator());
        mHeartLogoAnimator2.setDuration(500);
        mHeartLogoAnimator2.start();
        // This is the same 200 ms hand-off, now leading to the third heart; the field is reused so
        // stop cancels whichever timer is current.
        mValueAnimator = ValueAnimator.ofInt(0, 5);
        mValueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int current = (Integer) animation.getAnimatedValue();
                LogUtils.e("jdoe", "HeartAnimator2----> " + current);
                if (current >= 2) {
                    startHeartAnimator3();
                }
            }
        });
        mValueAnimator.setInterpolator(new LinearInterpolator());
        mValueAnimator.setDuration(500);
        mValueAnimator.start();
    }

    private void startHeartAnimator3() {
        // Cancelling here ends the chain, because the third heart starts no further timer.
        if (mValueAnimator != null && mValueAnimator.isRunning()) {
            mValueAnimator.cancel();
        }
        // The third heart moves 29 dp left and 40 dp up.
        PropertyValuesHolder animationX3 = PropertyValuesHolder.ofFloat("translationX",
                0, -ScreenUtils.dp2px(BaseApplication.app, 29));
        PropertyValuesHolder animationY3 = PropertyValuesHolder.ofFloat("translationY",
                0, -ScreenUtils.dp2px(BaseApplication.app, 40));
        mHeartLogoAnimator3 = ObjectAnimator.ofPropertyValuesHolder(mHeartLogo3, animationX3, animationY3);
        mHeartLogoAnimator3.setInterpolator(new LinearInterpolator());
        mHeartLogoAnimator3.setDuration(500);
        mHeartLogoAnimator3.start();
    }

    /**
     * Cancels every animator created so far; the null checks cover a stop before the first start,
     * which start itself performs.
     */
    @Override
    public void stop() {
        if (mHeartLogoAnimator1 != null) {
            mHeartLogoAnimator1.cancel();
        }
        if (mHeartLogoAnimator2 != null) {
            mHeartLogoAnimator2.cancel();
        }
        if (mHeartLogoAnimator3 != null) {
            mHeartLogoAnimator3.cancel();
        }
        if (mHandLogoAnimator != null) {
            mHandLogoAnimator.cancel();
        }
        if (mValueAnimator != null) {
            mValueAnimator.cancel();
        }
    }

    /**
     * Drops the views and animators; init dereferences the views, so start must not be called
     * after this.
     */
    public void release() {
        mHeartLogo1 = null;
        mHeartLogo2 = null;
        mHeartLogo3 = null;
        mHandLogo = null;
        mHeartLogoAnimator1 = null;
        mHeartLogoAnimator2 = null;
        mHeartLogoAnimator3 = null;
        mHandLogoAnimator = null;
        mValueAnimator = null;
    }
}

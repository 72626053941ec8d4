/*
 * Starts entrance animations for guide tip views and returns the running AnimatorSet so the caller
 * can cancel it or listen to it. Both methods return null and animate nothing when the view is
 * null.
 */
package dravidor.client.android.hardware.ui.guide;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;

public class GuideTipUtil {
    private GuideTipUtil() {
    }

    /**
     * 显示动画
     */
    public static AnimatorSet showAnimator(View view) {
        // Timeline: from 0 to 800ms the view fades from 0 to 1 and slides from -25 to 0. It then
        // bounces up 15 and back twice, in 300ms legs starting at 800, 1100, 1400 and 1700ms, and
        // ends at 2000ms.
        AnimatorSet mShowAnimatorSet;
        if (view == null) return null;
        ObjectAnimator baseAlpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1f);
        baseAlpha.setDuration(800);

        ObjectAnimator up = ObjectAnimator.ofFloat(view, "translationY", -25, 0);
        up.setDuration(800);

        ObjectAnimator center = ObjectAnimator.ofFloat(view, "translationY", 0, -15);
        center.setStartDelay(800);
        center.setDuration(300);
        ObjectAnimator center1 = ObjectAnimator.ofFloat(view, "translationY", -15, 0);
        center1.setStartDelay(1100);
        center1.setDuration(300);

        ObjectAnimator center2 = ObjectAnimator.ofFloat(view, "translationY", 0, -15);
        center2.setStartDelay(1400);
        center2.setDuration(300);
        ObjectAnimator center3 = ObjectAnimator.ofFloat(view, "translationY", -15, 0);
        center3.setStartDelay(1700);
        center3.setDuration(300);

        mShowAnimatorSet = new AnimatorSet();
        // All translationY animators run under playTogether. Their start delays keep them from
        // overlapping, so they play in sequence.
        mShowAnimatorSet.playTogether(baseAlpha, up, center, center1, center2, center3);
        mShowAnimatorSet.start();
        return mShowAnimatorSet;
    }

    public static AnimatorSet showAnimFadeIn(View view) {
        AnimatorSet mShowAnimatorSet;
        if (view == null) return null;
        ObjectAnimator baseAlpha = ObjectAnimator.ofFloat(view, "alpha", 0, 1f);
        baseAlpha.setDuration(800);

        // Starts 25 below the resting place and rises into position while fading in over 800ms.
        ObjectAnimator up = ObjectAnimator.ofFloat(view, "translationY", 25, 0);
        up.setDuration(800);

        mShowAnimatorSet = new AnimatorSet();
        mShowAnimatorSet.playTogether(baseAlpha, up);
        mShowAnimatorSet.start();
        return mShowAnimatorSet;
    }
}

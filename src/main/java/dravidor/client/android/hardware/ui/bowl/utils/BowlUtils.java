/*
 * Static helpers for the bowl screens: a repeating blink animation, gram and pound conversion at
 * 453.59 g per pound, and two integer request and result codes.
 */
package dravidor.client.android.hardware.ui.bowl.utils;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;

public class BowlUtils {

    public final static int REQUEST_CODE_BIND = 0x08;
    public final static int RESULT_CODE_BIND_SUCCESS = 0x0a;

    private BowlUtils() {
    }

    public static ObjectAnimator getAlphaAnimLight(View view) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(view, "alpha", new float[]{1, 0, 1});
        objectAnimator.setDuration(900);
        objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
        return objectAnimator;
    }

    /**
     * Divides by 453.59 and formats with two decimals in the default locale, so 1000 g gives 2.20;
     * lb2g multiplies and rounds back, so 2.2 lb gives 998.
     */
    public static String g2lb(int grams) {
        return String.format("%.2f", ((float) grams) / 453.59f);
    }

    public static int lb2g(float pounds) {
        return Math.round(453.59f * pounds);
    }
}

/*
 * Static helpers over TextView compound drawables, taking either Drawable objects or resource ids.
 */
package callara.client.android.uilibrary.utils;

import android.graphics.drawable.Drawable;
import android.support.annotation.DrawableRes;
import android.widget.TextView;

/**
 * Sets one compound drawable of a TextView at its intrinsic size, clearing the other three.
 */
public class ViewUtils {

    /**
     * Uses setCompoundDrawables rather than the intrinsic-bounds variant; with all four null the
     * bounds do not matter.
     */
    public static void clearCompoundDrawable(TextView view) {
        view.setCompoundDrawables(null, null, null, null);
    }

    public static void setLeftDrawable(TextView view, Drawable drawable) {
        view.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public static void setRightDrawable(TextView view, Drawable drawable) {
        view.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /**
     * A resource id of 0 means no drawable for that side.
     */
    public static void setRightDrawable(TextView view, @DrawableRes int resId) {
        view.setCompoundDrawablesWithIntrinsicBounds(0, 0, resId, 0);
    }

    public static void setTopDrawable(TextView view, @DrawableRes int resId) {
        view.setCompoundDrawablesWithIntrinsicBounds(0, resId, 0, 0);
    }
}

package dravidor.client.android.hardware.ui;

import com.facebook.drawee.drawable.ProgressBarDrawable;

/**
 * Fresco progress bar for images that are still loading; the colour is set by the caller.
 */
public class LoadProgressBarDrawable extends ProgressBarDrawable {
}

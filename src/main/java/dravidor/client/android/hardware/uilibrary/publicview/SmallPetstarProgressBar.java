/*
 * Adds a centred white 10 sp text label on top of PetstarProgressBar, and setProgress writes the
 * value into that label as a percentage.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * The spinning PetstarProgressBar with the percentage written in its centre.
 */
public class SmallPetstarProgressBar extends PetstarProgressBar {
    private final TextView mProgressText;

    public SmallPetstarProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        mProgressText = new TextView(context);
        mProgressText.setTextColor(0xffffffff);
        mProgressText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(mProgressText, lp);
    }

    /**
     * The value is shown as written, with no clamping: 42 shows 42%, and 120 would show 120%.
     */
    public void setProgress(int progress) {
        mProgressText.setText(progress + "%");
    }
}

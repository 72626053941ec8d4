/*
 * An edit text for messages that may contain faces; it adds no behaviour of its own beyond the
 * platform EditText.
 */
package dravidor.client.android.hardware.ui.face.pet;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * Edit box for text that may hold faces.
 */
public class IconFaceEditText extends EditText {
    public IconFaceEditText(Context context) {
        super(context);
    }

    public IconFaceEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconFaceEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

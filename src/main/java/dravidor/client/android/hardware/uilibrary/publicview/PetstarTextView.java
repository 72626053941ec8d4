/*
 * Adds no behavior to IconFaceTextView: its three constructors pass their arguments straight to
 * the matching superclass constructors, so it works from code or XML.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.content.Context;
import android.util.AttributeSet;

import dravidor.client.android.hardware.ui.face.pet.IconFaceTextView;

public class PetstarTextView extends IconFaceTextView {
    public PetstarTextView(Context context) {
        super(context);
    }

    public PetstarTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PetstarTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}

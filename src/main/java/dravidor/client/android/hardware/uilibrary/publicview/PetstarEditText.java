/*
 * Adds no behavior to IconFaceEditText: its three constructors pass their arguments straight to
 * the matching superclass constructors, so it works from code or XML.
 */
package dravidor.client.android.hardware.uilibrary.publicview;

import android.content.Context;
import android.util.AttributeSet;

import dravidor.client.android.hardware.ui.face.pet.IconFaceEditText;

public class PetstarEditText extends IconFaceEditText {
    public PetstarEditText(Context context) {
        super(context);
    }

    public PetstarEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PetstarEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

}

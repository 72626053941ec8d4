/*
 * Message text view that shares the emoji sizing of EmojiconTextView; it adds no logic of its own,
 * only the three standard view constructors.
 */
package dravidor.client.android.hardware.ui.face.pet;

import android.content.Context;
import android.util.AttributeSet;

import dravidor.client.android.hardware.ui.face.emoji.EmojiconTextView;

/**
 * Text view for messages that may hold faces, drawn at the icon size.
 */
public class IconFaceTextView extends EmojiconTextView {
    public IconFaceTextView(Context context) {
        super(context);
    }

    public IconFaceTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public IconFaceTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}

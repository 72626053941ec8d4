/*
 * Text view that, once an icon size is set, wraps each emoji-like code point of any text it is
 * given in an absolute size span so emoji draw at that size.
 */
package dravidor.client.android.hardware.ui.face.emoji;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that draws the emoji in its text at the icon size, whatever the text size.
 */
public class EmojiconTextView extends TextView {
    /**
     * Size in pixels; 0 or less means text is set with no spans.
     */
    private int mIconSize;

    public EmojiconTextView(Context context) {
        super(context);
    }

    public EmojiconTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EmojiconTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setIconSize(int pixels) {
        mIconSize = pixels;
        // Re-sets the current text so spans are rebuilt at the new size.
        setText(getText());
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        // Also called by the TextView constructor, before any icon size is set.
        if (mIconSize <= 0 || text == null) {
            super.setText(text, type);
            return;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Steps by code point, so a surrogate pair is handled as one unit.
        for (int i = 0; i < text.length(); ) {
            int codePoint = Character.codePointAt(text, i);
            int count = Character.charCount(codePoint);
            // Spans any code point that needs two chars, or any single char of type OTHER_SYMBOL.
            // Example: "ab" followed by a surrogate pair spans indices 2 to 4.
            if (count > 1 || Character.getType(codePoint) == Character.OTHER_SYMBOL) {
                builder.setSpan(new AbsoluteSizeSpan(mIconSize), i, i + count, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            i += count;
        }
        super.setText(builder, type);
    }
}

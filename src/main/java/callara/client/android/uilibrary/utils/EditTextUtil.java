/*
 * Counts text length in units and attaches a TextWatcher that trims an EditText back to a unit
 * limit. calculateLength does the counting. The watcher recounts after every edit, cuts characters
 * from the end until the count fits, and reports the units left through OnLimitLengthListener. It
 * also reports once when it is attached.
 */
package callara.client.android.uilibrary.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

/**
 * Length limits measured in units: with {@code wideAsTwo} every non-ASCII character (for example
 * a Chinese one) counts 2 units and an ASCII one 1.
 */
public class EditTextUtil {

    public interface OnLimitLengthListener {
        /**
         * @param limitCount the limit in units
         * @param overCount  the units still free, limitCount minus the units used
         */
        void limit(long limitCount, long overCount);
    }

    /**
     * Counts UTF-16 chars, not code points, so with wideAsTwo a surrogate pair counts 4 units;
     * null counts 0.
     */
    public static int calculateLength(String text, boolean wideAsTwo) {
        if (text == null) {
            return 0;
        }
        int length = 0;
        for (int i = 0; i < text.length(); i++) {
            length += wideAsTwo && text.charAt(i) > 0x7f ? 2 : 1;
        }
        return length;
    }

    public static void autoLimitLength(EditText editText, int limit) {
        autoLimitLength(editText, limit, null);
    }

    /**
     * Cuts any input past {@code limit} units (wide characters counting 2) and reports the units
     * left to the listener, once now and after every change.
     */
    public static void autoLimitLength(final EditText editText, final int limit, final OnLimitLengthListener listener) {
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString();
                int length = calculateLength(text, true);
                // Example: with limit 5, "ab中文" counts 6; the loop drops '文' (end 3, count 4), the
                // text becomes "ab中" and the listener then sees 1 unit free.
                if (length > limit) {
                    int end = text.length();
                    while (end > 0 && length > limit) {
                        end--;
                        length -= text.charAt(end) > 0x7f ? 2 : 1;
                    }
                    // If the cut fell between a surrogate pair, the lone high half is dropped too,
                    // so no half character is left at the end.
                    if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) {
                        end--;
                    }
                    // Re-enters this watcher once with the cut text, which reports the count.
                    s.delete(end, s.length());
                    // Returning here keeps the over-limit count from being reported; the
                    // re-entered call reports the trimmed one instead.
                    return;
                }
                if (listener != null) {
                    listener.limit(limit, limit - length);
                }
            }
        });
        if (listener != null) {
            listener.limit(limit, limit - calculateLength(editText.getText().toString(), true));
        }
    }
}

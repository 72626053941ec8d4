/*
 * Null-tolerant string checks and text cleanup, plus a text width measure that uses a fresh Paint.
 */
package callara.client.android.utils;

import android.graphics.Paint;

public class StringUtils {

    private StringUtils() {
    }

    /**
     * Null-safe: false when either argument is null.
     */
    public static boolean contains(String text, String part) {
        return text != null && part != null && text.contains(part);
    }

    /**
     * Null-safe; two nulls are equal.
     */
    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    /**
     * Removes line breaks (\r and \n).
     */
    public static String filterNewline(String text) {
        // The character class removes every \r and \n without inserting spaces, so "a\r\nb"
        // becomes "ab".
        return text == null ? null : text.replaceAll("[\\r\\n]", "");
    }

    /**
     * Width in pixels of the text drawn at the given text size in pixels.
     */
    public static float getTextWidth(String text, int textSize) {
        // A new Paint uses the default typeface, so the width can differ from that of a view
        // drawing the text in another font.
        Paint paint = new Paint();
        paint.setTextSize(textSize);
        return paint.measureText(text == null ? "" : text);
    }
}

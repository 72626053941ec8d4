/*
 * Formats a byte count in steps of 1024.
 */
package callara.client.android.utils;

import java.text.DecimalFormat;

public class SizeUtils {

    private SizeUtils() {
    }

    /**
     * Byte count as text with one unit: "512B", "1.50KB", "20.00MB", "1.20GB".
     */
    public static String formetFileSize(long size) {
        DecimalFormat df = new DecimalFormat("0.00");
        if (size < 1024) {
            // Below 1024 there are no decimals: 1023 gives "1023B", and negative counts land here
            // too; 1536 gives "1.50KB".
            return size + "B";
        } else if (size < 1024 * 1024) {
            return df.format(size / 1024d) + "KB";
        } else if (size < 1024 * 1024 * 1024) {
            return df.format(size / (1024d * 1024)) + "MB";
        }
        // GB is the largest unit, so 2048 GB of bytes gives "2048.00GB".
        return df.format(size / (1024d * 1024 * 1024)) + "GB";
    }
}

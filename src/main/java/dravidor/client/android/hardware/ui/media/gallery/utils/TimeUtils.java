/*
 * Builds a day label for a media item from its own time, falling back to its file's time.
 */
package dravidor.client.android.hardware.ui.media.gallery.utils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Date label of the picker's time line.
 */
public class TimeUtils {

    /**
     * Formats the media time as yyyy-MM-dd; with no time (0) the file's last-modified time is
     * used, and with neither the label is empty.
     */
    public static String formatPhotoDate(String path, long timeMs) {
        long time = timeMs;
        // Negative times also count as missing. lastModified gives 0 for a missing file, and that
        // ends in an empty label.
        if (time <= 0 && path != null) {
            time = new File(path).lastModified();
        }
        return time <= 0 ? "" : new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(new Date(time));
    }
}

/*
 * Static bitmap helpers that read image bounds, decode with downsampling, stack two bitmaps and
 * write one to a file. decodeSampledBitmapFromFile relies on getBitmapSize to choose its sample
 * size; the others stand alone. Decoding and drawing failures come back as null and write failures
 * as false, not as thrown errors.
 */
package callara.client.android.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BitmapUtils {

    private BitmapUtils() {
    }

    /**
     * Width and height of the image in the file, without decoding it; {0, 0} if unreadable.
     */
    public static int[] getBitmapSize(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds no pixels are decoded; only outWidth and outHeight are filled,
        // and they are set to -1 on failure, hence the clamp to 0.
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return new int[]{Math.max(0, options.outWidth), Math.max(0, options.outHeight)};
    }

    /**
     * Decodes the file downsampled by a power of two so that the result is no smaller than
     * reqWidth x reqHeight where the image allows; null if it cannot be decoded.
     */
    public static Bitmap decodeSampledBitmapFromFile(File file, int reqWidth, int reqHeight) {
        int[] size = getBitmapSize(file);
        int inSampleSize = 1;
        // Doubles while halving once more still meets both sizes; 4000x3000 for 1000x1000 stops at
        // 2 (2000x1500), since 4 would give a height of 750.
        while (size[0] / (inSampleSize * 2) >= reqWidth && size[1] / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = inSampleSize;
        try {
            return BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Draws bottom centred horizontally under top, overlapping its lower edge by overlap pixels;
     * null when a bitmap is missing or the result cannot be made.
     */
    public static Bitmap montageBitmapWithBottomHorizontalCenter(Bitmap top, Bitmap bottom, int overlap) {
        if (top == null || bottom == null || top.isRecycled() || bottom.isRecycled()) {
            return null;
        }
        int width = Math.max(top.getWidth(), bottom.getWidth());
        // y of the bottom bitmap; e.g. top 100x100, bottom 60x40 and overlap 10 give 90, a 100x130
        // canvas and the bottom drawn at x 20.
        int bottomTop = top.getHeight() - overlap;
        int height = Math.max(top.getHeight(), bottomTop + bottom.getHeight());
        try {
            Bitmap result = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            // Bottom is drawn first so top covers the overlapping strip.
            canvas.drawBitmap(bottom, (width - bottom.getWidth()) / 2f, bottomTop, null);
            canvas.drawBitmap(top, (width - top.getWidth()) / 2f, 0, null);
            return result;
        } catch (RuntimeException | OutOfMemoryError e) {
            return null;
        }
    }

    /**
     * Writes the bitmap as JPEG (quality 100); PNG when the file name ends with ".png".
     */
    public static boolean saveBitmap(File file, Bitmap bitmap) {
        // The check is case-insensitive, so ".PNG" also selects PNG.
        Bitmap.CompressFormat format = file.getName().toLowerCase().endsWith(".png")
                ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            return bitmap.compress(format, 100, out);
        } catch (IOException e) {
            return false;
        } finally {
            // Closing in finally runs whether compress succeeded, returned false or the stream
            // could not be opened.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }
}

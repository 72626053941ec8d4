/*
 * Fit-center math for a photo inside a frame, with both sizes given as {width, height}. The
 * helpers return the scaled size or the scale factor, report whether the photo must be enlarged,
 * and cut a centered region out of a bitmap.
 */
package callara.client.android.utils;

import android.graphics.Bitmap;

public class ScaleUtils {

    private ScaleUtils() {
    }

    public static int[] fitCenter(int[] photo, int[] frame) {
        if (photo != null && photo.length == 2 && frame != null && frame.length == 2) {
            float slopPhoto = photo[1] * 1.0F / photo[0];
            float slopFrame = frame[1] * 1.0F / frame[0];
            float scale;
            // A photo of 100x200 (slope 2) in a 300x300 frame (slope 1) is the relatively taller
            // one. It scales by height, 300/200 = 1.5, giving 150x300.
            if (slopPhoto > slopFrame) {
                scale = frame[1] * 1.0F / photo[1];
            } else {
                scale = frame[0] * 1.0F / photo[0];
            }
            // Scaled sizes are truncated toward zero by the int cast.
            photo = new int[] { (int) (photo[0] * scale), (int) (photo[1] * scale) };
        }
        return photo;
    }
    
    public static float fitCenterScale(int[] photo, int[] frame) {
        if (photo != null && photo.length == 2 && frame != null && frame.length == 2) {
            float slopPhoto = photo[1] * 1.0F / photo[0];
            float slopFrame = frame[1] * 1.0F / frame[0];
            float scale;
            if (slopPhoto > slopFrame) {
                scale = frame[1] * 1.0F / photo[1];
            } else {
                scale = frame[0] * 1.0F / photo[0];
            }
            return scale;
            
        }
        // Malformed input yields 1.0, so isNeedCrop returns false for it.
        return 1.0f;
    }
    
    public static boolean isNeedCrop(int[] photo, int[] frame) {
        float fitCenterScale = fitCenterScale(photo, frame);
        return fitCenterScale > 1.0f;
    }
    
    public static Bitmap cropPictureWithFrame(Bitmap bitmap, int[] imageSize, int[] frameSize) {
        if (bitmap != null && imageSize != null && imageSize.length == 2 &&
                frameSize != null && frameSize.length == 2) {
            if (imageSize[0] != frameSize[0] || imageSize[1] != frameSize[1]) {
                // Centers an imageSize window in a frameSize area. For a 300x300 frame and a
                // 150x300 image, x = 75 and y = 0. Bitmap.createBitmap throws
                // IllegalArgumentException if the window does not fit inside the bitmap.
                int x = (frameSize[0] - imageSize[0]) / 2;
                int y = (frameSize[1] - imageSize[1]) / 2;
                bitmap = Bitmap.createBitmap(bitmap, x, y, imageSize[0], imageSize[1], null, false);
            }
        }
        return bitmap;
    }

}

/*
 * Picture helpers built on BaseControllers. Loads from a URI go through runCommandController and
 * end in onNext with a Bitmap. File writes go through runIOController and end with a File in the
 * account's image process cache dir. Every failure is thrown as a ClientException without detail,
 * so BaseControllers turns it into onError with its default load-failure text. Bitmaps made along
 * the way are recycled before the work returns, except the one handed to the listener.
 */
package dravidor.client.android.hardware.library.controller;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.ExifInterface;

import com.nostra13.universalimageloader.core.ImageLoader;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.BitmapUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicLong;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.ControllerRunnable;
import dravidor.client.android.hardware.library.controller.core.Listener;

/**
 * Loads pictures into bitmaps and writes processed pictures into the account's image cache dir.
 */
public class PictureController extends BaseControllers {

    /**
     * Passed as both the requested width and height when decoding a photo to rotate, which bounds
     * the decoded size before the turned copy is made.
     */
    private static final int MAX_DECODE_SIZE = 2048;

    /**
     * Counter added to temporary file names, so two files saved in the same millisecond still get
     * distinct names.
     */
    private final AtomicLong mFileCount = new AtomicLong();

    private PictureController() {
    }

    private static class SingletonHolder {
        public static final PictureController INSTANCE = new PictureController();
    }

    public static PictureController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Loads http, file, content, assets or drawable URIs, scaled down to about the screen size.
     */
    public Controller downloadPicToBitmap(Account account, final String url, Listener<Bitmap> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Bitmap>() {
            @Override
            public Bitmap run(Controller controller) {
                // loadBitmap throws when the image loader returns null, so onNext never receives a
                // null bitmap.
                return loadBitmap(url);
            }
        });
    }

    /**
     * Like downloadPicToBitmap, cut to a circle of the picture's shorter side.
     */
    public Controller downloadPicToCircularBitmap(Account account, final String url, Listener<Bitmap> listener) {
        return runCommandController(account, listener, new ControllerRunnable<Bitmap>() {
            @Override
            public Bitmap run(Controller controller) {
                Bitmap source = loadBitmap(url);
                // The crop is the centred square of the shorter side. For a 400 by 300 source,
                // size is 300 and the shader is shifted by -50 and 0. The circle of radius 150 at
                // (150, 150) then shows the middle 300 by 300 region.
                int size = Math.min(source.getWidth(), source.getHeight());
                Bitmap result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                // The CLAMP edges never show, since the square lies fully inside the source.
                BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                Matrix matrix = new Matrix();
                matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                new Canvas(result).drawCircle(size / 2f, size / 2f, size / 2f, paint);
                // The source is no longer needed once drawn, as the result holds its own pixels.
                source.recycle();
                return result;
            }
        });
    }

    /**
     * Applies the EXIF orientation of a photo. A photo that needs no turn is returned as it is;
     * otherwise the turned copy is a new file in the image cache dir.
     */
    public Controller rotationPicReturnFile(final Account account, final File file, Listener<File> listener) {
        return runIOController(account, listener, new ControllerRunnable<File>() {
            @Override
            public File run(Controller controller) throws Exception {
                // A photo without an orientation tag reads as ORIENTATION_NORMAL and so falls to 0
                // degrees.
                int orientation = new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations map to an angle. Every other value, flipped ones
                // included, gives 0, and the original file is returned untouched.
                int degrees = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                if (degrees == 0) {
                    return file;
                }
                Bitmap source = BitmapUtils.decodeSampledBitmapFromFile(file, MAX_DECODE_SIZE, MAX_DECODE_SIZE);
                if (source == null) {
                    throw new ClientException();
                }
                Matrix matrix = new Matrix();
                matrix.postRotate(degrees);
                // Filtering is on, so the rotated pixels are smoothed. For 90 and 270 degrees the
                // new bitmap has width and height swapped.
                Bitmap rotated = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
                // The finally recycles both bitmaps whether saving works or not; the caller only
                // gets the file.
                try {
                    File result = savePicToTmpDirSync(account, rotated, 100);
                    if (result == null) {
                        throw new ClientException();
                    }
                    return result;
                } finally {
                    source.recycle();
                    rotated.recycle();
                }
            }
        });
    }

    /**
     * Writes a drawable resource as JPEG under fileName in the image cache dir, once; later calls
     * return the existing file.
     */
    public Controller savePicToFile(final Account account, final String fileName, final int drawableRes, Listener<File> listener) {
        return runIOController(account, listener, new ControllerRunnable<File>() {
            @Override
            public File run(Controller controller) throws Exception {
                // File.length() is 0 for a missing file, so a missing or empty file is written
                // again. A non-empty one is reused as it is, whatever drawableRes this call
                // passes.
                File file = new File(account.getFileStoreManager().getImageProcessCacheDir(), fileName);
                if (file.length() > 0) {
                    return file;
                }
                // Decodes from the application's resources, not from anything the account holds.
                Bitmap bitmap = BitmapFactory.decodeResource(BaseApplication.app.getResources(), drawableRes);
                if (bitmap == null) {
                    throw new ClientException();
                }
                try {
                    if (!writeJpeg(bitmap, 100, file)) {
                        throw new ClientException();
                    }
                } finally {
                    // Recycled after writing, on success and failure alike.
                    bitmap.recycle();
                }
                return file;
            }
        });
    }

    /**
     * Writes the bitmap as JPEG to a new file in the image cache dir; null on failure.
     */
    public File savePicToTmpDirSync(Account account, Bitmap bitmap, int quality) {
        // Names are tmp_, the current milliseconds, an underscore, the counter and .jpg. Each call
        // therefore makes a new file and never overwrites an older one.
        File file = new File(account.getFileStoreManager().getImageProcessCacheDir(),
                "tmp_" + System.currentTimeMillis() + "_" + mFileCount.incrementAndGet() + ".jpg");
        return writeJpeg(bitmap, quality, file) ? file : null;
    }

    /**
     * Returns true only when compress reports success and the stream then closes without error. An
     * exception while opening, compressing or closing, or a false compress result, deletes
     * whatever part of the file was written and returns false.
     */
    private static boolean writeJpeg(Bitmap bitmap, int quality, File file) {
        try (OutputStream out = new FileOutputStream(file)) {
            if (bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out)) {
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        file.delete();
        return false;
    }

    private static Bitmap loadBitmap(String url) {
        // Blocking load. It is only called from runnables that BaseControllers runs on worker
        // threads.
        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(url);
        if (bitmap == null) {
            throw new ClientException();
        }
        return bitmap;
    }
}

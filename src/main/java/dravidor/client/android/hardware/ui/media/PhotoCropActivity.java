/*
 * Lets the user frame part of an image and writes that part out as a small JPEG for the caller. On
 * creation an optional thumb is shown at once, then the full source is decoded on a background
 * thread and swapped in on the UI thread. mBitmap is set only there, and that is what lets crop
 * run. crop reads the frame from CropFrameView and the display rect from PhotoView, converts the
 * frame into bitmap pixels, then cuts, scales and saves off the UI thread before returning the
 * file Uri. onSafeDestroy recycles the decoded bitmap, while crop's background task works on a
 * local reference taken on the UI thread.
 */
package dravidor.client.android.hardware.ui.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import callara.client.android.uilibrary.utils.OnNotFastClickListener;
import callara.client.android.uilibrary.utils.ToastUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import uk.co.senab.photoview.PhotoView;

import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.utils.PetStringUtil;
import dravidor.client.android.hardware.uilibrary.titlebar.TitleBar;

/**
 * Square avatar crop. The photo can be moved and zoomed under a fixed square frame; "done" cuts
 * the framed part out of the bitmap, saves it as a JPEG and returns its file Uri in
 * data.getData().
 */
public class PhotoCropActivity extends PetstarActivity {

    /**
     * Upper bound on the long side of the decoded bitmap; decode doubles the sample step until the
     * long side fits.
     */
    private static final int MAX_DECODE_SIZE = 1600;
    /**
     * Upper bound on the long side of the saved JPEG.
     */
    private static final int MAX_OUTPUT_SIZE = 640;

    private PhotoView mPhotoView;
    private CropFrameView mCropFrameView;
    /**
     * The full decoded image. It is null until the background decode succeeds, and crop returns
     * early while it is null.
     */
    private Bitmap mBitmap;

    /**
     * src is the image that gets cropped. thumb, when given, is only shown while src is still
     * decoding. A null activity does nothing.
     */
    public static void launchForResult(Activity activity, Uri src, Uri thumb, int requestCode) {
        if (activity != null) {
            activity.startActivityForResult(new Intent(activity, PhotoCropActivity.class).setData(src)
                    .putExtra("thumb", thumb), requestCode);
        }
    }

    public static void launchForResult(Activity activity, Uri src, int requestCode) {
        launchForResult(activity, src, null, requestCode);
    }

    @Override
    protected void onSafeCreate(Bundle savedInstanceState) {
        super.onSafeCreate(savedInstanceState);
        final Uri src = getIntent().getData();
        // Without a source there is nothing to crop, so the screen closes before any layout is
        // set.
        if (src == null) {
            finish();
            return;
        }
        setContentView(R.layout.activity_photo_crop);
        TitleBar titleBar = (TitleBar) findViewById(R.id.titleBar);
        titleBar.setLeftViewIsBack();
        titleBar.setTitleView(PetStringUtil.getString(R.string.crop_photo));
        titleBar.setLeftViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                finish();
            }
        });
        titleBar.setRightView(PetStringUtil.getString(R.string.pet_text_1303));
        titleBar.setRightViewOnClickListener(new OnNotFastClickListener() {
            @Override
            public void onSafeClickNotFast(View v) {
                crop();
            }
        });
        mPhotoView = (PhotoView) findViewById(R.id.crop_image);
        mCropFrameView = (CropFrameView) findViewById(R.id.crop_frame);
        Uri thumb = getIntent().getParcelableExtra("thumb");
        // Shows the thumb right away so the screen is not empty during the decode; the full bitmap
        // replaces it later.
        if (thumb != null) {
            mPhotoView.setImageURI(thumb);
        }
        runOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = decode(src);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The decode can outlast the activity, and once the activity is destroyed
                        // the result is dropped here.
                        if (isDestroyedActivity()) {
                            return;
                        }
                        // A failed decode shows a message and closes the screen without a result.
                        if (bitmap == null) {
                            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_691));
                            finish();
                        } else {
                            mBitmap = bitmap;
                            mPhotoView.setImageBitmap(bitmap);
                        }
                    }
                });
            }
        });
    }

    /**
     * Decodes at most MAX_DECODE_SIZE on the long side and applies the EXIF rotation of file
     * Uris, so camera shots come out upright.
     */
    private Bitmap decode(Uri src) {
        try {
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first pass reads only the dimensions, so no pixels are allocated.
            options.inJustDecodeBounds = true;
            InputStream in = getContentResolver().openInputStream(src);
            BitmapFactory.decodeStream(in, null, options);
            in.close();
            options.inSampleSize = 1;
            // Example: a 4000x3000 image gives 4000/1 = 4000 and 4000/2 = 2000, both too large,
            // then 4000/4 = 1000. So the sample step is 4 and the bitmap comes out about 1000x750.
            while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_DECODE_SIZE) {
                options.inSampleSize *= 2;
            }
            // The second pass decodes pixels with the chosen sample step, from a fresh stream
            // because the first one was read through.
            options.inJustDecodeBounds = false;
            in = getContentResolver().openInputStream(src);
            Bitmap bitmap = BitmapFactory.decodeStream(in, null, options);
            in.close();
            // EXIF is read only for file Uris, because ExifInterface is given a path here; content
            // Uris are left unrotated.
            if (bitmap != null && "file".equals(src.getScheme())) {
                int orientation = new ExifInterface(src.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL);
                // Only the three plain rotations are mapped. Any other orientation value, mirrored
                // ones included, gives 0 and no change.
                int degree = orientation == ExifInterface.ORIENTATION_ROTATE_90 ? 90
                        : orientation == ExifInterface.ORIENTATION_ROTATE_180 ? 180
                        : orientation == ExifInterface.ORIENTATION_ROTATE_270 ? 270 : 0;
                if (degree != 0) {
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    // A 90 or 270 degree turn swaps width and height. The unrotated bitmap is
                    // recycled once the rotated copy exists.
                    Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    bitmap.recycle();
                    bitmap = rotated;
                }
            }
            return bitmap;
        } catch (Exception e) {
            // Any failure, from opening the stream to reading EXIF, is reported as a null bitmap.
            return null;
        }
    }

    /**
     * Maps the frame from view coordinates into the bitmap through the photo's display rect and
     * keeps only the part that lies on the bitmap.
     */
    private void crop() {
        // These are the drawn image's bounds in view coordinates after the user's pan and zoom.
        // Null or zero width means nothing usable is shown yet.
        RectF display = mPhotoView.getDisplayRect();
        if (mBitmap == null || display == null || display.width() <= 0) {
            return;
        }
        RectF frame = mCropFrameView.getFrame();
        // Bitmap pixels per view pixel; the same factor is used for both axes.
        float scale = mBitmap.getWidth() / display.width();
        // Example: a display rect with left 100, top 0 and width 500 over a 1000-pixel-wide bitmap
        // gives scale 2. A frame from (150,50) to (450,350) then maps to the bitmap rect
        // (100,100)-(700,700).
        Rect rect = new Rect(Math.round((frame.left - display.left) * scale), Math.round((frame.top - display.top) * scale),
                Math.round((frame.right - display.left) * scale), Math.round((frame.bottom - display.top) * scale));
        // intersect clips the rect to the bitmap. It returns false when the two do not overlap at
        // all, and then nothing is cropped and no message is shown.
        if (!rect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight())) {
            return;
        }
        // Locals for the background task, so it keeps working on this bitmap and rect whatever
        // later happens to the fields.
        final Bitmap bitmap = mBitmap;
        final Rect cropRect = rect;
        // The dialog cannot be cancelled while cutting and saving; the UI step below dismisses it.
        getDialogModule().showProgressDialog(PetStringUtil.getString(R.string.data_requesting), false);
        runOnAsyncThread(new Runnable() {
            @Override
            public void run() {
                File file = null;
                try {
                    // The clipped rect lies inside the bitmap, so these bounds are valid for
                    // createBitmap.
                    Bitmap cropped = Bitmap.createBitmap(bitmap, cropRect.left, cropRect.top, cropRect.width(), cropRect.height());
                    int longSide = Math.max(cropped.getWidth(), cropped.getHeight());
                    // Example: a 1200x1200 cut gives s = 640/1200 and is scaled to 640x640. Cuts
                    // of 640 or less on the long side are saved as they are.
                    if (longSide > MAX_OUTPUT_SIZE) {
                        float s = (float) MAX_OUTPUT_SIZE / longSide;
                        Bitmap scaled = Bitmap.createScaledBitmap(cropped, Math.round(cropped.getWidth() * s),
                                Math.round(cropped.getHeight() * s), true);
                        // cropped is recycled only when it is neither the scaled result nor the
                        // decoded bitmap, since either of those is still in use.
                        if (scaled != cropped && cropped != bitmap) {
                            cropped.recycle();
                        }
                        cropped = scaled;
                    }
                    // The file goes into the login account's image-process cache dir; mkdirs does
                    // nothing when the dir already exists.
                    File dir = getLoginAccount().getFileStoreManager().getImageProcessCacheDir();
                    dir.mkdirs();
                    // The timestamp gives each crop a new file name.
                    file = new File(dir, "crop_" + System.currentTimeMillis() + ".jpg");
                    FileOutputStream out = new FileOutputStream(file);
                    // The JPEG is written at quality 90.
                    cropped.compress(Bitmap.CompressFormat.JPEG, 90, out);
                    out.close();
                } catch (Exception e) {
                    // Any failure in cutting, scaling or writing clears file. The UI step turns
                    // that into a message and the screen stays open for another try.
                    file = null;
                }
                final File result = file;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getDialogModule().dismissDialog();
                        if (result == null) {
                            ToastUtils.show(getContext(), PetStringUtil.getString(R.string.pet_text_691));
                        } else {
                            // The left button calls finish without setResult, so the caller gets
                            // data only on this path.
                            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(result)));
                            finish();
                        }
                    }
                });
            }
        });
    }

    /**
     * The view's drawable is cleared before mBitmap is recycled, so the view no longer draws it.
     */
    @Override
    protected void onSafeDestroy() {
        super.onSafeDestroy();
        if (mPhotoView != null) {
            mPhotoView.setImageDrawable(null);
        }
        if (mBitmap != null && !mBitmap.isRecycled()) {
            mBitmap.recycle();
        }
    }

    /**
     * Dims everything outside a centred square (90% of the shorter side) and outlines the square.
     */
    public static class CropFrameView extends View {
        private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * The frame in this view's coordinates. onSizeChanged sets it, and crop reads it as the
         * area to cut.
         */
        private final RectF mFrame = new RectF();

        public CropFrameView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        /**
         * Returns the live RectF, not a copy; changing it moves the frame that onDraw paints.
         */
        public RectF getFrame() {
            return mFrame;
        }

        @Override
        protected void onSizeChanged(int w, int h, int oldw, int oldh) {
            super.onSizeChanged(w, h, oldw, oldh);
            // Example: a 1080x1500 view gives a side of 972 and the frame (54,264)-(1026,1236).
            float side = Math.min(w, h) * 0.9f;
            mFrame.set((w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            mPaint.setStyle(Paint.Style.FILL);
            mPaint.setColor(0x99000000);
            // Four rectangles cover the areas above, below, left and right of the frame, so the
            // inside stays undimmed without a clip path.
            canvas.drawRect(0, 0, w, mFrame.top, mPaint);
            canvas.drawRect(0, mFrame.bottom, w, h, mPaint);
            canvas.drawRect(0, mFrame.top, mFrame.left, mFrame.bottom, mPaint);
            canvas.drawRect(mFrame.right, mFrame.top, w, mFrame.bottom, mPaint);
            // The same paint is reused for the white outline; style and colour are set again at
            // the start of every draw.
            mPaint.setStyle(Paint.Style.STROKE);
            mPaint.setColor(Color.WHITE);
            mPaint.setStrokeWidth(2);
            canvas.drawRect(mFrame, mPaint);
        }
    }
}

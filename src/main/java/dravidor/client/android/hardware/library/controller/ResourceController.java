/*
 * Reads pages of images and MP4 videos from the device's MediaStore and delivers them to a
 * listener through a Controller. Each public query creates a Controller, reports start, hands the
 * work to a background queue and returns the controller at once. The result arrives later through
 * callNext and then callComplete, or through callError instead. Rows are filtered by path, file
 * state and name before they become Media entries, and the first page also carries a total count
 * from a second query. The thumbnail helpers look up MediaStore thumbnails by media id and ask
 * MediaStore to generate one when none is indexed.
 */
package dravidor.client.android.hardware.library.controller;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.text.TextUtils;

import de.greenrobot.common.io.FileUtils;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.BitmapUtils;
import callara.client.android.utils.code.MD5;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import dravidor.client.android.hardware.controller.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.controller.core.BaseControllers;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.entity.Media;
import dravidor.client.android.hardware.library.http.bean.GetImageBean;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

/**
 * Shared through getInstance; it declares no fields of its own, so all per-request state lives in
 * the Controller and in the local variables of each queued task.
 */
public class ResourceController extends BaseControllers {

    /**
     * Private, so the only instance is the one SingletonHolder creates.
     */
    private ResourceController() {
    }

    public static ResourceController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * The JVM initialises this holder class on the first getInstance call, which creates the
     * instance lazily and only once without explicit locking.
     */
    private static class SingletonHolder {
        public static final ResourceController INSTANCE = new ResourceController();
    }

    /**
     * Returns the controller right away. The listener later gets a GetImageBean with up to
     * pageSize images for the 1-based pageNo, most recently modified first.
     */
    public Controller getAllPhoto(final Account account, final int pageNo, final int pageSize, final Listener<GetImageBean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                String selection = null;
                try {
                    GetImageBean image = new GetImageBean();
                    String[] projection = {
                            MediaStore.Images.Media.DATA, // 0
                            MediaStore.Images.Media.DISPLAY_NAME, // 1
                            MediaStore.Images.Media.DATE_MODIFIED, // 2
                            MediaStore.Images.Media._ID, // 3
                            MediaStore.Images.Media.MIME_TYPE, // 4
                            MediaStore.Images.Media.ORIENTATION, // 5
                            MediaStore.Images.Media.SIZE, // 6
                            MediaStore.Images.Media.DATE_ADDED, // 7
                    };
                    // Passed as both target dimensions when a thumbnail has to be rebuilt from the
                    // full image.
                    int maxSize = 300;
                    // Rebuilt or copied thumbnails are written here.
                    File imageDir = account.getFileStoreManager().getImageProcessCacheDir();
                    // Keeps only rows larger than 2048 bytes that have a file path.
                    selection = "(" + projection[6] + " > ? AND _data IS NOT NULL)" + " ";
                    String[] selectionArgs = {"2048"};
                    // The query method takes no limit argument, so paging rides on the order
                    // clause. For pageNo 3 and pageSize 20 the clause ends in LIMIT 20 OFFSET 40,
                    // and pageNo 1 gives OFFSET 0.
                    String sortOrder = projection[2] + " DESC LIMIT " + pageSize + " OFFSET " + (pageNo - 1) * pageSize;
                    cursor = MediaStore.Images.Media.query(BaseApplication.app.getContentResolver(),
                            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                    // An empty page still completes normally, with a bean on which neither medias
                    // nor count has been set here.
                    if (cursor == null || cursor.getCount() == 0) {
                        callNext(controller, image);
                        callComplete(controller);
                        return;
                    }
                    final List<Media> imageInfos = new ArrayList<Media>();
                    // The count check above guarantees a first row, so the do-while body runs at
                    // least once.
                    cursor.moveToFirst();
                    do {
                        try {
                            // Cancellation is checked per row. Returning here skips callNext and
                            // callComplete, and the finally block still closes the cursor.
                            if (controller.isCancel()) {
                                return;
                            }
                            String path = cursor.getString(cursor.getColumnIndex(projection[0]));
                            // Skips hidden files and folders, because any path segment starting
                            // with a dot, such as /sdcard/.cache/a.png, contains "/.". Inside a
                            // do-while, continue jumps to the moveToNext test, so the next row is
                            // still read.
                            if (TextUtils.isEmpty(path) || path.toLowerCase().contains("/.")) {
                                continue;
                            }
                            File pathFile = new File(path);
                            // Index rows can point at files that are gone or unreadable, so each
                            // file is checked on disk.
                            if (!pathFile.isFile() || !pathFile.exists() || !pathFile.canRead()) {
                                continue;
                            }
                            String name = cursor.getString(cursor.getColumnIndex(projection[1]));
                            long modifiedTime = cursor.getLong(cursor.getColumnIndex(projection[2]));
                            long thumbNailsId = cursor.getLong(cursor.getColumnIndex(projection[3]));
                            int orientation = cursor.getInt(cursor.getColumnIndex(projection[5]));
                            // A dot-prefixed display name also marks a hidden file, even when the
                            // path check passed.
                            if (name != null && name.toLowerCase().startsWith(".")) {
                                continue;
                            }
                            // JPEG images are shown from their own path; every other format gets a
                            // separate thumbnail path.
                            boolean isJpg = false;
                            String thumbPath = path;
                            if (name != null && (name.toLowerCase().endsWith(".jpg") || name.toLowerCase().endsWith(".jpeg"))) {
                                isJpg = true;
                            }
                            if (!isJpg) {
                                // The cache name is the MD5 of the full path plus .thumb, so a
                                // source file always maps to the same cache file and later pages
                                // reuse it.
                                File thumbFile = new File(imageDir, MD5.md5(path) + ".thumb");
                                if (thumbFile.exists()) {
                                    thumbPath = thumbFile.getAbsolutePath();
                                } else {
                                    // Falls back to the MediaStore thumbnail for this image id,
                                    // which is null when none exists or none could be generated.
                                    String thumb = findImageThumbById(thumbNailsId);
                                    thumbPath = thumb;
                                    if (thumb == null) {
                                        // Rebuild
                                        Bitmap bitmap = BitmapUtils.decodeSampledBitmapFromFile(pathFile, maxSize, maxSize);
                                        // Only a decoded, unrecycled bitmap is saved. If decoding
                                        // fails, thumbPath stays null and the Media entry is still
                                        // added.
                                        if (bitmap != null && !bitmap.isRecycled()) {
                                            BitmapUtils.saveBitmap(thumbFile, bitmap);
                                            // Recycled right after saving, because from here on
                                            // only the file on disk is used.
                                            bitmap.recycle();
                                            thumbPath = thumbFile.getAbsolutePath();
                                        }
                                    } else if (thumb.toLowerCase().contains("/.")) {
                                        // A MediaStore thumbnail that sits under a hidden folder
                                        // is copied into the cache directory, and the copy is used
                                        // instead.
                                        FileUtils.copyFile(new File(thumb), thumbFile);
                                        thumbPath = thumbFile.getAbsolutePath();
                                    }
                                }
                            }
                            // Image entries carry orientation; video entries carry MIME type and
                            // duration instead.
                            Media imageInfo = new Media(path, thumbPath, name, modifiedTime, orientation);
                            imageInfos.add(imageInfo);
                        } catch (Exception e) {
                            // A failure on one row is printed and the loop moves on, so one bad
                            // file does not fail the whole page.
                            e.printStackTrace();
                        }
                    } while (cursor.moveToNext());
                    // Only the first page, or a pageNo of 0 or below, runs a second, unpaged query
                    // with the same filter to fill count. The per-row path, file and name checks
                    // do not apply to that query, so count can exceed the number of entries
                    // delivered across all pages.
                    if (pageNo <= 1) {
                        String selection2 = "(" + projection[6] + " > ? AND _data IS NOT NULL)" + " ";
                        String[] selectionArgs2 = {"2048"};
                        Cursor cursor2 = MediaStore.Images.Media.query(BaseApplication.app.getContentResolver(),
                                MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection2, selectionArgs2, projection[2]);
                        image.count = cursor2.getCount();
                        cursor2.close();
                    }
                    image.medias = imageInfos;
                    callNext(controller, image);
                    callComplete(controller);
                } catch (SecurityException securityException) {
                    securityException.printStackTrace();
                    // A SecurityException, such as one thrown when storage permission is missing,
                    // maps to its own string resource, so the listener can tell it apart from a
                    // general failure.
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2600)));
                } catch (ClientException e) {
                    // A ClientException is passed to the listener unchanged.
                    callError(controller, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Any other failure becomes a ClientException built from the image-specific
                    // string resource, which differs from the one the video query uses.
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2258)));
                } finally {
                    try {
                        if (cursor != null) {
                            // Closing here covers the normal path, the early returns and every
                            // error path.
                            cursor.close();
                        }
                    } catch (ClientException e) {
                        callError(controller, e);
                    } catch (Exception e) {
                        // An error while closing is reported with an empty message, even if
                        // callNext and callComplete have already run.
                        callError(controller, new ClientException(""));
                    }
                }

            }
        });
        return controller;
    }

    /**
     * Returns the file path of the MediaStore thumbnail for an image id, or null. When no row
     * exists, getThumbnail with MICRO_KIND asks MediaStore to generate one and the table is
     * queried again. The returned Bitmap is ignored, and only the new row's path is read.
     */
    private String findImageThumbById(long id) {
        String thumb = null;
        Cursor cursor = BaseApplication.app.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Thumbnails.DATA}, MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            thumb = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
            cursor.close();
        } else if (cursor != null && cursor.getCount() == 0) {
            cursor.close();
            MediaStore.Images.Thumbnails.getThumbnail(BaseApplication.app.getContentResolver(), id, MediaStore.Images.Thumbnails.MICRO_KIND, null);
            cursor = BaseApplication.app.getContentResolver().query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Thumbnails.DATA}, MediaStore.Images.Thumbnails.IMAGE_ID + " = " + id, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                thumb = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA));
                cursor.close();
            }
        }
        return thumb;
    }

    /**
     * Follows the same flow as getAllPhoto, but for MP4 videos ordered newest-added first.
     * Thumbnails are never rebuilt or cached here, so an entry's thumbnail path may be null.
     */
    public Controller getAllVideo(final Account account, final int pageNo, final int pageSize, final Listener<GetImageBean> listener) {
        Controller controller = new Controller(account, listener);
        callStart(controller);
        runToAsyncCommandQueueWithDB(new Runnable() {
            @Override
            public void run() {
                Cursor cursor = null;
                String selection = null;
                try {
                    GetImageBean image = new GetImageBean();
                    String[] projection = {
                            MediaStore.Video.Media.DATA, // 0
                            MediaStore.Video.Media.DISPLAY_NAME, // 1
                            MediaStore.Video.Media.DATE_ADDED, // 2
                            MediaStore.Video.Media.SIZE, // 3
                            MediaStore.Video.Media._ID, // 4
                            MediaStore.Video.Media.MIME_TYPE, // 5
                            MediaStore.Video.Media.DURATION, // 6
                    };
                    // The resolver wraps the selection in parentheses, so the GROUP BY is closed by it
                    selection = projection[5] + "=? AND " + projection[0] + " IS NOT NULL)" + " GROUP BY (" + projection[0];
                    // Only the MIME type video/mp4 is matched. With the GROUP BY on the path, rows
                    // that share one file path collapse into a single row.
                    String[] selectionArgs = {"video/mp4"};
                    // Videos are ordered by DATE_ADDED, whereas images are ordered by
                    // DATE_MODIFIED.
                    String sortOrder = projection[2] + " DESC LIMIT " + pageSize + " OFFSET " + (pageNo - 1) * pageSize;
                    // Images.Media.query simply runs a resolver query on the given URI, so passing
                    // the video URI returns video rows.
                    cursor = MediaStore.Images.Media.query(BaseApplication.app.getContentResolver(),
                            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, selection, selectionArgs, sortOrder);
                    if (cursor == null || cursor.getCount() == 0) {
                        callNext(controller, image);
                        callComplete(controller);
                        return;
                    }
                    final List<Media> imageInfos = new ArrayList<Media>();
                    cursor.moveToFirst();
                    do {
                        try {
                            if (controller.isCancel()) {
                                return;
                            }
                            String path = cursor.getString(cursor.getColumnIndex(projection[0]));
                            if (TextUtils.isEmpty(path) || path.toLowerCase().contains("/.")) {
                                continue;
                            }
                            File pathFile = new File(path);
                            if (!pathFile.isFile() || !pathFile.exists() || !pathFile.canRead()) {
                                continue;
                            }
                            String name = cursor.getString(cursor.getColumnIndex(projection[1]));
                            // Column 2 is DATE_ADDED, so for videos the value stored as modified
                            // time is the time the file was added.
                            long modifiedTime = cursor.getLong(cursor.getColumnIndex(projection[2]));
                            long thumbNailsId = cursor.getLong(cursor.getColumnIndex(projection[4]));
                            long duration = cursor.getLong(cursor.getColumnIndex(projection[6]));
                            // Videos that report a duration of 0 are left out, and so are
                            // dot-named ones.
                            if (duration != 0) {
                                if (name != null && name.toLowerCase().startsWith(".")) {
                                    continue;
                                }
                                // The thumbnail lookup can return null, in which case the entry
                                // carries no thumbnail path.
                                String thumb = findVideoThumbById(thumbNailsId);
                                // The MIME type is fixed to video/mp4 because the query returns no
                                // other type.
                                Media imageInfo = new Media(path, thumb, name, modifiedTime, "video/mp4", duration);
                                imageInfos.add(imageInfo);
                            }
                        } catch (Exception e) {
                            // skip entries that can't be read
                        }
                    } while (cursor.moveToNext());

                    // This count query filters only on MIME type, with no path condition and no
                    // grouping. It therefore counts every MP4 row, including rows without a path
                    // and duplicates of one path.
                    if (pageNo <= 1) {
                        Cursor cursor2 = MediaStore.Images.Media.query(BaseApplication.app.getContentResolver(),
                                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Media.MIME_TYPE}, MediaStore.Video.Media.MIME_TYPE + "=? ", new String[]{"video/mp4"}, null);
                        image.count = cursor2.getCount();
                        cursor2.close();
                    }
                    image.medias = imageInfos;
                    callNext(controller, image);
                    callComplete(controller);
                } catch (SecurityException securityException) {
                    securityException.printStackTrace();
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2600)));
                } catch (ClientException e) {
                    callError(controller, e);
                } catch (Exception e) {
                    e.printStackTrace();
                    // Unexpected failures use the video-specific string resource.
                    callError(controller, new ClientException(PetStringUtil.getString(R.string.pet_text_2259)));
                } finally {
                    try {
                        if (cursor != null) {
                            cursor.close();
                        }
                    } catch (ClientException e) {
                        callError(controller, e);
                    } catch (Exception e) {
                        callError(controller, new ClientException(""));
                    }
                }

            }
        });
        return controller;
    }

    /**
     * Video counterpart of findImageThumbById: it matches on VIDEO_ID and asks for a MICRO_KIND
     * thumbnail when none is indexed.
     */
    private String findVideoThumbById(long id) {
        String thumb = null;
        Cursor cursor = BaseApplication.app.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Thumbnails.DATA}, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + id, null, null);
        if (cursor != null && cursor.moveToFirst()) {
            thumb = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
            cursor.close();
        } else if (cursor != null && cursor.getCount() == 0) {
            cursor.close();
            // The Bitmap returned by this call is discarded; the call only serves to create the
            // thumbnail row that the next query reads.
            MediaStore.Video.Thumbnails.getThumbnail(BaseApplication.app.getContentResolver(), id, MediaStore.Video.Thumbnails.MICRO_KIND, null);
            cursor = BaseApplication.app.getContentResolver().query(MediaStore.Video.Thumbnails.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.Thumbnails.DATA}, MediaStore.Video.Thumbnails.VIDEO_ID + " = " + id, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                thumb = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Thumbnails.DATA));
                cursor.close();
            }
        }
        return thumb;
    }
}

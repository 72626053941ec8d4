/*
 * Builds every path from the app cache dir and the account uid, so two accounts never share a
 * folder. getDir makes a folder on first request, and the cache managers ask for it each time they
 * need a path. clearFileCache and calculateCacheSize both walk the shared "store" parent and the
 * external cache dir recursively, so with includeExternal set, the reported size is what a clear
 * frees. The camera methods only name a file; nothing here creates it.
 */
package dravidor.client.android.hardware.library.store.local.file;

import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.account.Account;

/**
 * Per-account cache folders under the app cache dir ("store/<uid>/..."), plus the public output
 * files handed to the system camera.
 */
public class FileStoreManager {

    private Account mAccount;

    public FileStoreManager(Account account) {
        mAccount = account;
    }

    private File getRootDir() {
        // Example: uid 1024 gives <cacheDir>/store/1024.
        return new File(new File(BaseApplication.app.getCacheDir(), "store"), String.valueOf(mAccount.getUid()));
    }

    private File getDir(String name) {
        File dir = new File(getRootDir(), name);
        if (!dir.exists()) {
            // The mkdirs result is not checked, so callers get the path even when the folder could
            // not be made.
            dir.mkdirs();
        }
        return dir;
    }

    public File getHttpCacheDir() {
        return getDir("http");
    }

    /**
     * Scaled, rotated and other processed copies of pictures.
     */
    public File getImageProcessCacheDir() {
        return getDir("image");
    }

    public File getVoiceRecordCacheDir() {
        return getDir("voice");
    }

    /**
     * Deletes the cached files of every account; the folders are made again on next use.
     */
    public void clearFileCache() {
        // The parent of the root is the shared "store" folder, which is why one call clears every
        // account.
        deleteContent(getRootDir().getParentFile());
        if (BaseApplication.app.getExternalCacheDir() != null) {
            deleteContent(BaseApplication.app.getExternalCacheDir());
        }
    }

    /**
     * Size in bytes of what clearFileCache removes; the external cache dir is counted only when
     * includeExternal is set.
     */
    public long calculateCacheSize(boolean includeExternal) {
        long size = sizeOf(getRootDir().getParentFile());
        if (includeExternal && BaseApplication.app.getExternalCacheDir() != null) {
            size += sizeOf(BaseApplication.app.getExternalCacheDir());
        }
        return size;
    }

    public File makeSystemCameraOutputFile() {
        return makeCameraFile("IMG_", ".jpg");
    }

    public File makeSystemCameraVideoOutputFile() {
        return makeCameraFile("VID_", ".mp4");
    }

    /**
     * A new file in the public camera folder, where the camera app can write; null when external
     * storage is not mounted or the folder can't be made.
     */
    private File makeCameraFile(String prefix, String suffix) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return null;
        }
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
        if (!dir.exists() && !dir.mkdirs()) {
            return null;
        }
        // Milliseconds in the name keep two captures in the same second apart, and Locale.US keeps
        // the digits ASCII whatever the device language.
        String name = prefix + new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date()) + suffix;
        return new File(dir, name);
    }

    private static long sizeOf(File file) {
        // A missing path counts as zero; a folder is the sum of the file lengths found under it.
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        // listFiles gives null on an I/O error; that folder then counts as empty.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    private static void deleteContent(File dir) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Children are emptied before delete because File.delete fails on a non-empty
                // folder; the folder passed in is never deleted itself.
                deleteContent(child);
                child.delete();
            }
        }
    }
}

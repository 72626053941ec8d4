/*
 * Starts FileDownloader tasks and keeps the last task of each URL in a concurrent map.
 * getRunningDownloadTask removes finished entries as it finds them, so the map only shrinks when
 * someone asks about a URL.
 */
package dravidor.client.android.hardware.library.controller;

import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads files with FileDownloader and remembers the task of each URL, so the UI can tell
 * whether a download is still running.
 */
public class DownloadController {

    /**
     * Keyed by URL. A second download of the same URL replaces the map entry, and this class does
     * not stop the earlier task.
     */
    private final Map<String, BaseDownloadTask> mTasks = new ConcurrentHashMap<>();

    private DownloadController() {
    }

    private static class SingletonHolder {
        public static final DownloadController INSTANCE = new DownloadController();
    }

    public static DownloadController getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Starts downloading url into target; the listener gets the FileDownloader callbacks on the
     * main thread.
     */
    public void download(String url, File target, DownloadListener listener) {
        BaseDownloadTask task = FileDownloader.getImpl().create(url).setPath(target.getAbsolutePath()).setListener(listener);
        mTasks.put(url, task);
        task.start();
    }

    /**
     * The task downloading url, or null when none is running.
     */
    public BaseDownloadTask getRunningDownloadTask(String url) {
        // A null URL is answered with null before the map is touched, since ConcurrentHashMap
        // rejects null keys.
        BaseDownloadTask task = url == null ? null : mTasks.get(url);
        if (task != null && !task.isRunning()) {
            // The two-argument remove drops the entry only if it still maps to this finished task,
            // so a newer task put for the same URL by another thread stays.
            mTasks.remove(url, task);
            return null;
        }
        return task;
    }

    public abstract static class DownloadListener extends FileDownloadListener {
    }
}

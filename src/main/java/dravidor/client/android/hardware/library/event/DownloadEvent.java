/*
 * Reports a FileDownloader task's outcome: the task itself, an error flag, and an unzip folder.
 */
package dravidor.client.android.hardware.library.event;

import com.liulishuo.filedownloader.BaseDownloadTask;

import java.io.File;

public class DownloadEvent {
    public BaseDownloadTask downloadTask;
    public boolean isError;
    public File unZipFolder;
}

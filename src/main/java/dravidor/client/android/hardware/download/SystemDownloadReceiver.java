/*
 * Reacts to DownloadManager completion broadcasts for downloads whose ids SystemDownloadManager
 * stored. A finished APK download is opened with an install intent. A finished font archive is
 * unzipped into the app cache directory on a background executor. Both branches query
 * DownloadManager by id and proceed only on STATUS_SUCCESSFUL with a non-empty local uri, which
 * they turn into a file Uri. Every exception is swallowed, so a failure anywhere leaves the
 * broadcast unhandled.
 */
package dravidor.client.android.hardware.download;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import callara.client.android.support.ZipUtils;
import callara.client.android.utils.IntentUtils;
import callara.client.android.utils.executor.AsyncQueueExecutorWithIO;
import callara.client.android.utils.java.UriUtils;

import java.io.File;

import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;

public class SystemDownloadReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(final Context context, Intent intent) {
        try {
            // A broadcast without an action throws here and is absorbed by the outer catch, like
            // any other error in this method.
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
                final long downloadReference = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
                // The APK id is checked first, so if both stored ids were equal, only the install
                // branch would run.
                if(downloadReference == SystemPreferencesStore.getInstance().getDownloadApkId(context)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadReference);
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    // When the query returns no row, nothing is done; the cursor is still closed
                    // below.
                    if (c != null && c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if(!TextUtils.isEmpty(localUri)) {
                                Uri installUri = UriUtils.parseUri(localUri);
                                // A value with no scheme is a bare path and is used directly, so
                                // "/sdcard/a.apk" becomes a file Uri for that path. Otherwise the
                                // uri goes through UriUtils.getFromMediaUri, and the returned path
                                // is wrapped as a file Uri.
                                if(installUri.getScheme() == null) {
                                    installUri = Uri.fromFile(new File(localUri));
                                }else {
                                    installUri = Uri.fromFile(new File(UriUtils.getFromMediaUri(context, installUri)));
                                }
                                try {
                                    Intent intentToUpdate = IntentUtils.openApk(installUri);
                                    // A receiver's context is not an Activity, so starting an
                                    // activity from it requires FLAG_ACTIVITY_NEW_TASK.
                                    intentToUpdate.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    context.startActivity(intentToUpdate);
                                } catch (Exception e) {

                                }
                            }
                        }
                    }
                    // Closed whether or not a row was read, so the cursor is released on every
                    // path that reaches here.
                    if(c != null) {
                        c.close();
                    }
                }else if(downloadReference == SystemPreferencesStore.getInstance().getDownloadFontFileId(context)) {
                    DownloadManager.Query query = new DownloadManager.Query();
                    query.setFilterById(downloadReference);
                    DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                    Cursor c = downloadManager.query(query);
                    if (c != null && c.moveToFirst()) {
                        int columnIndex = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        if (DownloadManager.STATUS_SUCCESSFUL == c.getInt(columnIndex)) {
                            String localUri = c.getString(c.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                            if(!TextUtils.isEmpty(localUri)) {
                                Uri installUri = UriUtils.parseUri(localUri);
                                if(installUri.getScheme() == null) {
                                    installUri = Uri.fromFile(new File(localUri));
                                }else {
                                    installUri = Uri.fromFile(new File(UriUtils.getFromMediaUri(context, installUri)));
                                }
                                // The anonymous Runnable can capture only effectively final
                                // locals, and installUri is reassigned above.
                                final Uri finalInstallUri = installUri;
                                // Unpack the downloaded font archive into the cache directory
                                AsyncQueueExecutorWithIO.getInstance().execute(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            // Runs after onReceive has returned, using the context
                                            // captured through the final parameter. It reads the
                                            // archive from the downloaded uri's path, and
                                            // extraction failures are swallowed without trace.
                                            ZipUtils.unZipFolder(finalInstallUri.getPath(), context.getCacheDir().getAbsolutePath());
                                        } catch (Exception e) {

                                        }
                                    }
                                });
                            }
                        }else if((DownloadManager.STATUS_FAILED ==  c.getInt(columnIndex))){

                        }
                    }
                    if(c != null) {
                        c.close();
                    }
                }

            }
        }catch (Exception e) {
        }
    }
}

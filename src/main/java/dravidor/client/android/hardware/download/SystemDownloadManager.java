/*
 * Static helpers that queue downloads with the system DownloadManager and show a long toast from a
 * string resource when building or enqueueing a request throws. The font and APK helpers store the
 * returned download id in SystemPreferencesStore. SystemDownloadReceiver uses that id to recognize
 * their completion broadcasts. downloadFile stores nothing, so its completion gets no follow-up.
 * The two APK helpers share one stored id, so only the most recent APK download is acted on.
 */
package dravidor.client.android.hardware.download;

import android.app.DownloadManager;
import android.content.Context;
import android.os.Environment;
import android.widget.Toast;

import callara.client.android.uilibrary.utils.ToastUtils;
import callara.client.android.utils.java.UriUtils;

import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.library.utils.PetStringUtil;

public class SystemDownloadManager {

    public static void downloadFile(Context context, String url) {
        try {
            // Any failure from here on, such as an unparsable url, lands in the catch and shows a
            // toast instead of propagating.
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(UriUtils.parseUri(url));
            // Wi-Fi only and hidden from the Downloads app, unlike the APK helpers.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setVisibleInDownloadsUi(false);
            downloadManager.enqueue(request);
        }catch (Exception e) {
            ToastUtils.show(context, PetStringUtil.getString(R.string.pet_text_780), Toast.LENGTH_LONG);
        }
    }

    public static void downloadFontFile(Context context) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(UriUtils.parseUri("http://res.petassets.example/client/font/HYLeMiaoTiJRegular.zip"));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setVisibleInDownloadsUi(false);
            long downloadReference = downloadManager.enqueue(request);
            // The id is saved with the application context, not the caller's, so the receiver can
            // match it against the completion broadcast.
            SystemPreferencesStore.getInstance().saveDownloadFontFileId(BaseApplication.app, downloadReference);
        }catch (Exception e) {
            ToastUtils.show(context, PetStringUtil.getString(R.string.pet_text_357), Toast.LENGTH_LONG);
        }
    }

    public static void downloadUpdateApkFile(Context context, String url) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Request request = new DownloadManager.Request(UriUtils.parseUri(url));
            // Every update goes to the same fixed file name in the public Downloads directory.
            request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "DravidorHardware.apk");
            // Both Wi-Fi and mobile data are allowed, and the download shows a notification and
            // appears in the Downloads app.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setVisibleInDownloadsUi(true);
            // The APK MIME type marks the finished file as an installable package.
            request.setMimeType("application/vnd.android.package-archive");
            long downloadReference = downloadManager.enqueue(request);
            // Overwrites any id saved by an earlier APK download, so only this one triggers
            // installation.
            SystemPreferencesStore.getInstance().saveDownloadApkId(BaseApplication.app, downloadReference);
            // The success toast uses the default length; only failures use Toast.LENGTH_LONG.
            ToastUtils.show(context, PetStringUtil.getString(R.string.pet_text_643));
        }catch (Exception e) {
            ToastUtils.show(context, PetStringUtil.getString(R.string.pet_text_750), Toast.LENGTH_LONG);
        }
    }

    public static void downloadApkFile(Context context, String url) {
        try {
            DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
            // Same as downloadUpdateApkFile except that no destination is set, so DownloadManager
            // picks the storage location.
            DownloadManager.Request request = new DownloadManager.Request(UriUtils.parseUri(url));
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI | DownloadManager.Request.NETWORK_MOBILE);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
            request.setVisibleInDownloadsUi(true);
            request.setMimeType("application/vnd.android.package-archive");
            long downloadReference = downloadManager.enqueue(request);
            SystemPreferencesStore.getInstance().saveDownloadApkId(BaseApplication.app, downloadReference);
            ToastUtils.show(context, PetStringUtil.getString(R.string.pet_text_35));
        }catch (Exception e) {
            ToastUtils.show(context, PetStringUtil.getString(R.string.pet_text_991), Toast.LENGTH_LONG);
        }
    }
}

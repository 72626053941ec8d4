/*
 * Runs the app's two DownloadManager paths end to end under Robolectric. Accepting the update
 * dialog after login queues an APK download, and SystemDownloadManager queues a font zip. The ids
 * of both are kept in SystemPreferencesStore, which is how the tests find the queued requests in
 * the shadow DownloadManager. The complete helper plays the system side: it writes the file, marks
 * the request successful and broadcasts ACTION_DOWNLOAD_COMPLETE with the id. Each test gets a
 * PetServer started before it and stopped after it.
 */
package dravidor.client.android.hardware.download;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.ui.login.LoginActivity;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Update APK and font downloads through Android's DownloadManager and SystemDownloadReceiver. */
@RunWith(RobolectricTestRunner.class)
public class SystemDownloadTest {
    private PetServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private final DownloadManager downloads = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Plays the system downloader: the request's file (in its own place when the request names
     * none) is written with the given bytes and reported done.
     */
    private void complete(long id, byte[] content, File ownPlace) throws Exception {
        if (ownPlace != null) {
            // Only the font test passes a place. The update request keeps its own destination,
            // which the install intent later shows ending in DravidorHardware.apk.
            Shadows.shadowOf(downloads).getRequest(id).setDestinationUri(Uri.fromFile(ownPlace));
        }
        ShadowDownloadManager.ShadowRequest request = Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(id));
        File file = new File(request.getDestination().getPath());
        // Missing parent folders are created so the write below has somewhere to go in a fresh
        // cache or download folder.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // The status is set before broadcasting, so the request already reads as successful while
        // the completion broadcast is handled.
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Gives the app 100 ms of looper time to handle the broadcast before the caller checks the
        // results.
        AppDriver.idle(100);
    }

    @Test
    public void updateDownloadStartsTheInstaller() throws Exception {
        // PetServer reports a newer version whose APK URL points back at itself, so the update
        // dialog is offered once login opens.
        server.setLatestVersion(200, "2.0.0", server.base() + "/files/app.apk", "New", false);
        Activity launcher = AppDriver.launch();
        // 1.5 s lets the launcher move on to the start screen that the next line reads.
        AppDriver.idle(1500);
        Activity start = AppDriver.next(launcher);
        start.findViewById(R.id.start_login).performClick();
        assertEquals(LoginActivity.class, AppDriver.next(start).getClass());
        // The dialog appears only some time after LoginActivity opens, and its positive button is
        // what queues the APK request.
        AppDriver.until(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();

        long id = SystemPreferencesStore.getInstance().getDownloadApkId(app);
        // Checks that the request stored under the saved id really asks for the advertised APK
        // URL.
        assertEquals(server.base() + "/files/app.apk", Shadows.shadowOf(Shadows.shadowOf(downloads).getRequest(id)).getUri().toString());
        complete(id, "apk".getBytes(StandardCharsets.UTF_8), null);
        // The app's answer to a finished APK download is an ACTION_VIEW intent carrying the
        // package-archive MIME type.
        Intent install = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("DravidorHardware.apk"));
    }

    @Test
    public void fontZipIsUnpackedIntoTheCache() throws Exception {
        // The system's download ids start at 1, Robolectric's at 0 (which reads as "no update id").
        downloads.enqueue(new DownloadManager.Request(Uri.parse(server.base() + "/files/other")));
        // Because the request above took Robolectric's id 0, the font request is given id 1.
        SystemDownloadManager.downloadFontFile(app);
        java.io.ByteArrayOutputStream zip = new java.io.ByteArrayOutputStream();
        // Builds in memory a zip with one entry whose 4-byte body, "font", is checked after
        // unpacking.
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            out.putNextEntry(new ZipEntry("HYLeMiaoTiJRegular.ttf"));
            out.write("font".getBytes(StandardCharsets.UTF_8));
        }
        complete(SystemPreferencesStore.getInstance().getDownloadFontFileId(app), zip.toByteArray(), new File(app.getExternalCacheDir(), "font.zip"));
        File font = new File(app.getCacheDir(), "HYLeMiaoTiJRegular.ttf");
        // Unpacking can finish after the broadcast has been handled, so the test polls for the
        // full 4 bytes instead of asserting at once.
        AppDriver.until(() -> font.length() == 4);
        assertEquals("font", new String(Files.readAllBytes(font.toPath()), StandardCharsets.UTF_8));
    }
}

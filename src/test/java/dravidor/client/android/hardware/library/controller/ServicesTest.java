/*
 * Covers four app services under Robolectric, each test starting with a fresh PetServer and a
 * newly signed-up account. The first sends statistics events as one buffered batch after the
 * fifth. The second writes an exception thrown during a screen's start to the log directory. The
 * third uploads an image whose returned URL PetServer then serves. The fourth starts the
 * low-memory service on an old SDK level for a fixed time. Background work is awaited with
 * AppDriver.until or moved forward with AppDriver.idle.
 */
package dravidor.client.android.hardware.library.controller;

import android.app.Activity;
import android.content.ComponentCallbacks2;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicReference;

import callara.client.android.exception.ClientException;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.PetstarActivity;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.service.LowMemoryService;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.UploadFileResultBean;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.ui.me.AccountInfoActivity;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Statistics upload, the file log, file upload and the low-memory service. */
@RunWith(RobolectricTestRunner.class)
public class ServicesTest {
    private PetServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
        // Leaves a logged-in account, which the upload test passes to uploadFile.
        AppDriver.signUp(server, "13800000041", "secret1");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void fifthStatisticsEventSendsTheBufferSigned() {
        Activity profile = Robolectric.buildActivity(AccountInfoActivity.class).setup().get();
        for (int i = 0; i < 5; i++) {
            // Each tap on the city row records one event with id 10006053.
            profile.findViewById(R.id.city_layout).performClick();
            AppDriver.idle(600);
        }
        // Nothing is received before the fifth event, so the first body holds the whole buffer.
        AppDriver.until(() -> !server.statisticsReceived().isEmpty());
        String body = server.statisticsReceived().get(0);
        // Splitting on the id gives one more piece than there are matches: 5 occurrences give 6
        // pieces, hence length minus one.
        assertEquals(5, body.split("\"eventId\":10006053").length - 1);
    }

    /** A screen whose start fails, as any screen's may. */
    public static class BrokenActivity extends PetstarActivity {
        @Override
        protected void onSafeCreate(Bundle savedInstanceState) {
            super.onSafeCreate(savedInstanceState);
            throw new IllegalStateException("broken");
        }
    }

    @Test
    public void screenExceptionIsWrittenToTheLogFile() throws Exception {
        Activity broken = Robolectric.buildActivity(BrokenActivity.class).setup().get();
        // setup() returned without throwing, so the base activity caught the failure and finished
        // the screen.
        assertTrue(broken.isFinishing());
        StringBuilder log = new StringBuilder();
        // Every file in files/ychwlog is read and joined, so the check does not depend on which
        // file took the entry.
        for (File file : new File(RuntimeEnvironment.getApplication().getFilesDir(), "ychwlog").listFiles()) {
            log.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        }
        assertTrue(log.toString().contains("BrokenActivity onCreate Error"));
    }

    @Test
    public void uploadedFileIsServedAtTheReturnedUrl() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A real 64x64 JPEG gives the upload non-empty image bytes.
            Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        final AtomicReference<Object> done = new AtomicReference<>();
        UploadController.getInstance().uploadFile(AccountManager.getInstance().getLoginAccount(), UploadController.TYPE_IMAGE,
                UploadController.SERVICE_TYPE_COMMON, photo.getPath(), new Listener<UploadFileResultBean>() {
                    @Override
                    public void onNext(Controller controller, UploadFileResultBean result) {
                        done.set(result);
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        done.set(e);
                    }
                });
        // onError also fills done, so a failed upload ends the wait as well.
        AppDriver.until(() -> done.get() != null);
        String url = ((UploadFileResultBean) done.get()).url;
        assertTrue(url.startsWith(server.base() + "/files/"));
        // A separate OkHttp client fetches the URL directly, showing that the server kept the
        // uploaded bytes.
        okhttp3.Response served = new okhttp3.OkHttpClient().newCall(new okhttp3.Request.Builder().url(url).build()).execute();
        assertEquals(200, served.code());
        assertTrue(served.body().bytes().length > 0);
    }

    /** On a device older than Android 4.3, a complete trim in the background runs the service for 5 s. */
    @Test
    public void completeTrimInTheBackgroundOnOldAndroidRunsLowMemoryServiceFiveSeconds() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Clears earlier starts, so getNextStartedService below sees only what onTrimMemory
        // starts.
        app.clearStartedServices();
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT reads as JELLY_BEAN_MR1 only for the trim call. It is restored in finally, so
        // later code sees the real level even if the call throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.JELLY_BEAN_MR1);
        try {
            RuntimeEnvironment.getApplication().onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_COMPLETE);
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(LowMemoryService.class.getName(), app.getNextStartedService().getComponent().getClassName());
        // At 4.9 s the service must still be running. 200 ms more passes the 5 s mark, and by then
        // it must have been stopped.
        AppDriver.idle(4900);
        assertEquals(null, app.getNextStoppedService());
        AppDriver.idle(200);
        assertEquals(LowMemoryService.class.getName(), app.getNextStoppedService().getComponent().getClassName());
    }
}

/*
 * Checks push wiring after AppDriver.signUp. The XG token, or the MiPush registration id on a
 * phone whose brand is set to Xiaomi, reaches PetServer stored under the user's phone. Broadcasts
 * in the XG and MiPush message formats turn into a notification or a started screen. Taps are
 * replayed by building NotifitionBridgeActivity with the saved or started intent and reading the
 * screen it starts.
 */
package dravidor.client.android.hardware.library.push;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tencent.android.tpush.XGPushManager;
import com.xiaomi.mipush.sdk.MiPushMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBuild;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.ui.NotifitionBridgeActivity;
import dravidor.client.android.hardware.ui.login.LauncherActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/** Push registration at login (XG, MiPush on Xiaomi phones), XG text messages and Xiaomi notification taps. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private static final String PHONE = "13800000021";
    private PetServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void xgTokenOfTheLoginReachesTheServer() {
        AppDriver.signUp(server, PHONE, "secret1");
        // The token exists right after sign-up, but reaching the server takes longer, so the check
        // below polls.
        String token = RuntimeEnvironment.getApplication().getSharedPreferences("xgpush_stand_in", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(token);
        AppDriver.until(() -> token.equals(server.pushToken(PHONE)));
    }

    @Test
    public void xiaomiPhoneSetsTheUidAliasAndUploadsTheRegId() {
        // The brand is set before sign-up so that registration runs down the Xiaomi path.
        ShadowBuild.setBrand("Xiaomi");
        AppDriver.signUp(server, PHONE, "secret1");
        Context app = RuntimeEnvironment.getApplication();
        AppDriver.until(() -> server.pushToken(PHONE) != null);
        assertEquals(com.xiaomi.mipush.sdk.MiPushClient.getRegId(app), server.pushToken(PHONE));
        // The alias set for MiPush is the uid written as decimal text.
        assertEquals(String.valueOf(AccountManager.getInstance().getLoginAccount().getUid()),
                app.getSharedPreferences("mipush_stand_in", Context.MODE_PRIVATE).getString("alias", null));
    }

    @Test
    public void textMessageNotifiesAndTheTapOpensTheLauncher() {
        AppDriver.signUp(server, PHONE, "secret1");
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        AppDriver.idle(1000);
        // setPackage limits delivery to this app's receivers, and the content extra becomes the
        // notification's text.
        app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(app.getPackageName())
                .putExtra("title", "Walk time").putExtra("content", "Your pet waits"));
        // 2320 is the id the app posts this notification under.
        AppDriver.until(() -> Shadows.shadowOf(nm).getNotification(2320) != null);
        Notification notification = Shadows.shadowOf(nm).getNotification(2320);
        assertEquals("Your pet waits", Shadows.shadowOf(notification).getContentText().toString());

        // The saved intent is what the pending intent would fire, so building the bridge with it
        // replays the tap.
        Intent tap = Shadows.shadowOf(notification.contentIntent).getSavedIntent();
        Activity bridge = Robolectric.buildActivity(NotifitionBridgeActivity.class, tap).setup().get();
        // A plain notification tap is forwarded by the bridge to LauncherActivity.
        assertEquals(LauncherActivity.class.getName(), Shadows.shadowOf(bridge).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void clickedXiaomiMessageOpensItsTarget() {
        AppDriver.signUp(server, PHONE, "secret1");
        Application app = RuntimeEnvironment.getApplication();
        AppDriver.idle(1000);
        String page = server.base() + "/shop.html";
        app.sendBroadcast(new Intent("com.xiaomi.mipush.RECEIVE_MESSAGE").setPackage(app.getPackageName()).putExtra("message",
                new MiPushMessage("Sale", "Bowls -20%", "{\"p1\":\"youchong://shop/open?url=" + Uri.encode(page) + "\"}")));
        AppDriver.until(() -> Shadows.shadowOf(app).peekNextStartedActivity() != null);
        Intent tap = Shadows.shadowOf(app).getNextStartedActivity();
        // Handling the message starts the bridge activity, not the target screen directly.
        assertEquals(NotifitionBridgeActivity.class.getName(), tap.getComponent().getClassName());
        Intent target = Shadows.shadowOf(Robolectric.buildActivity(NotifitionBridgeActivity.class, tap).setup().get()).getNextStartedActivity();
        assertEquals(PublicWebViewActivity.class.getName(), target.getComponent().getClassName());
        // The bridge decodes the link and hands the page to the web view as its url extra.
        assertEquals(page, target.getStringExtra("url"));
    }
}

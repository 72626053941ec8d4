/*
 * Drives the launcher under Robolectric against a PetServer that each test starts in setUp and
 * stops in tearDown, and checks where a cold start leads. With no stored account, the launcher
 * hands over to StartActivity, and that screen's login button opens LoginActivity. After
 * AppDriver.signUp, the launcher goes straight to MainActivity. Every start idles 1500 ms before
 * AppDriver.next, so the launcher has already started its next screen when that screen is built.
 */
package dravidor.client.android.hardware.ui.login;

import android.app.Activity;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.bean.ConfigureBean;
import dravidor.client.android.hardware.library.store.local.sharepre.SystemPreferencesStore;
import dravidor.client.android.hardware.ui.main.MainActivity;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest {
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
    public void visitorStartEndsInStartScreenAndOpensLogin() {
        Activity launcher = AppDriver.launch();
        AppDriver.idle(1500);
        Activity start = AppDriver.next(launcher);
        assertEquals(StartActivity.class, start.getClass());
        assertTrue(AppDriver.visibleTexts(start).contains("[" + start.getString(R.string.start_login) + "]"));

        start.findViewById(R.id.start_login).performClick();
        Activity login = AppDriver.next(start);
        assertEquals(LoginActivity.class, login.getClass());
        assertFalse(login.isFinishing());
        assertEquals(View.VISIBLE, login.findViewById(R.id.login_button).getVisibility());
    }

    @Test
    public void storedAccountStartEndsInMainScreen() {
        // Signing up first leaves a logged-in account behind, and that account is what sends this
        // launch past the start screen.
        AppDriver.signUp(server, "13800000001", "secret1");
        Activity launcher = AppDriver.launch();
        AppDriver.idle(1500);
        Activity main = AppDriver.next(launcher);
        assertEquals(MainActivity.class, main.getClass());
        assertFalse(main.isFinishing());
    }

    @Test
    public void startKeepsTheServersLaunchAdForTheNextStart() {
        server.addAd(1, 1, server.base() + "/files/launch.png", server.base() + "/offer.html", "");
        Activity launcher = AppDriver.launch();
        // The ad is fetched in the background and saved in SystemPreferencesStore, so the test
        // polls the store instead of asserting right after launch.
        AppDriver.until(() -> SystemPreferencesStore.getInstance().getLaunchAd(launcher) != null);
        ConfigureBean ad = SystemPreferencesStore.getInstance().getLaunchAd(launcher);
        assertEquals(server.base() + "/files/launch.png", ad.ads.get(0));
        assertEquals(server.base() + "/offer.html", ad.redirectUrl);
    }
}

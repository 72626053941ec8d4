package dravidor.client.android.hardware.ui.main;

import android.app.Activity;
import android.support.v4.view.ViewPager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PetServer server;

    @Before
    public void setUp() {
        // finished screens are never destroyed here, so they would stay on the app's screen stack
        for (android.app.Activity a; (a = callara.client.android.utils.ActivitiesHelper.getInstance().getTopActivity()) != null; ) {
            callara.client.android.utils.ActivitiesHelper.getInstance().removeActivity(a);
        }
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    static MainActivity openMain(PetServer server) {
        AppDriver.signUp(server, "13800000002", "secret1");
        Activity launcher = AppDriver.launch();
        AppDriver.idle(1500);
        return (MainActivity) AppDriver.next(launcher);
    }

    @Test
    public void loggedInAccountSwitchesTabs() {
        MainActivity main = openMain(server);
        ViewPager pager = main.findViewById(R.id.main_switcher);
        AppDriver.idle(500);
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.homePage).isSelected());

        main.findViewById(R.id.me).performClick();
        AppDriver.idle(500);
        assertEquals(2, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.me).isSelected());

        main.findViewById(R.id.homePage).performClick();
        AppDriver.idle(500);
        assertEquals(0, pager.getCurrentItem());
    }
}

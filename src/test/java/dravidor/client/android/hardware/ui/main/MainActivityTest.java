/*
 * Tests the main screen reached after sign-up: switching tabs, starting directly on the Me tab,
 * pressing back twice to exit, the device cards, the ad banner, and the mall tab under a Chinese
 * locale. Every test signs up the same phone number through openMain against a new PetServer.
 * setUp first empties the app's screen stack, and tearDown stops the server. The pager pages are 0
 * for home, 1 for mall and 2 for me.
 */
package dravidor.client.android.hardware.ui.main;

import android.app.Activity;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.ui.bowl.BowlMainActivity;
import dravidor.client.android.hardware.ui.pet.me.AddPetActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewActivity;
import dravidor.client.android.hardware.ui.webview.PublicWebViewFragment;

import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private PetServer server;

    @Before
    public void setUp() {
        // finished screens are never destroyed here, so they would stay on the app's screen stack
        for (android.app.Activity a; (a = callara.client.android.utils.ActivitiesHelper.getInstance().getTopActivity()) != null; ) {
            // Each pass removes the current top, so the loop ends when getTopActivity returns
            // null.
            callara.client.android.utils.ActivitiesHelper.getInstance().removeActivity(a);
        }
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Launches the app for a new sign-up; the 1500 ms idle gives the launcher time to start its
     * next screen, which the cast below requires to be MainActivity.
     */
    static MainActivity openMain(PetServer server) {
        AppDriver.signUp(server, "13800000002", "secret1");
        Activity launcher = AppDriver.launch();
        AppDriver.idle(1500);
        return (MainActivity) AppDriver.next(launcher);
    }

    @Test
    public void loggedInAccountSwitchesTabs() {
        MainActivity main = openMain(server);
        assertFalse(main.isFinishing());
        ViewPager pager = main.findViewById(R.id.main_switcher);
        AppDriver.idle(500);
        // Page 0 is the home tab, which is selected on start.
        assertEquals(0, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.homePage).isSelected());
        TextView cardTip = main.findViewById(R.id.beibei_tip_tv);
        AppDriver.until(() -> main.getString(R.string.pet_text_374).equals(cardTip.getText().toString()));

        main.findViewById(R.id.me).performClick();
        AppDriver.idle(500);
        // Tapping Me moves the pager to page 2 and selects that tab.
        assertEquals(2, pager.getCurrentItem());
        assertTrue(main.findViewById(R.id.me).isSelected());
        // the uid the server gave at sign-up, and its empty pet list
        String uid = String.valueOf(main.getLoginAccount().getUid());
        AppDriver.until(() -> uid.equals(((TextView) main.findViewById(R.id.uid)).getText().toString()));
        AppDriver.until(() -> main.getString(R.string.pet_text_491).equals(((TextView) main.findViewById(R.id.my_pet_tip)).getText().toString()));

        main.findViewById(R.id.homePage).performClick();
        AppDriver.idle(500);
        assertEquals(0, pager.getCurrentItem());
    }

    @Test
    public void startAskingForTheMeTabShowsTheMePage() {
        MainActivity main = openMain(server);
        // launchToMe starts a second MainActivity from main, which AppDriver.next then builds.
        MainActivity.launchToMe(main);
        MainActivity me = (MainActivity) AppDriver.next(main);
        AppDriver.idle(500);
        assertEquals(2, ((ViewPager) me.findViewById(R.id.main_switcher)).getCurrentItem());
        assertTrue(me.findViewById(R.id.me).isSelected());
    }

    @Test
    public void secondBackWithinASecondExits() {
        MainActivity main = openMain(server);
        main.onBackPressed();
        // The first back press only shows the pet_text_243 toast; the second, right after it,
        // finishes the screen.
        assertEquals(main.getString(R.string.pet_text_243), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void deviceCardWithoutPetOffersAddPetThenOpensTheDeviceHome() {
        MainActivity main = openMain(server);
        AppDriver.idle(500);
        // With no pet yet, the card opens a dialog whose positive button starts AddPetActivity
        // with isHardware set to true.
        main.findViewById(R.id.beibei_layout).performClick();
        AppDriver.idle(100);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Activity add = AppDriver.next(main);
        assertEquals(AddPetActivity.class, add.getClass());
        assertTrue(add.getIntent().getBooleanExtra("isHardware", false));

        // once the account has a pet, the card opens the device's home
        AtomicReference<Object> added = new AtomicReference<>();
        PetController.getInstance().addPet(main.getLoginAccount(), "Lucky", "", 1, 101, "2020-3-7", new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean result) {
                added.set(result);
            }
        });
        AppDriver.until(() -> added.get() != null);
        // The idle gives the main screen time after the pet is added, before the bowl card is
        // tapped.
        AppDriver.idle(600);
        main.findViewById(R.id.bowl_layout).performClick();
        Activity bowl = AppDriver.next(main);
        assertEquals(BowlMainActivity.class, bowl.getClass());
        assertFalse(bowl.isFinishing());
        // The bowl home must list the pet that was just added.
        AppDriver.until(() -> AppDriver.visibleTexts(bowl).contains("Lucky"));
    }

    @Test
    public void homeAdBannerTapOpensItsPage() {
        server.addAd(203, 1, server.base() + "/ad.png", server.base() + "/offer.html", "Offer");
        MainActivity main = openMain(server);
        assertFalse(main.isFinishing());
        View ads = main.findViewById(R.id.ad_view);
        AppDriver.until(() -> ads.getVisibility() == View.VISIBLE);
        // The banner gets a manual measure and a 480 by 200 layout so that its pager has child
        // pages; the first of those is tapped.
        ads.measure(0, 0);
        ads.layout(0, 0, 480, 200);
        ViewGroup pager = (ViewGroup) ((ViewGroup) ads).getChildAt(0);
        pager.getChildAt(0).performClick();
        Activity page = AppDriver.next(main);
        assertEquals(PublicWebViewActivity.class, page.getClass());
        // The banner opens a web screen whose url extra is the ad's link.
        assertEquals(server.base() + "/offer.html", page.getIntent().getStringExtra("url"));
    }

    @Test
    @Config(qualifiers = "zh-rCN")
    public void chinaAccountOpensTheMallTab() {
        // The default Locale is set to simplified Chinese along with the zh-rCN resource
        // qualifier, and it is restored in finally so that later tests in the same JVM keep the
        // old one.
        Locale before = Locale.getDefault();
        Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
        try {
            MainActivity main = openMain(server);
            assertFalse(main.isFinishing());
            AppDriver.idle(500);
            View mall = main.findViewById(R.id.mall);
            assertEquals(View.VISIBLE, mall.getVisibility());
            mall.performClick();
            AppDriver.idle(500);
            ViewPager pager = main.findViewById(R.id.main_switcher);
            assertEquals(1, pager.getCurrentItem());
            // The adapter's page 1 is the mall's web fragment.
            PublicWebViewFragment shop = (PublicWebViewFragment) ((MainActivity.TabFragmentAdapter) pager.getAdapter()).getItem(1);
            ViewGroup web = shop.getView().findViewById(R.id.webLayout);
            String url = org.robolectric.Shadows.shadowOf((android.webkit.WebView) web.getChildAt(0)).getLastLoadedUrl();
            // The mall fragment's WebView is the first child of webLayout, and its last loaded URL
            // must begin with the shop page; anything after that, such as a query, is allowed.
            assertTrue(url, url.startsWith("https://mall.example/shop/index.html"));
        } finally {
            Locale.setDefault(before);
        }
    }
}

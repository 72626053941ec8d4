/*
 * Robolectric tests of PublicWebViewActivity, opened by tapping a home ad put on a PetServer: the
 * common parameters appended to the loaded address, youchong shop links loading in the same
 * WebView, share links opening a five-platform panel where WeChat shows a dialog, tel links
 * starting a dialer, and unknown youchong links doing nothing. Links are followed by calling the
 * screen's WebViewClient directly, since Robolectric's WebView loads no pages and only records the
 * last address.
 */
package dravidor.client.android.hardware.ui.webview;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.PopupWindow;

import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;


import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PublicWebViewActivityTest {
    /**
     * Has no query string, so the app's parameters join with '?'; the shop test uses a target that
     * already has a query, where they join with '&'.
     */
    private static final String PAGE = "http://web.petdevice.example/shop/index.html";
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
    public void homeAdOpensPageWithCommonParams() {
        // The content Shop is expected among the page screen's visible texts.
        Activity page = openFromHomeAd(1, PAGE, "Shop");
        String loaded = Shadows.shadowOf(webView(page)).getLastLoadedUrl();
        // startsWith, because nothing after the session key is checked; loaded is the failure
        // message.
        assertTrue(loaded, loaded.startsWith(PAGE + "?petVer=121&petPlat=1&sessionKey="
                + AccountManager.getInstance().getLoginAccount().getSessionKey()));
        assertTrue(AppDriver.visibleTexts(page).contains("Shop"));
    }

    @Test
    public void shopLinkOpensPageInAppWebView() {
        String target = "http://127.0.0.1/goods.html?id=7";
        // Uri.encode keeps the target's ? and = inside the url parameter; the page loads the
        // decoded target with the common parameters after '&'.
        Activity page = openFromHomeAd(2, "youchong://shop/open?url=" + Uri.encode(target), "");
        assertTrue(Shadows.shadowOf(webView(page)).getLastLoadedUrl().startsWith(target + "&petVer=121&petPlat=1"));
    }

    @Test
    public void shareLinkOpensSharePanelAndWechatAsksForTheApp() {
        Activity page = openFromHomeAd(1, PAGE, "Shop");
        // follow gives true when the screen's client takes the link itself instead of letting the
        // WebView load it.
        assertTrue(follow(page, "youchong://sns/shareNew?title=Bobo&content=Walks&icon=&url=" + Uri.encode(PAGE) + "&sinaIcon="));
        PopupWindow panel = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(panel.isShowing());
        List<String> platforms = texts(panel.getContentView());
        // Five platform buttons, each a TextView child of the panel content.
        assertEquals(5, platforms.size());
        assertTrue(platforms.contains(page.getString(R.string.share_wechat)));

        ViewGroup buttons = (ViewGroup) panel.getContentView();
        // texts keeps child order, so the WeChat label's index is its button's index.
        buttons.getChildAt(platforms.indexOf(page.getString(R.string.share_wechat))).performClick();
        AppDriver.idle(100);
        assertFalse(panel.isShowing());
        MaterialDialog missing = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(missing.isShowing());
        assertEquals(page.getString(R.string.pet_text_1362), missing.getTitleView().getText().toString());
    }

    @Test
    public void telLinkOpensDialer() {
        // A made-up dialer activity with a VIEW filter for tel gives the intent something to
        // resolve to in Robolectric's package manager.
        ComponentName dialer = new ComponentName("com.example.dialer", "com.example.dialer.Dial");
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("tel");
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(dialer);
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(dialer, filter);
        Activity page = openFromHomeAd(1, PAGE, "Shop");
        assertTrue(follow(page, "tel:10086"));
        Intent started = Shadows.shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("tel:10086", started.getDataString());
    }

    @Test
    public void linkWithNoHandlerDoesNothing() {
        Activity page = openFromHomeAd(1, PAGE, "Shop");
        // With checkActivities on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the test also fails if the app tries to start one for the
        // unknown link.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(follow(page, "youchong://nohandler/open?url=" + Uri.encode(PAGE)));
        AppDriver.idle(100);
        assertNull(Shadows.shadowOf(page).getNextStartedActivity());
        assertNull(Shadows.shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        assertFalse(page.isFinishing());
    }

    /** Signs up, puts one home ad on the server, starts the app and taps the ad; returns the web page screen. */
    private Activity openFromHomeAd(int openType, String redirect, String content) {
        // The ad is on the server before sign-up and launch, so the main screen's ad view shows it
        // once loaded.
        server.addAd(203, openType, "http://127.0.0.1/ad.png", redirect, content);
        AppDriver.signUp(server, "13800000021", "secret1");
        Activity launcher = AppDriver.launch();
        // A one-element array lets the lambda store the screen, as captured locals must be
        // effectively final.
        Activity[] main = new Activity[1];
        // Polls next until the launcher has started the main screen.
        AppDriver.until(() -> (main[0] = AppDriver.next(launcher)) != null);
        View ads = main[0].findViewById(R.id.ad_view);
        // Waits until the ad view is visible and its ViewPager holds a page, then clicks that
        // first page.
        AppDriver.until(() -> ads.getVisibility() == View.VISIBLE && ((ViewPager) ((ViewGroup) ads).getChildAt(0)).getChildCount() > 0);
        ((ViewGroup) ((ViewGroup) ads).getChildAt(0)).getChildAt(0).performClick();
        Activity page = AppDriver.next(main[0]);
        assertEquals(PublicWebViewActivity.class, page.getClass());
        return page;
    }

    /** What the WebView does when the page follows a link: it asks the screen's WebViewClient. */
    private static boolean follow(Activity page, String url) {
        WebView webView = webView(page);
        return Shadows.shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
    }

    private static WebView webView(Activity page) {
        // The WebView is child 0 of webLayout rather than a view with its own id.
        return (WebView) ((ViewGroup) page.findViewById(R.id.webLayout)).getChildAt(0);
    }

    /**
     * Each child of content must be a TextView, or the cast throws.
     */
    private static List<String> texts(View content) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < ((ViewGroup) content).getChildCount(); i++) {
            texts.add(((android.widget.TextView) ((ViewGroup) content).getChildAt(i)).getText().toString());
        }
        return texts;
    }
}

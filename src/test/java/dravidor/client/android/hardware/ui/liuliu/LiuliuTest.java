/*
 * Drives the Liuliu collar screens end to end under Robolectric. Each test starts a PetServer
 * through AppDriver, signs up a new account with one pet named Wangcai, and binds a StandInCollar
 * when asked. It then goes from the main screen into the Liuliu home and the screens that home
 * starts. Each next screen is built by hand from the intent the previous one started, using open,
 * and views are found by their shown text, using click and shows. Collar data reaches the server
 * only through the home's sync, so syncedHome seeds step records on a collar and checks that they
 * arrive before the tests that read them.
 */
package dravidor.client.android.hardware.ui.liuliu;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import android.support.v7.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import callara.client.android.exception.ClientException;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.LiuliuController;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.ui.liuliu.view.BasicMapView;
import dravidor.client.android.hardware.ui.liuliu.view.PooItemView;

import standin.PetServer;
import standin.StandInCollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that each list shows all its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LiuliuTest {
    /**
     * A new server for each test, started in setUp and stopped in tearDown; syncedHome and
     * activityCurveKeepsTheSamplesAfterTwoInOneSlot read the device records it holds.
     */
    private PetServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    /**
     * A Liuliu home left registered would reload its list on the next test's pet event and sync
     * that test's collar alongside the new one.
     */
    @After
    public void tearDown() {
        AppDriver.closeScreens();
        server.stop();
    }

    /** Signs up with one pet and opens the Liuliu home from the home card. */
    private Activity liuliuHome(String phone, StandInCollar collar) {
        // Every test signs up with its own phone number and the same password, so accounts never
        // collide between tests.
        AppDriver.signUp(server, phone, "secret1");
        // Holds either the Boolean result or the ClientException, so the wait below ends on
        // success and on failure alike; unlike bindCollar, the outcome is not checked here.
        final AtomicReference<Object> done = new AtomicReference<>();
        PetController.getInstance().addPet(AccountManager.getInstance().getLoginAccount(), "Wangcai", "", 1, 1, "2020-1-1", new Listener<Boolean>() {
            @Override
            public void onNext(Controller controller, Boolean ok) {
                done.set(ok);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                done.set(e);
            }
        });
        AppDriver.until(() -> done.get() != null);
        // The pet is bound before the app launches, so the home opens on a pet that already has a
        // collar.
        if (collar != null) {
            bindCollar(collar);
        }
        Activity launcher = AppDriver.launch();
        // The launcher starts the next screen by itself, and that screen can be taken with
        // AppDriver.next only once it has been started.
        AppDriver.until(() -> shadowOf(launcher).peekNextStartedActivity() != null);
        Activity main = AppDriver.next(launcher);
        // The Liuliu card on the main screen starts LiuliuMainActivity, which open then builds
        // from the started intent.
        main.findViewById(R.id.liuliu_layout).performClick();
        Activity home = open(main, LiuliuMainActivity.class);
        // The home counts as ready once the pet's name shows, which needs the pet list loaded from
        // the server.
        AppDriver.until(() -> shows(home, "Wangcai"));
        return home;
    }

    /** Binds the account's pet to the collar through the app's controller, as the bind screen does. */
    private void bindCollar(StandInCollar collar) {
        final AtomicReference<Object> done = new AtomicReference<>();
        // The MAC goes to the controller without colons, so AA:BB:CC:DD:EE:07 becomes
        // AABBCCDDEE07, while the collar name goes as is.
        LiuliuController.getInstance().bind(AccountManager.getInstance().getLoginAccount(), AccountManager.getInstance().getLoginAccount().getPets().get(0).id,
                collar.name, collar.mac.replace(":", ""), new Listener<Boolean>() {
                    @Override
                    public void onNext(Controller controller, Boolean ok) {
                        done.set(ok);
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        done.set(e);
                    }
                });
        AppDriver.until(() -> done.get() != null);
        // Binding must succeed: a false result or a stored exception fails the test at this point.
        assertEquals(Boolean.TRUE, done.get());
    }

    /** Builds the screen of the given class that {@code from} started, skipping system intents. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent;
        // getNextStartedActivity removes each intent it returns, so skipped intents, such as
        // implicit ones with no component, are gone for later calls too.
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                // setup runs create, start and resume, so the returned screen has its views built
                // and its loading begun.
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        // Reached when the queue runs empty with no intent for the asked class.
        throw new AssertionError(from.getClass().getSimpleName() + " started no " + type.getSimpleName());
    }

    /** Clicks the clickable view holding the shown text. */
    static void click(Activity activity, String text) {
        // Takes the first match of a depth-first walk in child order, so with duplicate texts the
        // one earliest in the tree wins.
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + AppDriver.describe(activity));
        }
        // The matched TextView may have no listener of its own, so the climb stops at the nearest
        // ancestor that has one, such as the list row holding it; the text must sit under such an
        // ancestor.
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    private static View find(View view, String text) {
        // The match is on the whole text, exactly; a partial text never matches.
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static boolean shows(Activity activity, String text) {
        // An exact match against the texts that AppDriver.visibleTexts reports for the screen.
        return AppDriver.visibleTexts(activity).contains(text);
    }

    /** Starts the app with a pet wearing a collar that logged 1200 and 834 steps this hour; the home syncs it. */
    private Activity syncedHome(String phone, StandInCollar collar) {
        // Rounds down to a whole minute, so 10:17:42 becomes 10:17:00, and the two records land at
        // 9:37 and 9:57.
        long now = System.currentTimeMillis() / 60000 * 60000;
        collar.addSteps(now - 40 * 60000, 1200).addSteps(now - 20 * 60000, 834);
        AppDriver.powerOn(collar);
        Activity home = liuliuHome(phone, collar);
        // The wait ends when the collar's record list is empty, that is, once the home's sync has
        // taken the records off it.
        AppDriver.until(() -> collar.records.isEmpty());
        // 2034 is 1200 + 834, the total of the two seeded records.
        AppDriver.until(() -> shows(home, "2034"));
        // A TreeMap equals any Map with the same entries, so this checks that the server holds
        // exactly these two records, keyed by their times.
        Map<Long, Integer> held = new TreeMap<>();
        held.put(now - 40 * 60000, 1200);
        held.put(now - 20 * 60000, 834);
        assertEquals(held, server.deviceRecords(collar.name));
        return home;
    }

    @Test
    public void choosePetWhenNoneIsBoundOpensBinding() {
        // The collar is powered on but never bound, so the bind screen started below finds it when
        // it scans.
        AppDriver.powerOn(new StandInCollar("pedo00", "AA:BB:CC:DD:EE:00"));
        Activity home = liuliuHome("13800000200", null);
        // With no collar bound, the walk button leads to choosing a pet rather than to the walk
        // screen.
        home.findViewById(R.id.tv_walk_pet).performClick();
        Activity choose = open(home, LiuliuChoosePetListActivity.class);
        click(choose, "Wangcai");
        Activity bind = open(choose, LiuliuBindActivity.class);
        assertFalse(bind.isFinishing());
        AppDriver.until(() -> shows(bind, "pedo00"));
    }

    @Test
    public void bindScannedCollarToPet() {
        StandInCollar collar = new StandInCollar("pedo01", "AA:BB:CC:DD:EE:01");
        AppDriver.powerOn(collar);
        // A second device named bowl01 is also in range; the bind list must leave it out and show
        // only pedo01.
        AppDriver.powerOn(new StandInCollar("bowl01", "AA:BB:CC:DD:EE:99"));
        Activity home = liuliuHome("13800000201", null);
        // On an unbound home, tapping the pet opens binding; on a bound one, as in
        // unbindFlashesTheCollarThenFreesIt, it opens unbinding.
        click(home, "Wangcai");
        Activity bind = open(home, LiuliuBindActivity.class);
        AppDriver.until(() -> shows(bind, "pedo01"));
        assertTrue(!shows(bind, "bowl01"));
        click(bind, "pedo01");
        Activity detail = open(bind, LiuliuBindDetailActivity.class);
        detail.findViewById(R.id.btn_sure).performClick();
        AppDriver.until(detail::isFinishing);
        // The collar's clock field must have been set while binding.
        assertTrue(collar.clock != null);
        AppDriver.until(() -> shows(home, home.getString(R.string.bound)));
    }

    @Test
    public void syncedStepsShowOnHomeAndDayDetail() {
        Activity home = syncedHome("13800000202", new StandInCollar("pedo02", "AA:BB:CC:DD:EE:02"));
        home.findViewById(R.id.tv_view_details).performClick();
        Activity detail = open(home, LiuliuWalkPetDetailActivity.class);
        AppDriver.until(() -> shows(detail, "2034"));
    }

    @Test
    public void syncWithCollarOutOfReachEndsInFailure() {
        // Bluetooth is on but this collar is never powered on, so the home's sync cannot reach it.
        AppDriver.bluetoothOn();
        Activity home = liuliuHome("13800000208", new StandInCollar("pedo08", "AA:BB:CC:DD:EE:08"));
        // The sync view showing marks that a sync began; after 10.5 s of idle time the home must
        // show the pet_text_2018 string.
        AppDriver.until(() -> home.findViewById(R.id.sync_view).getVisibility() == View.VISIBLE);
        AppDriver.idle(10500);
        assertTrue(shows(home, home.getString(R.string.pet_text_2018)));
    }

    @Test
    public void stepGoalIsKept() {
        Activity home = syncedHome("13800000203", new StandInCollar("pedo03", "AA:BB:CC:DD:EE:03"));
        home.findViewById(R.id.tv_view_details).performClick();
        Activity detail = open(home, LiuliuWalkPetDetailActivity.class);
        // The goal row shows the number joined to the step unit string; it reads 6000 before any
        // change.
        AppDriver.until(() -> shows(detail, "6000" + detail.getString(R.string.step)));
        detail.findViewById(R.id.layout_goal_step).performClick();
        Activity goal = open(detail, LiuliuGoalStepActivity.class);
        ((EditText) goal.findViewById(R.id.edt_goal_step)).setText("8000");
        goal.findViewById(R.id.done_button).performClick();
        AppDriver.until(goal::isFinishing);
        AppDriver.until(() -> shows(detail, "8000" + detail.getString(R.string.step)));
        // A new detail screen opened from the home checks that 8000 was kept, not only shown on
        // the first detail.
        home.findViewById(R.id.tv_view_details).performClick();
        Activity again = open(home, LiuliuWalkPetDetailActivity.class);
        AppDriver.until(() -> shows(again, "8000" + again.getString(R.string.step)));
    }

    @Test
    public void walkWithPooMarkShowsInReport() {
        Activity home = syncedHome("13800000204", new StandInCollar("pedo04", "AA:BB:CC:DD:EE:04"));
        home.findViewById(R.id.tv_walk_pet).performClick();
        Activity walk = open(home, LiuliuWalkPetActivity.class);
        AppDriver.idle(1000);
        // The same button begins the walk and, pressed again, ends it; the poo button pressed
        // between the two marks one poo.
        walk.findViewById(R.id.btn_begin_and_end_walk_pet).performClick();
        AppDriver.idle(1000);
        walk.findViewById(R.id.btn_poo_times).performClick();
        // The walk is timed by the phone's clock: let it last over a second.
        long begun = System.currentTimeMillis();
        AppDriver.until(() -> System.currentTimeMillis() - begun > 1500);
        walk.findViewById(R.id.btn_begin_and_end_walk_pet).performClick();
        // Ending the walk uploads it, and the upload_success toast marks that the upload finished.
        AppDriver.until(() -> walk.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        home.findViewById(R.id.tv_view_report).performClick();
        Activity report = open(home, LiuliuReportActivity.class);
        RecyclerView poos = report.findViewById(R.id.recycler_view);
        // Both empty-state labels hide only once the poo data and the walk data have loaded.
        AppDriver.until(() -> report.findViewById(R.id.no_poos_data_tv).getVisibility() == View.GONE);
        AppDriver.until(() -> report.findViewById(R.id.no_walk_pet_data_tv).getVisibility() == View.GONE);
        AppDriver.idle(100);
        // The tall screen set in the class config lets every row be laid out, so the last child is
        // today's row; its value is the single poo marked above.
        PooItemView today = (PooItemView) ((ViewGroup) poos.getChildAt(poos.getChildCount() - 1)).findViewById(R.id.poo_item_view);
        assertEquals("1", today.getValue());
    }

    @Test
    public void activityCurveKeepsTheSamplesAfterTwoInOneSlot() {
        // Two records in one five-minute slot, then one half an hour later.
        long slot = (System.currentTimeMillis() - 60 * 60000) / (5 * 60000) * (5 * 60000);
        // slot is an hour ago rounded down to five minutes: at 10:17 it is 9:15, so the records
        // fall at 9:15, 9:17 and 9:45.
        StandInCollar collar = new StandInCollar("pedo09", "AA:BB:CC:DD:EE:09")
                .addSteps(slot, 300).addSteps(slot + 2 * 60000, 200).addSteps(slot + 30 * 60000, 100);
        AppDriver.powerOn(collar);
        Activity home = liuliuHome("13800000209", collar);
        // All three records, including the two that share a slot, must reach the server before the
        // report is read.
        AppDriver.until(() -> server.deviceRecords(collar.name).size() == 3);
        home.findViewById(R.id.tv_view_report).performClick();
        Activity report = open(home, LiuliuReportActivity.class);
        AppDriver.until(() -> report.findViewById(R.id.no_act_data_tv).getVisibility() == View.GONE);
        // mPoints is read by reflection; the two records that share a slot give one point and the
        // later record another, so two points lie above zero.
        List<BasicMapView.Point> points = ReflectionHelpers.getField(report.findViewById(R.id.cubic_view), "mPoints");
        assertEquals(2, points.stream().filter(p -> p.y > 0).count());
    }

    @Test
    public void walkDetailShowsThePooTimesOfTheChosenDay() {
        AppDriver.bluetoothOn();
        Activity home = liuliuHome("13800000210", new StandInCollar("pedo10", "AA:BB:CC:DD:EE:10"));
        // getDayMills gives the start of the day holding the time, so today + 1000 is one second
        // into today, and subtracting 86400000 ms gives the same moment one day earlier.
        long today = dravidor.client.android.hardware.library.utils.PetTimeUtils.getDayMills(System.currentTimeMillis());
        // Each walk lasts 600000 ms, ten minutes; the poo values 60 and 120 (today) and 180 and
        // 240 (the day before) show on the detail as 00:01:00 through 00:04:00.
        walk(today + 1000, 60, 120);
        walk(today - 86400000L + 1000, 180, 240);
        home.findViewById(R.id.tv_view_details).performClick();
        Activity detail = open(home, LiuliuWalkPetDetailActivity.class);
        AppDriver.until(() -> shows(detail, "00:01:00") && shows(detail, "00:02:00"));
        detail.findViewById(R.id.rightTextView).performClick();
        // The right title button starts a calendar screen for a result; the test answers it
        // directly, with result code 1 and the day before's start in the time extra.
        Intent calendar = shadowOf(detail).getNextStartedActivityForResult().intent;
        shadowOf(detail).receiveResult(calendar, 1, new Intent().putExtra("time", today - 86400000L));
        AppDriver.until(() -> shows(detail, "00:03:00") && shows(detail, "00:04:00"));
    }

    /**
     * Uploads one walk directly through the controller; only onNext is overridden, so the wait
     * below ends only when onNext is called.
     */
    private void walk(long begin, Integer... poos) {
        final AtomicReference<Object> done = new AtomicReference<>();
        LiuliuController.getInstance().uploadWalkInfo(AccountManager.getInstance().getLoginAccount(), AccountManager.getInstance().getLoginAccount().getPets().get(0).id,
                begin, begin + 600000, 600, java.util.Arrays.asList(poos), new Listener<Boolean>() {
                    @Override
                    public void onNext(Controller controller, Boolean ok) {
                        done.set(ok);
                    }
                });
        AppDriver.until(() -> done.get() != null);
    }

    @Test
    public void stepRankListsThePet() {
        Activity home = syncedHome("13800000205", new StandInCollar("pedo05", "AA:BB:CC:DD:EE:05"));
        home.findViewById(R.id.tv_view_details).performClick();
        Activity detail = open(home, LiuliuWalkPetDetailActivity.class);
        // Both rows show until the walk info arrives; a rank then hides the no-data row.
        AppDriver.until(() -> detail.findViewById(R.id.tv_step_rank_no_data).getVisibility() == View.GONE);
        detail.findViewById(R.id.layout_step_rank).performClick();
        Activity ranks = open(detail, LiuliuStepRankActivity.class);
        // The head item (the pet's own rank from the detail) and the server's rank row for the pet.
        AppDriver.until(() -> AppDriver.visibleTexts(ranks).stream().filter("Wangcai"::equals).count() == 2);
    }

    @Test
    public void settingsOpenThePagesTheServerNames() {
        // The server names an about page and gives an empty value for the buy page; the setting
        // screen must then show the about row and hide the buy row.
        server.setLiuliuPages(server.base() + "/liuliu/about.html", "");
        Activity home = liuliuHome("13800000206", null);
        home.findViewById(R.id.rightTextView).performClick();
        Activity setting = open(home, LiuliuSettingActivity.class);
        AppDriver.until(() -> setting.findViewById(R.id.about_liuliu_layout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, setting.findViewById(R.id.buy_liuliu_layout).getVisibility());
        setting.findViewById(R.id.about_liuliu_layout).performClick();
        // The about row starts a screen whose url extra is the page that the server named.
        assertEquals(server.base() + "/liuliu/about.html", shadowOf(setting).getNextStartedActivity().getStringExtra("url"));
    }

    @Test
    public void unbindFlashesTheCollarThenFreesIt() {
        StandInCollar collar = new StandInCollar("pedo07", "AA:BB:CC:DD:EE:07");
        AppDriver.powerOn(collar);
        Activity home = liuliuHome("13800000207", collar);
        click(home, "Wangcai");
        Activity unbind = open(home, LiuliuUnBindActivity.class);
        // Opening the unbind screen lights the bound collar, and the test waits for light 1 before
        // it unbinds.
        AppDriver.until(() -> collar.light == 1);
        AppDriver.idle(500);
        unbind.findViewById(R.id.btn_unbind).performClick();
        // The confirm dialog needs a short idle to appear before it is read.
        AppDriver.idle(100);
        MaterialDialog confirm = (MaterialDialog) ShadowDialog.getLatestDialog();
        confirm.getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.until(unbind::isFinishing);
        // After unbinding, the home shows the pet_text_318 string in place of the bound state.
        AppDriver.until(() -> shows(home, home.getString(R.string.pet_text_318)));
    }
}

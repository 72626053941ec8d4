/*
 * Drives the smart-bowl screens under Robolectric on a tall screen, against a fresh PetServer and
 * bowls that AppDriver.powerOn makes reachable. Each test signs up with its own phone number and
 * adds the pet Mimi through call. Bound tests also bind the bowl through BowlController before
 * opening the bowl home from the main screen. Records put on a bowl with addRecord are read by the
 * home's sync, which empties the bowl and uploads them to the server; screens then show intake
 * worked out from them. Small helpers find and click views by visible text, hand results between
 * screens and read chart values by reflection.
 */
package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicReference;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.TimeUtils;
import callara.client.android.utils.code.HexString;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.BowlSettingBean;
import dravidor.client.android.hardware.library.ble.command.BowlCommandParser;
import dravidor.client.android.hardware.library.ble.command.CommandParser;
import dravidor.client.android.hardware.library.controller.BowlController;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.message.MessageReceiverImpl;
import dravidor.client.android.hardware.library.socket.bean.SocketMessage;

import standin.PetServer;
import standin.StandInBowl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A 400x2000 dp screen lays out long lists in full, so find, which skips hidden views, can reach
 * their rows.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class BowlTest {
    private PetServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        // Closes the screens left by this test before the server stops.
        AppDriver.closeScreens();
        server.stop();
    }

    /** Runs one controller call of the app and waits for its answer. */
    static Object call(java.util.function.Function<Listener<Boolean>, Controller> request) {
        // Holds the Boolean answer or the ClientException; the wait ends only when a non-null
        // value is stored.
        final AtomicReference<Object> done = new AtomicReference<>();
        request.apply(new Listener<Boolean>() {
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
        return done.get();
    }

    /** Signs up with one pet and returns the main screen started from the launcher. */
    private Activity signedInHome(String phone) {
        // Each test passes its own phone number, so accounts never collide between tests.
        AppDriver.signUp(server, phone, "secret1");
        // Every account here gets a single pet named Mimi.
        call(l -> PetController.getInstance().addPet(account(), "Mimi", "", 1, 1, "2020-1-1", l));
        Activity launcher = AppDriver.launch();
        AppDriver.idle(1500);
        return AppDriver.next(launcher);
    }

    static Account account() {
        return AccountManager.getInstance().getLoginAccount();
    }

    /** The bowl home of a signed-in account whose pet has the bowl bound (through the app's controller). */
    private Activity boundBowlHome(String phone, StandInBowl bowl) {
        Activity main = signedInHome(phone);
        // Binds the bowl to the first pet, with the MAC sent without colons, for example
        // "AA:BB:CC:DD:EE:04" becomes "AABBCCDDEE04".
        call(l -> BowlController.getInstance().deviceBind(account(), bowl.name, account().getPets().get(0).id, bowl.mac.replace(":", ""), l));
        main.findViewById(R.id.bowl_layout).performClick();
        Activity home = AppDriver.next(main);
        // The home is ready once it shows the bound string.
        AppDriver.until(() -> AppDriver.visibleTexts(home).contains(home.getString(R.string.bound)));
        return home;
    }

    @Test
    public void bindBowlFoundByScanThenSyncShowsTodaysIntake() {
        StandInBowl bowl = new StandInBowl("BOWL01", "AA:BB:CC:DD:EE:01");
        AppDriver.powerOn(bowl);
        Activity main = signedInHome("13800000101");
        main.findViewById(R.id.bowl_layout).performClick();
        Activity home = AppDriver.next(main);
        AppDriver.until(() -> find(home.getWindow().getDecorView(), "Mimi") != null);
        // Clicking a pet with no bowl opens the bind screen, which lists the bowls it finds by
        // name.
        click(home, "Mimi");
        Activity bind = AppDriver.next(home);
        AppDriver.until(() -> find(bind.getWindow().getDecorView(), "BOWL01") != null);
        click(bind, "BOWL01");
        // Choosing the bowl binds it, and the bind screen then closes.
        AppDriver.until(bind::isFinishing);
        AppDriver.until(() -> AppDriver.visibleTexts(home).contains(home.getString(R.string.bound)));
        // After binding, the bowl's clock field holds six entries.
        assertEquals(6, bowl.clock.length);
        // The home's own sync finds no records; a second home's sync would race it for the bowl.
        AppDriver.until(() -> AppDriver.visibleTexts(home).contains(home.getString(R.string.pet_text_2019)));

        // Finishing this home before opening another leaves a single screen to sync with the bowl.
        home.finish();
        long today = TimeUtils.getDayMills(System.currentTimeMillis());
        // Three records an hour apart today, reading 200, 150 and 120, give 80 eaten: 200 - 120,
        // or the drops 50 + 30.
        bowl.addRecord(today + 3600000, 200).addRecord(today + 2 * 3600000, 150).addRecord(today + 3 * 3600000, 120);
        // The records are copied before the sync empties the bowl's list. A TreeMap keyed by time
        // lets the upload be compared by content.
        Map<Long, Integer> held = new TreeMap<>();
        for (long[] record : bowl.records) {
            held.put(record[0], (int) record[1]);
        }
        main.findViewById(R.id.bowl_layout).performClick();
        Activity again = AppDriver.next(main);
        TextView eaten = (TextView) again.findViewById(R.id.eat_today_tv);
        // The second home's sync reads the three records and shows 80.
        AppDriver.until(() -> "80".equals(eaten.getText().toString()));
        assertTrue(bowl.records.isEmpty());
        // The server must now hold exactly the records that left the bowl.
        assertEquals(held, server.deviceRecords(bowl.name));
    }

    /** Clicks the shown view holding the text, or the nearest parent that takes clicks. */
    static void click(Activity activity, String text) {
        click(activity.getWindow().getDecorView(), text);
    }

    static void click(View root, String text) {
        AppDriver.idle(100);
        View view = find(root, text);
        // Walks up from the text to the nearest view with a click listener, such as the row that
        // holds a label.
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            // An AssertionError names the missing text, whether no visible view held it or no
            // ancestor took clicks.
            throw new AssertionError("no " + text);
        }
        view.performClick();
        AppDriver.idle(100);
    }

    private static View find(View view, String text) {
        // Hidden subtrees are skipped, so only text the user could see is matched.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void feedingPlanAndWeightShowInStatistics() {
        StandInBowl bowl = new StandInBowl("BOWL02", "AA:BB:CC:DD:EE:02");
        AppDriver.powerOn(bowl);
        Activity home = boundBowlHome("13800000102", bowl);
        home.findViewById(R.id.diet_monitoring_tv).performClick();
        Activity diet = AppDriver.next(home);
        // Gives the diet screen time to load before its views are clicked.
        AppDriver.idle(1000);
        diet.findViewById(R.id.dietary_range_layout).performClick();
        Activity plan = AppDriver.next(diet);
        ((EditText) plan.findViewById(R.id.up_float_value)).setText("30");
        ((EditText) plan.findViewById(R.id.down_float_value)).setText("60");
        plan.findViewById(R.id.rightTextView).performClick();
        AppDriver.until(plan::isFinishing);
        TextView range = (TextView) diet.findViewById(R.id.dietary_range_tv);
        AppDriver.until(() -> "30-60".equals(range.getText().toString()));

        AppDriver.idle(600);
        diet.findViewById(R.id.to_add_weigth_tv).performClick();
        Activity weight = AppDriver.next(diet);
        weight.findViewById(R.id.weight_layout).performClick();
        AppDriver.idle(100);
        android.widget.PopupWindow picker = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The second child of the picker popup holds the wheels. Setting wheels 0 and 2 to 4 and 5
        // makes the weight expected below, 4.5.
        ViewGroup wheels = (ViewGroup) ((ViewGroup) picker.getContentView()).getChildAt(1);
        ((android.widget.NumberPicker) wheels.getChildAt(0)).setValue(4);
        ((android.widget.NumberPicker) wheels.getChildAt(2)).setValue(5);
        click(picker.getContentView(), weight.getString(R.string.sure));
        weight.findViewById(R.id.save_btn).performClick();
        AppDriver.until(weight::isFinishing);
        AppDriver.idle(1000);
        diet.findViewById(R.id.weight_statistics_layout).performClick();
        Activity detail = AppDriver.next(diet);
        // The weight detail shows 4.5 at once, and the chart must draw it as well.
        assertEquals("4.5", ((TextView) detail.findViewById(R.id.current_weight_tv)).getText().toString());
        AppDriver.until(() -> chartValues(detail).contains("4.5"));
    }

    /** Presses the positive button of the dialog shown last. */
    static void confirm() {
        AppDriver.idle(100);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
    }

    /** Hands the result of {@code callee} back to the screen that started it for a result. */
    static void returnResult(Activity caller, Activity callee) {
        // Unlike BeiBeiTrackerTest.returnResult, this does not check that the callee has finished.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        AppDriver.idle(100);
    }

    /** Waits in real time, letting the main looper and the background work run. */
    static void settle(long millis) {
        // Waits in real time rather than on a condition, for uploads that leave nothing to poll
        // on.
        long end = System.currentTimeMillis() + millis;
        AppDriver.until(() -> System.currentTimeMillis() > end);
    }

    @Test
    public void replyWithBadCrcIsRefused() {
        StandInBowl bowl = new StandInBowl("BOWL03", "AA:BB:CC:DD:EE:03");
        // The bowl's reply to the get-record-count command is built directly, with no Bluetooth in
        // between.
        byte[] reply = bowl.answer(HexString.hexToBuffer(BowlCommandParser.getGetRecordCountCommand()));
        // An intact reply parses to a 36-character result.
        assertEquals(36, new CommandParser().parserResult(reply).length());
        // Flipping the lowest bit of byte 9 must make the parser return null.
        reply[9] ^= 1;
        assertNull(new CommandParser().parserResult(reply));
    }

    @Test
    public void unbindFromBowlHome() {
        StandInBowl bowl = new StandInBowl("BOWL04", "AA:BB:CC:DD:EE:04");
        AppDriver.powerOn(bowl);
        Activity home = boundBowlHome("13800000104", bowl);
        // With a bowl bound, clicking the pet opens the unbind screen instead of binding.
        click(home, "Mimi");
        Activity unbind = AppDriver.next(home);
        assertTrue(AppDriver.visibleTexts(unbind).contains("BOWL04"));
        unbind.findViewById(R.id.btn_unbind).performClick();
        confirm();
        AppDriver.until(unbind::isFinishing);
        // After unbinding, the home falls back to no_data and pet_text_318.
        AppDriver.until(() -> AppDriver.visibleTexts(home).contains(home.getString(R.string.no_data)));
        assertTrue(AppDriver.visibleTexts(home).contains(home.getString(R.string.pet_text_318)));
    }

    @Test
    public void choosePetForBowlOpensBinding() {
        AppDriver.powerOn(new StandInBowl("BOWL05", "AA:BB:CC:DD:EE:05"));
        Activity main = signedInHome("13800000105");
        main.findViewById(R.id.bowl_layout).performClick();
        Activity home = AppDriver.next(main);
        // With no bowl bound, the home shows no_data, and diet monitoring goes to the pet chooser.
        AppDriver.until(() -> AppDriver.visibleTexts(home).contains(home.getString(R.string.no_data)));
        home.findViewById(R.id.diet_monitoring_tv).performClick();
        Activity choose = AppDriver.next(home);
        assertEquals(BowlChoosePetListActivity.class, choose.getClass());
        click(choose, "Mimi");
        Activity bind = AppDriver.next(choose);
        assertEquals(BindBowlActivity.class, bind.getClass());
        assertFalse(bind.isFinishing());
        // The chosen pet reaches the bind screen as the serialized "petBean" extra.
        assertEquals("Mimi", ((dravidor.client.android.hardware.library.bean.PetBean) bind.getIntent().getSerializableExtra("petBean")).name);
        AppDriver.until(() -> find(bind.getWindow().getDecorView(), "BOWL05") != null);
    }

    @Test
    public void deleteOneDayOfFeedRecords() {
        Calendar cal = Calendar.getInstance();
        // Uses the first day of the current month at start of day. Its records are 200 then 150,
        // and the next day's are 140 then 100, one and two hours after midnight.
        cal.setTimeInMillis(TimeUtils.getDayMills(System.currentTimeMillis()));
        cal.set(Calendar.DAY_OF_MONTH, 1);
        long first = cal.getTimeInMillis();
        StandInBowl bowl = new StandInBowl("BOWL06", "AA:BB:CC:DD:EE:06");
        bowl.addRecord(first + 3600000, 200).addRecord(first + 7200000, 150)
                .addRecord(first + 86400000 + 3600000, 140).addRecord(first + 86400000 + 7200000, 100);
        AppDriver.powerOn(bowl);
        Activity home = boundBowlHome("13800000106", bowl);
        // The sync must have emptied the bowl, and settle gives the upload time to finish before
        // the detail screen loads.
        AppDriver.until(bowl.records::isEmpty);
        settle(1500);
        home.findViewById(R.id.daily_feed_detail_tv).performClick();
        Activity detail = AppDriver.next(home);
        // "100" is the next day's last record, so its showing means the day list has loaded.
        AppDriver.until(() -> find(detail.getWindow().getDecorView(), "100") != null);
        // The circle button switches the list into delete mode; the first day's row is then picked
        // by its formatted date.
        detail.findViewById(R.id.bowlDeleteCircleView).performClick();
        AppDriver.idle(1000);
        click(detail, TimeUtils.formatTime(first));
        detail.findViewById(R.id.delete_tv).performClick();
        confirm();
        AppDriver.until(() -> find(detail.getWindow().getDecorView(), "100") == null);
        // After deleting the first day in place, the total reads 50.
        assertEquals("50", ((TextView) detail.findViewById(R.id.total_consumption_tv)).getText().toString());
        assertNull(find(detail.getWindow().getDecorView(), TimeUtils.formatTime(first)));
        // Reopened, the day list is the server's: day 1 is gone, so day 2 counts only its own 140 -> 100.
        detail.finish();
        home.findViewById(R.id.daily_feed_detail_tv).performClick();
        Activity again = AppDriver.next(home);
        TextView total = (TextView) again.findViewById(R.id.total_consumption_tv);
        AppDriver.until(() -> "40".equals(total.getText().toString()));
        assertNull(find(again.getWindow().getDecorView(), TimeUtils.formatTime(first)));
    }

    @Test
    @Config(qualifiers = "zh-rCN-w400dp-h2000dp")
    public void chooseStapleFoodShowsInFoodStore() {
        StandInBowl bowl = new StandInBowl("BOWL07", "AA:BB:CC:DD:EE:07");
        AppDriver.powerOn(bowl);
        Activity home = boundBowlHome("13800000107", bowl);
        home.findViewById(R.id.diet_monitoring_tv).performClick();
        Activity diet = AppDriver.next(home);
        AppDriver.idle(1000);
        diet.findViewById(R.id.go_to_add_tv).performClick();
        Activity food = AppDriver.next(diet);
        // Waits until the screen's food list has loaded, read by reflection, before opening the
        // brand chooser.
        AppDriver.until(() -> org.robolectric.util.ReflectionHelpers.getField(food, "mBowlFoodListBean") != null);
        food.findViewById(R.id.current_food_brand_layout).performClick();
        Activity brand = AppDriver.next(food);
        // Acme is a brand from the server's food list.
        click(brand, "Acme");
        returnResult(food, brand);
        AppDriver.idle(600);
        food.findViewById(R.id.current_food_type_layout).performClick();
        Activity type = AppDriver.next(food);
        click(type, "Adult Dog Chicken");
        returnResult(food, type);
        ((EditText) food.findViewById(R.id.add_staple_food_etv)).setText("500");
        AppDriver.idle(600);
        food.findViewById(R.id.save_btn).performClick();
        AppDriver.until(food::isFinishing);
        TextView store = (TextView) diet.findViewById(R.id.food_store_tv);
        AppDriver.until(() -> "500".equals(store.getText().toString()));
        // The diet screen joins brand and type into one label.
        assertTrue(AppDriver.visibleTexts(diet).contains("Acme Adult Dog Chicken"));
    }

    @Test
    public void bowlWarningShowsOverTopScreen() {
        Activity main = signedInHome("13800000108");
        main.findViewById(R.id.bowl_layout).performClick();
        Activity home = AppDriver.next(main);
        SocketMessage warn = new SocketMessage();
        warn.setMessageID(81023);
        warn.setContentBody("{\"content\":\"Mimi ate too little today\"}");
        // The warning with message id 81023 goes straight to the receiver, with no socket
        // involved.
        MessageReceiverImpl.getInstance().onReceive(warn);
        AppDriver.idle(500);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Mimi ate too little today", dialog.getContentView().getText().toString());
        // The dialog is built on the bowl home, the screen on top, not on the main screen under
        // it.
        assertEquals(home, dialog.getBuilder().getContext());
    }

    @Test
    public void connectReminderSwitchIsKeptBySettings() {
        StandInBowl bowl = new StandInBowl("BOWL09", "AA:BB:CC:DD:EE:09");
        AppDriver.powerOn(bowl);
        Activity home = boundBowlHome("13800000109", bowl);
        home.findViewById(R.id.rightTextView).performClick();
        Activity settings = AppDriver.next(home);
        CompoundButton connect = (CompoundButton) settings.findViewById(R.id.connect_checkbox);
        // Waits until the settings have loaded with the connect reminder on.
        AppDriver.until(connect::isChecked);
        connect.performClick();
        settle(500);
        // The controller must already report the reminder as off.
        assertFalse(BowlController.getInstance().canSyncDataTip(account()));
        settings.finish();
        home.findViewById(R.id.rightTextView).performClick();
        Activity again = AppDriver.next(home);
        AppDriver.idle(1000);
        // A new settings screen reads back connect off and abnormal still on.
        assertFalse(((CompoundButton) again.findViewById(R.id.connect_checkbox)).isChecked());
        assertTrue(((CompoundButton) again.findViewById(R.id.abnormal_checkbox)).isChecked());
        AtomicReference<BowlSettingBean> kept = new AtomicReference<>();
        // The saved setting is read back through the controller.
        BowlController.getInstance().getSetting(account(), new Listener<BowlSettingBean>() {
            @Override
            public void onNext(Controller controller, BowlSettingBean setting) {
                kept.set(setting);
            }
        });
        AppDriver.until(() -> kept.get() != null);
        // The mask 5 keeps bits 0 and 2, so 4 means bit 2 set and bit 0 clear, whatever the other
        // bits hold.
        assertEquals("connect off (bit 2 set), abnormal on (bit 0 clear)", 4, kept.get().value & 5);
    }

    @Test
    public void dietStatisticsDetailShowsIntakeAndPlan() {
        StandInBowl bowl = new StandInBowl("BOWL10", "AA:BB:CC:DD:EE:10");
        long today = TimeUtils.getDayMills(System.currentTimeMillis());
        // Two records today, 200 then 130, so the chart must show 70 eaten.
        bowl.addRecord(today + 3600000, 200).addRecord(today + 7200000, 130);
        AppDriver.powerOn(bowl);
        Activity home = boundBowlHome("13800000110", bowl);
        AppDriver.until(bowl.records::isEmpty);
        // A feed range of 40 to 90 is set directly, and the detail screen shows it as "40-90".
        call(l -> BowlController.getInstance().setFeedSetting(account(), account().getPets().get(0).id, 40, 90, l));
        settle(1500);
        home.findViewById(R.id.diet_monitoring_tv).performClick();
        Activity diet = AppDriver.next(home);
        AppDriver.idle(1000);
        diet.findViewById(R.id.diet_statistics_layout).performClick();
        Activity detail = AppDriver.next(diet);
        TextView range = (TextView) detail.findViewById(R.id.dietary_range_tv);
        AppDriver.until(() -> "40-90".equals(range.getText().toString()));
        AppDriver.until(() -> chartValues(detail).contains("70"));
    }

    /** The values the screen's line chart draws for its laid-out days. */
    private static List<Object> chartValues(Activity screen) {
        List<Object> values = new ArrayList<>();
        // Reads the private mValue of every LineChartItemView laid out on the screen.
        for (View day : all(screen.getWindow().getDecorView(), dravidor.client.android.hardware.ui.bowl.view.LineChartItemView.class, new ArrayList<>())) {
            values.add(org.robolectric.util.ReflectionHelpers.getField(day, "mValue"));
        }
        return values;
    }

    @Test
    @Config(qualifiers = "zh-rCN-w400dp-h2000dp")
    public void stapleFoodEntryOpensShopPage() {
        StandInBowl bowl = new StandInBowl("BOWL11", "AA:BB:CC:DD:EE:11");
        AppDriver.powerOn(bowl);
        Activity home = boundBowlHome("13800000111", bowl);
        home.findViewById(R.id.staple_food_tv).performClick();
        Activity web = AppDriver.next(home);
        AppDriver.idle(1000);
        assertEquals(dravidor.client.android.hardware.ui.webview.PublicWebViewActivity.class, web.getClass());
        // The first WebView in the page is the one whose last loaded URL is checked.
        View view = all(web.getWindow().getDecorView(), android.webkit.WebView.class, new ArrayList<>()).get(0);
        // The shop URL carries the account's current session key as its last parameter.
        assertEquals("http://web.petdevice.example/shop/hotFood.html?petVer=121&petPlat=1&sessionKey=" + account().getSessionKey(),
                shadowOf((android.webkit.WebView) view).getLastLoadedUrl());
    }

    /** Adds every view of the type under {@code view} to {@code found}. */
    private static List<View> all(View view, Class<? extends View> type, List<View> found) {
        // The root itself is included, and the search ignores visibility, unlike find.
        if (type.isInstance(view)) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all(((ViewGroup) view).getChildAt(i), type, found);
        }
        return found;
    }
}

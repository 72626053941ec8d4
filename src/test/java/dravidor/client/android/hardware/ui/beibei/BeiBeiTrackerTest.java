/*
 * Drives the tracker screens of the app under Robolectric against a fresh PetServer per test. Pets
 * and bindings are made through the app's own controllers, and await turns each asynchronous call
 * into a blocking one. Screens are then opened from the launcher, and the tests check what they
 * show or what they start. Chains of screens are walked with open and AppDriver.next, and results
 * are handed back with returnResult, innermost screen first. Positions, socket notices and the
 * phone's GPS are injected with trackerReport, notice and phoneFix. App singletons outlive a test
 * (open-screen list, walk, Bluetooth scan, cached lists), so tearDown clears what it can and
 * settle waits out cached answers.
 */
package dravidor.client.android.hardware.ui.beibei;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.ActivitiesHelper;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.DeviceInfoBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.ui.beibei.manager.HardwareManager;
import dravidor.client.android.hardware.ui.qrcode.CaptureActivity;

import standin.PetServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The BeiBei tracker screens, reached from the launcher through the home card. */
@RunWith(RobolectricTestRunner.class)
public class BeiBeiTrackerTest {
    /**
     * Every tracker bound to the first pet uses this IMEI, and server calls such as trackerReport
     * and trackerRealTime look the tracker up by it.
     */
    static final String IMEI = "860000000000001";
    /**
     * These are integer coordinates in the form trackerReport takes; the live-location test
     * expects them shown as 39.90000N, 116.40000E, that is, divided by a million.
     */
    static final long LAT = 39900000, LNG = 116400000;
    private PetServer server;

    @Before
    public void setUp() {
        // A new server per test means pets, bindings and reports never carry over on the server
        // side; only the app's caches can.
        server = AppDriver.startServer();
        // Signing up sets the login account that every controller call below reads through
        // getLoginAccount. All tests of this class share this phone number.
        AppDriver.signUp(server, "13800000006", "secret6");
    }

    @After
    public void tearDown() {
        // The screens of this test stay in the app's static list of open screens; the launcher
        // of the next test would bring them back instead of opening the main screen.
        for (Activity a : ActivitiesHelper.getInstance().getTargetActivity(Activity.class)) {
            // Without this removal, the screens stay in ActivitiesHelper's static list for the
            // next test.
            ActivitiesHelper.getInstance().removeActivity(a);
        }
        // A walk or Bluetooth scan started by a test lives on the HardwareManager singleton and
        // would keep running into the next test if not stopped here.
        HardwareManager.getInstance().stopWalk();
        HardwareManager.getInstance().stopScanBluetoothDevice();
        server.stop();
    }

    /** Runs a controller call and waits for its answer (the result, or the ClientException). */
    static <T> Object await(Function<Listener<T>, Controller> call) {
        // Stays null until the listener answers, then holds either the result or the
        // ClientException.
        AtomicReference<Object> done = new AtomicReference<>();
        call.apply(new Listener<T>() {
            @Override
            public void onNext(Controller controller, T result) {
                // A null result is stored as Boolean.TRUE, so the wait below also ends for calls
                // whose success carries no value.
                done.set(result == null ? Boolean.TRUE : result);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                done.set(e);
            }
        });
        // AppDriver.until polls the condition; the answer only arrives if that loop lets the app's
        // main looper and background work run.
        AppDriver.until(() -> done.get() != null);
        // A failure is returned, not thrown, so the caller must check for ClientException; bind's
        // result, for example, is ignored by boundPet.
        return done.get();
    }

    /** Adds a pet through the app's controller and returns its id. */
    static long addPet(String name) {
        return addPet(name, "");
    }

    static long addPet(String name, String icon) {
        // The pet is added with the fixed values 1, 1 and a birth date; the wait ends on success
        // or error alike.
        BeiBeiTrackerTest.<Boolean>await(l -> PetController.getInstance().addPet(AccountManager.getInstance().getLoginAccount(),
                name, icon, 1, 1, "2015-3-1", l));
        // This returns the first pet of the account, which is the new one only while the account
        // had no pets. That is why choosingTheShownPetAgainKeepsItsLiveLocation looks the second
        // pet up by name.
        return AccountManager.getInstance().getLoginAccount().getPets().get(0).id;
    }

    static Object bind(long petId, String code) {
        // Binds the class IMEI to petId with the given code. In
        // trackerIsBoundByImeiAndCodeAndAWrongCodeIsRefused the server accepts "1234" and refuses
        // "9999".
        return BeiBeiTrackerTest.<DeviceInfoBean>await(l -> HardwareController.getInstance().deviceBind(
                AccountManager.getInstance().getLoginAccount(), IMEI, code, 1, petId, l));
    }

    /** A pet whose tracker is bound and has reported a fix with 80% battery. */
    long boundPet() {
        long petId = addPet("Bobo");
        bind(petId, "1234");
        // The report carries the current time and the value 80, which
        // trackerHomeShowsTheBoundDevice reads as online with 80% battery.
        server.trackerReport(IMEI, "AA:BB:CC:DD:EE:01", System.currentTimeMillis(), LAT, LNG, 20, 1, 80, 0);
        return petId;
    }

    /** From the launcher to the tracker home, through the home card; waits for the pet list. */
    static Activity openTrackerHome() {
        Activity launcher = AppDriver.launch();
        // Gives the launcher time to start the main screen before next looks for it.
        AppDriver.idle(1500);
        Activity main = AppDriver.next(launcher);
        AppDriver.idle(500);
        // The home card is the beibei_layout view on the main screen.
        main.findViewById(R.id.beibei_layout).performClick();
        Activity home = AppDriver.next(main);
        assertEquals(HardwareMainActivity.class, home.getClass());
        // This waits for a pet named Bobo, so every test that calls this must have added a pet
        // with that name.
        AppDriver.until(() -> AppDriver.visibleTexts(home).contains("Bobo"));
        settle();
        return home;
    }

    /**
     * Lets the screen's requests answer: a list may first come from the app's cache (filled by an
     * earlier test with the same ids), then from the server.
     */
    static void settle() {
        // A fixed 1.5 s of real time rather than a condition, because the cached answer and the
        // server's answer can show the same text.
        long end = System.currentTimeMillis() + 1500;
        AppDriver.until(() -> System.currentTimeMillis() > end);
    }

    /** Clicks a view of the screen and builds the screen it starts. */
    static Activity open(Activity from, int id) {
        from.findViewById(id).performClick();
        // AppDriver.next builds the screen that the click started.
        Activity next = AppDriver.next(from);
        settle();
        return next;
    }

    /** Hands a finished screen's result back to the screen that started it for a result. */
    static void returnResult(Activity parent, Activity child) {
        // The child must already be finishing, or its result code and data are not final.
        assertTrue(child.isFinishing());
        // Delivers the child's starting intent, result code and result data to the parent's
        // onActivityResult, as Android would when the child closes.
        Shadows.shadowOf(parent).receiveResult(child.getIntent(), Shadows.shadowOf(child).getResultCode(),
                Shadows.shadowOf(child).getResultIntent());
        AppDriver.idle(500);
    }

    static MaterialDialog dialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns null when the latest dialog is not a MaterialDialog or is no longer showing, so
        // callers can poll until a new one appears.
        return d instanceof MaterialDialog && d.isShowing() ? (MaterialDialog) d : null;
    }

    static String dialogText() {
        MaterialDialog d = dialog();
        // Also returns null when the dialog has no content view, so a condition like
        // "x".equals(dialogText()) can be polled without a null check.
        return d == null || d.getContentView() == null ? null : d.getContentView().getText().toString();
    }

    static String text(Activity a, int id) {
        // This throws ClassCastException if the id is not a TextView.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void trackerHomeShowsTheBoundDevice() {
        boundPet();
        Activity home = openTrackerHome();
        // The pet_text_104 string appears on the home only once a tracker is bound.
        assertTrue(AppDriver.visibleTexts(home).contains(home.getString(R.string.pet_text_104)));
        // Only an online device's row hides the offline overlay and picks the battery icon (80% -> icon4).
        assertEquals(View.GONE, home.findViewById(R.id.offline_view).getVisibility());
        // The check goes by the resource id the drawable was created from, not by comparing
        // images.
        assertEquals(R.drawable.location_power_icon4, Shadows.shadowOf(
                ((android.widget.ImageView) home.findViewById(R.id.power_state)).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void unboundPetIsBoundFromTheChooserThenItsTrackOpens() {
        // The pet has no tracker, so the track button leads to the pet chooser instead of the
        // track.
        addPet("Bobo");
        Activity home = openTrackerHome();
        Activity chooser = open(home, R.id.track_layout);
        assertEquals(HardwareChoosePetListActivity.class, chooser.getClass());
        android.widget.ListView list = chooser.findViewById(R.id.recycler_view);
        // Row 0 is the only pet, Bobo.
        list.getChildAt(0).performClick();
        Activity illustration = AppDriver.next(chooser);
        Activity capture = open(illustration, R.id.bind_button);
        ((TextView) capture.findViewById(R.id.scan_text)).setText(IMEI + ",1234");
        capture.findViewById(R.id.bind).performClick();
        AppDriver.until(capture::isFinishing);
        // The report comes after binding and before the results are returned, so the track screen
        // that opens at the end finds a position to show.
        server.trackerReport(IMEI, "", System.currentTimeMillis(), LAT, LNG, 20, 1, 80, 0);
        // Results go back innermost first, in the order the screens close. The home's result
        // handler is what starts the track screen.
        returnResult(illustration, capture);
        returnResult(chooser, illustration);
        returnResult(home, chooser);
        Activity track = AppDriver.next(home);
        assertEquals(HardwareTrackActivity.class, track.getClass());
        assertFalse(track.isFinishing());
        AppDriver.until(() -> track.findViewById(R.id.track_layout).getVisibility() == View.VISIBLE);
    }

    @Test
    public void trackerIsBoundByScannedCode() {
        addPet("Bobo");
        Activity home = openTrackerHome();
        android.support.v7.widget.RecyclerView list = home.findViewById(R.id.list);
        // Child 1 of the home list opens the bind illustration when the pet has no tracker.
        list.getChildAt(1).performClick();
        Activity illustration = AppDriver.next(home);
        assertEquals(HardwareBindIllustrationActivity.class, illustration.getClass());
        illustration.findViewById(R.id.bind_button).performClick();
        // The intent is read rather than launched here, so the test can add the scanResult extra
        // itself.
        Intent scan = Shadows.shadowOf(illustration).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
        // The scanResult URL carries the IMEI and code as id and code query parameters.
        // CaptureActivity binds from it and finishes without using the camera.
        Activity capture = org.robolectric.Robolectric.buildActivity(CaptureActivity.class,
                scan.putExtra("scanResult", "http://www.petdevice.example/device/bind?id=" + IMEI + "&code=1234")).setup().get();
        AppDriver.until(capture::isFinishing);
        returnResult(illustration, capture);
        returnResult(home, illustration);
        // After binding, the home shows a dialog that names the bound pet.
        assertTrue(dialogText().contains("Bobo"));
        AppDriver.until(() -> AppDriver.visibleTexts(home).contains(home.getString(R.string.pet_text_104)));
    }

    @Test
    public void trackerIsBoundByImeiAndCodeAndAWrongCodeIsRefused() {
        long petId = addPet("Bobo");
        bind(petId, "1234");
        // The pet is bound and then unbound before any screen opens, so the home lists it as
        // unbound.
        BeiBeiTrackerTest.<Boolean>await(l -> HardwareController.getInstance().cancelBind(AccountManager.getInstance().getLoginAccount(), petId, l));
        Activity home = openTrackerHome();
        ((android.support.v7.widget.RecyclerView) home.findViewById(R.id.list)).getChildAt(1).performClick();
        Activity illustration = AppDriver.next(home);
        Activity capture = open(illustration, R.id.bind_button);
        Activity manual = open(capture, R.id.manual_input);
        assertEquals(HardwareBindActivity.class, manual.getClass());
        ((TextView) manual.findViewById(R.id.pet_imie)).setText(IMEI);
        ((TextView) manual.findViewById(R.id.bind_number)).setText("9999");
        manual.findViewById(R.id.bind).performClick();
        // The refusal arrives as a toast with the server's message, and the manual screen stays
        // open for another try.
        AppDriver.until(() -> ShadowToast.getLatestToast() != null);
        assertEquals("wrong device id or code", ShadowToast.getTextOfLatestToast());
        assertTrue(!manual.isFinishing());

        ((TextView) manual.findViewById(R.id.bind_number)).setText("1234");
        AppDriver.idle(1000);
        manual.findViewById(R.id.bind).performClick();
        AppDriver.until(manual::isFinishing);
        returnResult(capture, manual);
        returnResult(illustration, capture);
        returnResult(home, illustration);
        assertTrue(dialogText().contains("Bobo"));
    }

    @Test
    public void liveLocationShowsTheTrackersLastFix() throws Exception {
        // The phone's own position is set before any screen asks for it.
        phoneFix();
        // The pet has a photo, as the map marker (after which the address is looked up) needs: its 60 px copy.
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        // A 30x30 PNG is uploaded; the value putFile returns is stored as the pet's icon.
        android.graphics.Bitmap.createBitmap(30, 30, android.graphics.Bitmap.Config.ARGB_8888).compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        bind(addPet("Bobo", server.putFile("bobo.png", png.toByteArray())), "1234");
        server.trackerReport(IMEI, "", System.currentTimeMillis(), LAT, LNG, 20, 1, 80, 0);
        // A map app that takes geo: addresses.
        android.content.ComponentName maps = new android.content.ComponentName("org.example.maps", "org.example.maps.Route");
        org.robolectric.shadows.ShadowPackageManager pm = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager());
        // The test registers an activity that takes ACTION_VIEW with a geo: URI and the default
        // category, so the route click has something to resolve to.
        pm.addActivityIfNotPresent(maps);
        android.content.IntentFilter geo = new android.content.IntentFilter(Intent.ACTION_VIEW);
        geo.addCategory(Intent.CATEGORY_DEFAULT);
        geo.addDataScheme("geo");
        pm.addIntentFilterForActivity(maps, geo);
        Activity location = open(openTrackerHome(), R.id.location_layout);
        assertEquals(HardwareLocationActivity.class, location.getClass());
        // Waits for the type line to mention GPS, then checks that it also carries the 20 from the
        // report.
        AppDriver.until(() -> text(location, R.id.type).contains("GPS"));
        assertTrue(text(location, R.id.type).contains("20"));
        assertTrue(text(location, R.id.pet_name).startsWith("Bobo"));
        AppDriver.until(() -> "39.90000N, 116.40000E".equals(text(location, R.id.address)));
        location.findViewById(R.id.gps_layout).performClick();
        AtomicReference<Intent> route = new AtomicReference<>();
        // getNextStartedActivity consumes each intent it returns. updateAndGet keeps the first
        // non-null one, so later polls cannot overwrite it with null.
        AppDriver.until(() -> route.updateAndGet(i -> i != null ? i : Shadows.shadowOf(location).getNextStartedActivity()) != null);
        assertEquals("geo", route.get().getData().getScheme());
        assertTrue(route.get().getDataString().startsWith("geo:39.9"));
    }

    @Test
    public void choosingTheShownPetAgainKeepsItsLiveLocation() {
        long bobo = boundPet();
        addPet("Mimi");
        // The id is found by name because addPet(name) returns the first pet, which is Bobo here.
        long mimi = AccountManager.getInstance().getLoginAccount().getPets().stream().filter(p -> "Mimi".equals(p.name)).findFirst().get().id;
        String mimiImei = "860000000000002";
        BeiBeiTrackerTest.<DeviceInfoBean>await(l -> HardwareController.getInstance().deviceBind(
                AccountManager.getInstance().getLoginAccount(), mimiImei, "1234", 1, mimi, l));
        Activity location = open(openTrackerHome(), R.id.location_layout);
        // The test does not fix which pet the location screen shows first, so it waits for either
        // tracker to be in real-time mode.
        AppDriver.until(() -> server.trackerRealTime(IMEI) || server.trackerRealTime(mimiImei));
        long shown = server.trackerRealTime(IMEI) ? bobo : mimi;
        location.findViewById(R.id.public_pet_icon).performClick();
        android.widget.GridView pets = location.findViewById(R.id.pets_recycler_view);
        for (int i = 0; i < pets.getAdapter().getCount(); i++) {
            if (((dravidor.client.android.hardware.library.bean.PetBean) pets.getAdapter().getItem(i)).id == shown) {
                // Clicks the pet that is already shown; the loop goes on, but no other item
                // matches its id.
                pets.performItemClick(null, i, i);
            }
        }
        settle();
        // Choosing the same pet again must leave its tracker in real-time mode.
        assertTrue(server.trackerRealTime(shown == bobo ? IMEI : mimiImei));
    }

    @Test
    public void trackShowsTheDaysFixes() {
        boundPet();
        long now = System.currentTimeMillis();
        // A second report, one minute older and offset by 1000 in both coordinates, gives the
        // day's track a second point.
        server.trackerReport(IMEI, "", now - 60000, LAT + 1000, LNG + 1000, 20, 1, 80, 0);
        Activity track = open(openTrackerHome(), R.id.track_layout);
        assertEquals(HardwareTrackActivity.class, track.getClass());
        AppDriver.until(() -> track.findViewById(R.id.track_layout).getVisibility() == View.VISIBLE);
        // The calendar opens on today's month, with this year in its title.
        PetCalendarActivity calendar = (PetCalendarActivity) open(track, R.id.rightTextView);
        java.util.Calendar today = java.util.Calendar.getInstance();
        assertTrue(AppDriver.visibleTexts(calendar).contains(today.get(java.util.Calendar.YEAR) + calendar.getString(R.string.pet_text_1189)));
        android.support.v7.widget.LinearLayoutManager months = (android.support.v7.widget.LinearLayoutManager)
                ((android.support.v7.widget.RecyclerView) calendar.findViewById(R.id.pickerView)).getLayoutManager();
        // This is the position of today's month in the picker, counting months from January of
        // getMinYear. For example, a minimum year of 2015 and a date in March 2016 give 1*12+2 =
        // 14.
        int month = (today.get(java.util.Calendar.YEAR) - calendar.getMinYear()) * 12 + today.get(java.util.Calendar.MONTH);
        // Passes when that month's row is within the laid-out rows.
        assertTrue(months.findFirstVisibleItemPosition() <= month && month <= months.findLastVisibleItemPosition());
    }

    @Test
    public void fenceRadiusIsSetFromTheWalkScreen() {
        long petId = boundPet();
        Activity walk = open(openTrackerHome(), R.id.pet_run_button);
        assertEquals(HardwareWalkActivity.class, walk.getClass());
        walk.findViewById(R.id.setting_layout).performClick();
        AppDriver.idle(500);
        android.widget.PopupWindow pop = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The radius options are matched by their exact visible text, so "150m" must match the
        // option label exactly.
        View radius150 = findText(pop.getContentView(), "150m");
        radius150.performClick();
        // Passes once the fence radius stored for this pet in HardwarePreferencesStore reads 150.
        AppDriver.until(() -> dravidor.client.android.hardware.library.store.local.sharepre.HardwarePreferencesStore
                .getFenceByPetId(AccountManager.getInstance().getLoginAccount(), petId) == 150);
    }

    /** The phone's GPS is on and has a fix near the pet. */
    static void phoneFix() {
        android.location.LocationManager lm = (android.location.LocationManager) org.robolectric.RuntimeEnvironment.getApplication()
                .getSystemService(android.content.Context.LOCATION_SERVICE);
        // Enables the GPS provider and simulates a location at 39.9, 116.4, the same place as LAT
        // and LNG.
        Shadows.shadowOf(lm).setProviderEnabled(android.location.LocationManager.GPS_PROVIDER, true);
        android.location.Location fix = new android.location.Location(android.location.LocationManager.GPS_PROVIDER);
        fix.setLatitude(39.9);
        fix.setLongitude(116.4);
        // The location is stamped with the current time.
        fix.setTime(System.currentTimeMillis());
        Shadows.shadowOf(lm).simulateLocation(fix);
    }

    /** Opens the walk screen and switches the fence on, which starts the walk. */
    Activity startFenceWalk() {
        phoneFix();
        boundPet();
        Activity walk = open(openTrackerHome(), R.id.pet_run_button);
        walk.findViewById(R.id.setting_layout).performClick();
        AppDriver.idle(500);
        ((android.widget.CompoundButton) findType(popup(), android.widget.CompoundButton.class)).setChecked(true);
        AppDriver.until(() -> HardwareManager.getInstance().isWalkRunning());
        return walk;
    }

    static View popup() {
        // Returns the content of the most recent popup window; it throws NullPointerException if
        // none was shown.
        return Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    @Test
    public void bluetoothWalkScansForTheTrackersLeash() {
        // The default Bluetooth adapter is enabled so the scan can start.
        Shadows.shadowOf(android.bluetooth.BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        phoneFix();
        boundPet();
        Activity walk = open(openTrackerHome(), R.id.pet_run_button);
        walk.findViewById(R.id.setting_layout).performClick();
        AppDriver.idle(500);
        findText(popup(), walk.getString(R.string.fence_switch_to_blue_walk)).performClick();
        AppDriver.idle(500);
        // Confirms the switch to the Bluetooth walk.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.idle(1000);
        ((android.widget.CompoundButton) findType(popup(), android.widget.CompoundButton.class)).setChecked(true);
        AppDriver.until(() -> HardwareManager.getInstance().isBluetoothScanRunning());
        AppDriver.until(() -> walk.getString(R.string.beibei_text_1011).equals(text(walk, R.id.bluetooth_connect_status_tv)));
    }

    @Test
    public void walkGoesOnInTheBackgroundService() {
        Activity walk = startFenceWalk();
        // The home is taken from the app's static list of open screens before leaving, so its
        // closing can be checked afterwards.
        Activity home = ActivitiesHelper.getInstance().getTargetActivity(HardwareMainActivity.class).get(0);
        walk.findViewById(R.id.rightTextView).performClick();
        AppDriver.idle(500);
        Intent service;
        // Drains started services until BeiBeiHardwareService or none is left. If none is found,
        // service is null and the assertion below throws NullPointerException.
        do {
            service = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (service != null && !service.getComponent().getClassName().endsWith("BeiBeiHardwareService"));
        assertEquals(dravidor.client.android.hardware.service.BeiBeiHardwareService.class.getName(), service.getComponent().getClassName());
        // Leaving for the background closes the walk screen and the tracker home under it, but not the walk.
        assertTrue(walk.isFinishing());
        assertTrue(home.isFinishing());
        assertTrue(HardwareManager.getInstance().isWalkRunning());
    }

    @Test
    public void leaveFenceAndLowPowerAlertsShow() {
        startFenceWalk();
        // The first pet is Bobo, the only one boundPet added.
        long petId = AccountManager.getInstance().getLoginAccount().getPets().get(0).id;
        // Socket device notices (81020): type 1 left the fence, type 2 low power.
        notice("{\"type\":1,\"petId\":" + petId + ",\"content\":\"Bobo left the fence\"}");
        AppDriver.until(() -> "Bobo left the fence".equals(dialogText()));
        // Dismissing the first alert lets the next check see the low-power dialog as the latest
        // one.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        notice("{\"type\":2,\"petId\":" + petId + ",\"electricity\":10,\"content\":\"Bobo's tracker is low\"}");
        AppDriver.until(() -> "Bobo's tracker is low".equals(dialogText()));
    }

    static void notice(String body) {
        // The message goes straight to MessageReceiverImpl, as if it had come in over the socket.
        dravidor.client.android.hardware.library.socket.bean.SocketMessage m = new dravidor.client.android.hardware.library.socket.bean.SocketMessage();
        m.setMessageID(81020);
        m.setContentBody(body);
        dravidor.client.android.hardware.library.message.MessageReceiverImpl.getInstance().onReceive(m);
    }

    /** Opens health for the bound pet that walked 400 steps today. */
    Activity openHealth() {
        boundPet();
        // A report from 30 s ago at 0, 0 carrying 400 as its last value; the health tests read
        // this as 400 steps.
        server.trackerReport(IMEI, "", System.currentTimeMillis() - 30000, 0, 0, 0, 0, 80, 400);
        Activity health = open(openTrackerHome(), R.id.health_layout);
        assertEquals(PetHealthActivity.class, health.getClass());
        return health;
    }

    static TextView inList(Activity a, int id) {
        // Searches only inside the list and returns null while the card is not laid out, which
        // callers check before reading it.
        return ((View) a.findViewById(R.id.list)).findViewById(id);
    }

    /** The sport calories on the health list's third card (steps / 20 on the stand-in server). */
    static String sportConsume(Activity health) {
        android.support.v7.widget.RecyclerView list = health.findViewById(R.id.list);
        // Scrolling lays out the third card, which may not exist yet when the list is short.
        list.scrollToPosition(2);
        AppDriver.idle(100);
        android.support.v7.widget.RecyclerView.ViewHolder card = list.findViewHolderForAdapterPosition(2);
        // Returns null while the card is not bound, so callers can poll on the text.
        return card == null ? null : ((TextView) card.itemView.findViewById(R.id.sport_consume)).getText().toString();
    }

    @Test
    public void healthShowsTheDaysRank() {
        Activity health = openHealth();
        // Three seconds of idle time let both the cached answer and the server's answer land
        // before the rank is read.
        AppDriver.idle(3000);
        AppDriver.until(() -> inList(health, R.id.tv_rank) != null && "1".equals(inList(health, R.id.tv_rank).getText().toString()));
    }

    @Test
    public void calendarMarksTheDaysWithDataAndPicksToday() {
        Activity health = openHealth();
        Activity calendar = open(health, R.id.rightTextView);
        assertEquals(PetCalendarActivity.class, calendar.getClass());
        assertFalse(calendar.isFinishing());
        AppDriver.idle(2000);
        // 400 steps show as "20".
        AppDriver.until(() -> "20".equals(sportConsume(health)));
        calendar.findViewById(R.id.rightTextView).performClick();
        // A confirmed pick returns result code 1 with the chosen time in the "time" extra.
        assertEquals(1, Shadows.shadowOf(calendar).getResultCode());
        long picked = Shadows.shadowOf(calendar).getResultIntent().getLongExtra("time", 0);
        // The picked time and now are compared by start of day, so any moment of today passes.
        assertEquals(callara.client.android.utils.TimeUtils.getDayMills(System.currentTimeMillis()), callara.client.android.utils.TimeUtils.getDayMills(picked));
        // 600 more steps today: only the reload for the picked day shows them (1000 steps / 20 = 50 sport kcal).
        server.trackerReport(IMEI, "", System.currentTimeMillis() - 10000, 0, 0, 0, 0, 80, 600);
        // The result is handed back only after the new report, so the reload it starts can see all
        // 1000 steps.
        returnResult(health, calendar);
        AppDriver.until(() -> "50".equals(sportConsume(health)));
    }

    @Test
    public void rankListsThePetsSteps() {
        Activity health = openHealth();
        AppDriver.until(() -> inList(health, R.id.tv_rank) != null && "1".equals(inList(health, R.id.tv_rank).getText().toString()));
        ((View) health.findViewById(R.id.list)).findViewById(R.id.pet_info_layout).performClick();
        Activity rank = AppDriver.next(health);
        assertEquals(PetHealthRankActivity.class, rank.getClass());
        // The rank screen lists this pet's 400 steps.
        AppDriver.until(() -> AppDriver.visibleTexts(rank).contains("400"));
        rank.findViewById(R.id.rightTextView).performClick();
        findText(popup(), rank.getString(R.string.share_qq)).performClick();
        // The QQ share option answers with a dialog in this build.
        AppDriver.until(() -> "QQ SDK is not available in this build".equals(dialogText()));
    }

    @Test
    public void alertSettingIsKeptAfterReopening() {
        boundPet();
        Activity home = openTrackerHome();
        Activity setting = open(home, R.id.rightTextView);
        assertEquals(HardwareSettingActivity.class, setting.getClass());
        AppDriver.idle(1000);
        android.widget.CompoundButton fence = setting.findViewById(R.id.fence_sound_cb);
        // The fence alert sound starts out on.
        assertTrue(fence.isChecked());
        fence.setChecked(false);
        // The change is given time to be saved before the screen closes.
        settle();
        setting.finish();
        Activity again = open(home, R.id.rightTextView);
        // A new settings screen must read back the saved off state.
        assertTrue(!((android.widget.CompoundButton) again.findViewById(R.id.fence_sound_cb)).isChecked());
    }

    @Test
    public void deviceSettingsShowTheTrackerAndUnbindIt() {
        boundPet();
        Activity home = openTrackerHome();
        ((android.support.v7.widget.RecyclerView) home.findViewById(R.id.list)).getChildAt(1).performClick();
        Activity device = AppDriver.next(home);
        assertEquals(PetHardwareSettingActivity.class, device.getClass());
        // The device settings show the bound IMEI once loaded.
        AppDriver.until(() -> IMEI.equals(text(device, R.id.hardware_number)));
        AppDriver.idle(1000);
        device.findViewById(R.id.cancel_bind).performClick();
        AppDriver.idle(500);
        // Confirms the unbind dialog; the device screen then finishes with a result for the home.
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        AppDriver.until(device::isFinishing);
        returnResult(home, device);
        // The home then shows pet_text_318, the unbound state.
        assertTrue(AppDriver.visibleTexts(home).contains(home.getString(R.string.pet_text_318)));
    }

    @Test
    public void expiredServiceAsksToRecharge() {
        boundPet();
        // The tracker's service ended one second ago.
        server.setServiceUntil(IMEI, System.currentTimeMillis() - 1000);
        Activity home = openTrackerHome();
        AppDriver.until(() -> AppDriver.visibleTexts(home).contains(home.getString(R.string.recharge)));
        Activity location = open(home, R.id.location_layout);
        // Opening location on an expired tracker shows the overdue tip first.
        assertEquals(location.getString(R.string.beibei_overdue_tip), dialogText());
        // The tip cannot be dismissed by cancelling; the user must pick a button.
        assertTrue(!Shadows.shadowOf(dialog()).isCancelable());
        dialog().getActionButton(DialogAction.POSITIVE).performClick();
        // The positive button leads to the device settings screen.
        assertEquals(PetHardwareSettingActivity.class, AppDriver.next(location).getClass());
    }

    @Test
    public void overdueTrackerShowsNoFixOnceTheTipIsClosed() {
        boundPet();
        server.setServiceUntil(IMEI, System.currentTimeMillis() - 1000);
        Activity location = open(openTrackerHome(), R.id.location_layout);
        assertEquals(location.getString(R.string.beibei_overdue_tip), dialogText());
        // The negative button closes the tip without going to the settings.
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        AppDriver.until(() -> ShadowToast.showedToast("the tracker's service has expired: recharge to use it"));
        // With the service expired, no GPS position is shown and real-time is never requested from
        // the tracker.
        assertFalse(text(location, R.id.type).contains("GPS"));
        assertFalse(server.trackerRealTime(IMEI));
    }

    /**
     * Depth-first search that returns the first match in child order. Unlike BowlTest.find, it
     * also looks inside hidden views.
     */
    static View findType(View v, Class<?> type) {
        if (type.isInstance(v)) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findType(((android.view.ViewGroup) v).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static View findText(View v, String text) {
        // Only a TextView whose whole text equals the given string matches.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View found = findText(((android.view.ViewGroup) v).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

/*
 * Test helpers that run the whole app under Robolectric. startServer resets the app's static state
 * and points its HTTP client at a fresh PetServer, and signUp registers an account through the
 * app's controllers. launch and next build the screens the app starts, while visibleTexts and
 * describe read what a screen shows. until and idle advance the main looper so asynchronous work
 * completes, and closeScreens ends a test. powerOn and bluetoothOn put a Bluetooth LE device
 * within the phone's reach.
 */
package dravidor.client.android.hardware;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import callara.client.android.exception.ClientException;
import callara.client.android.retrofit.client.Ok3Client;
import callara.client.android.support.EventBusUtil;
import callara.client.android.utils.ActivitiesHelper;
import callara.client.android.utils.BluetoothUtils;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.GetVerifyCodeBean;
import dravidor.client.android.hardware.library.bean.LoginBean;
import dravidor.client.android.hardware.library.controller.BusinessControllers;
import dravidor.client.android.hardware.library.controller.UserController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;
import dravidor.client.android.hardware.library.message.MessageLooperService;
import dravidor.client.android.hardware.library.message.MessageReceiverService;
import dravidor.client.android.hardware.ui.login.LauncherActivity;

import standin.PetServer;
import standin.StandInBleDevice;

/** Drives the app as a user would: starts it from its launcher intent and follows started screens. */
public final class AppDriver {
    /**
     * Holds static helpers only, so no instances are made.
     */
    private AppDriver() {
    }

    /**
     * Starts a fresh stand-in server and points the app's hosts at it. The app's static state (the stored login, the
     * list of open screens) outlives a test in Robolectric's sandbox, so it is cleared here first.
     */
    public static PetServer startServer() {
        AccountManager.getInstance().clearLoginAccount();
        // Asking for Activity.class matches every screen that ActivitiesHelper tracks.
        for (Activity stale : ActivitiesHelper.getInstance().getTargetActivity(Activity.class)) {
            ActivitiesHelper.getInstance().removeActivity(stale);
        }
        try {
            // Port 0 lets the system pick a free port, so repeated runs do not clash, and base
            // gives the resulting address.
            PetServer server = new PetServer().start(0);
            // The app's client reads this system property for its base address, so it must be set
            // before the first request.
            System.setProperty(Ok3Client.BASE_PROPERTY, server.base());
            return server;
        } catch (java.io.IOException e) {
            // Rethrown as AssertionError so the test fails without callers having to declare
            // IOException.
            throw new AssertionError(e);
        }
    }

    /**
     * Does the host's part for the app's own message services, before the app's start binds them: Robolectric hands
     * bindService the binder registered for the intent (else null), so each service's binder is registered. As on a
     * device, unbinding does not call onServiceDisconnected (Robolectric's default does, and the app then rebinds
     * without end).
     */
    static void bindMessageServices(Application app) {
        Shadows.shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        // Each service is actually created, and its onBind result is registered for the same
        // intent the app binds with.
        for (Class<? extends Service> type : new Class[]{MessageLooperService.class, MessageReceiverService.class}) {
            Intent intent = new Intent(app, type);
            Shadows.shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    Robolectric.setupService(type).onBind(intent));
        }
    }

    /** Runs the main looper (and lets background work go on) until the condition holds, or fails after 30 s (slow machines). */
    public static void until(java.util.function.BooleanSupplier condition) {
        // The deadline uses wall-clock time, because idle advances only the simulated clock.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Each pass advances the simulated main looper by 20 ms, then sleeps 20 ms of real
            // time so background threads can post their results.
            idle(20);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Registers a phone account on the stand-in server through the app's own controllers; it is then the stored login. */
    public static void signUp(PetServer server, String phone, String password) {
        // Holds either the response bean or the ClientException, so a non-null value means the
        // request has finished.
        final AtomicReference<Object> done = new AtomicReference<>();
        Listener<GetVerifyCodeBean> sent = new Listener<GetVerifyCodeBean>() {
            @Override
            public void onNext(Controller controller, GetVerifyCodeBean bean) {
                done.set(bean);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                done.set(e);
            }
        };
        // The type argument 1 here matches the 1 later passed to server.lastCode, which looks up
        // the code the server issued for this phone.
        BusinessControllers.getInstance().getVerifyCode(Account.newAccount(0), "86", phone, 1, sent);
        until(() -> done.get() != null);
        // Cleared so that the second wait waits for the register result, not the earlier one.
        done.set(null);
        // The verification code is taken from the server's record of what it issued.
        UserController.getInstance().register(Account.newAccount(0), 1, phone, password, null, 0, "", server.lastCode(phone, 1), "86", "", "", 2, -1,
                new Listener<LoginBean>() {
                    @Override
                    public void onNext(Controller controller, LoginBean bean) {
                        done.set(bean);
                    }

                    @Override
                    public void onError(Controller controller, ClientException e) {
                        done.set(e);
                    }
                });
        until(() -> done.get() != null);
        // An error or any other result fails the test, with that value in the message.
        if (!(done.get() instanceof LoginBean)) {
            throw new AssertionError("sign-up failed: " + done.get());
        }
    }

    /**
     * Builds LauncherActivity from a MAIN and LAUNCHER intent, as the home screen sends it, and
     * takes it through create, start and resume.
     */
    public static Activity launch() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(org.robolectric.RuntimeEnvironment.getApplication(), LauncherActivity.class);
        return Robolectric.buildActivity(LauncherActivity.class, intent).setup().get();
    }

    public static void idle(long millis) {
        // Advances the simulated clock and runs every main-looper task due in that span, including
        // delayed posts.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Builds the screen that {@code from} started last, or returns null if it started none. */
    @SuppressWarnings("unchecked")
    public static Activity next(Activity from) {
        // Starts made from an activity are recorded on that activity, and starts made from the
        // application are recorded on the application, so both are checked. Each call consumes the
        // intent it returns.
        Intent intent = Shadows.shadowOf(from).getNextStartedActivity();
        if (intent == null) {
            intent = Shadows.shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (intent == null) {
            return null;
        }
        try {
            // The screen class comes from the intent's explicit component, which this method
            // requires.
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            return Robolectric.buildActivity(type, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The texts of the shown TextViews (buttons included), in layout order. */
    public static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is not visible is skipped along with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.length() > 0) {
                // Buttons are wrapped in brackets so a test can tell them from plain text; Button
                // is a TextView subclass, which is why the check sits inside this branch.
                texts.add((view instanceof android.widget.Button ? "[" + text + "]" : text.toString()));
            }
        }
        // The walk is depth-first with children in index order, which gives layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    public static String describe(Activity activity) {
        // Produces one line with the class name and quoted title, followed by each visible text on
        // its own indented line.
        return activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"\n  " + String.join("\n  ", visibleTexts(activity));
    }

    /** Closes the test's screens and takes them off the app's buses, so none of them acts on later tests. */
    public static void closeScreens() {
        // Loops until no top screen remains; removing each screen is what lets the next
        // getTopActivity return a different one.
        for (Activity old; (old = ActivitiesHelper.getInstance().getTopActivity()) != null; ) {
            old.finish();
            ActivitiesHelper.getInstance().removeActivity(old);
            // Both app buses are checked, because a screen may be registered on either, both or
            // neither.
            for (EventBus bus : new EventBus[]{EventBusUtil.getInstance().getCommonEventBus(), EventBusUtil.getInstance().getMessageEventBus()}) {
                if (bus.isRegistered(old)) {
                    bus.unregister(old);
                }
            }
        }
    }

    /** Puts a stand-in Bluetooth device in reach of the phone: it advertises every 500 ms and takes GATT connections. */
    public static void powerOn(final StandInBleDevice device) {
        // LE support is enabled first so that the adapter and its scan callbacks are available.
        final BluetoothAdapter adapter = bluetoothOn();
        final BluetoothDevice remote = adapter.getRemoteDevice(device.mac);
        Shadows.shadowOf(remote).setName(device.name);
        // Each GATT connection to this address gets the device's service to discover, and its
        // callback is replaced by what device.connect returns for the gatt and the app's own
        // callback.
        Shadows.shadowOf(remote).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = Shadows.shadowOf(gatt);
            shadow.addDiscoverableService(device.service());
            shadow.setGattCallback(device.connect(gatt, shadow.getGattCallback()));
        });
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The callbacks are copied, so one that stops scanning during the loop does not
                // disturb the iteration. Each scan reports a signal strength of -60 and an empty
                // scan record.
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(Shadows.shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(remote, -60, new byte[0]);
                }
                // The runnable reposts itself, so advertising goes on for as long as the main
                // looper keeps running.
                handler.postDelayed(this, 500);
            }
        });
    }

    /** Gives the phone Bluetooth LE and switches it on. */
    public static BluetoothAdapter bluetoothOn() {
        Application app = RuntimeEnvironment.getApplication();
        // Marks the Bluetooth LE system feature as present, which is what a feature check on the
        // package manager reads.
        Shadows.shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(app);
        Shadows.shadowOf(adapter).setEnabled(true);
        return adapter;
    }
}

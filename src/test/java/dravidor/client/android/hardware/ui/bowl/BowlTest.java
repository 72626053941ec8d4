package dravidor.client.android.hardware.ui.bowl;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.BluetoothUtils;
import callara.client.android.utils.TimeUtils;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;

import standin.PetServer;
import standin.StandInBowl;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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
        server.stop();
    }

    /** Puts the stand-in bowl in reach of the phone's Bluetooth: it advertises every 500 ms and takes GATT connections. */
    static void powerOn(final StandInBowl bowl) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(app);
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice device = adapter.getRemoteDevice(bowl.mac);
        shadowOf(device).setName(bowl.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(bowl.service());
            shadow.setGattCallback(bowl.connect(gatt, shadow.getGattCallback()));
        });
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                    callback.onLeScan(device, -60, new byte[0]);
                }
                handler.postDelayed(this, 500);
            }
        });
    }

    private Activity signedInHome(String phone) {
        AppDriver.signUp(server, phone, "secret1");
        final AtomicReference<Object> done = new AtomicReference<>();
        PetController.getInstance().addPet(AccountManager.getInstance().getLoginAccount(), "Mimi", "", 1, 1, "2020-1-1", new Listener<Boolean>() {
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
        Activity launcher = AppDriver.launch();
        AppDriver.idle(1500);
        return AppDriver.next(launcher);
    }

    @Test
    public void bindSyncAndSeeIntake() {
        StandInBowl bowl = new StandInBowl("BOWL01", "AA:BB:CC:DD:EE:01");
        powerOn(bowl);
        Activity main = signedInHome("13800000101");
        main.findViewById(R.id.bowl_layout).performClick();
        AppDriver.idle(500);
        Activity bowlMain = AppDriver.next(main);
        AppDriver.idle(2000);
        System.out.println(AppDriver.describe(bowlMain));
        click(bowlMain, "Mimi");
        Activity bind = AppDriver.next(bowlMain);
        AppDriver.idle(2000);
        System.out.println(AppDriver.describe(bind));
        click(bind, "BOWL01");
        AppDriver.until(bind::isFinishing);
        AppDriver.idle(5000);
        System.out.println(AppDriver.describe(bowlMain));
        bowlMain.finish();
        long today = TimeUtils.getDayMills(System.currentTimeMillis());
        bowl.addRecord(today + 3600000, 200).addRecord(today + 2 * 3600000, 150).addRecord(today + 3 * 3600000, 120);
        main.findViewById(R.id.bowl_layout).performClick();
        AppDriver.idle(500);
        Activity home = AppDriver.next(main);
        TextView eaten = (TextView) home.findViewById(R.id.eat_today_tv);
        AppDriver.until(() -> "80".equals(eaten.getText().toString()));
        System.out.println(AppDriver.describe(home));
    }

    /** Clicks the shown view holding the text, or the nearest parent that takes clicks. */
    static void click(Activity activity, String text) {
        AppDriver.idle(100);
        View view = find(activity.getWindow().getDecorView(), text);
        while (view != null && !view.hasOnClickListeners()) {
            view = view.getParent() instanceof View ? (View) view.getParent() : null;
        }
        if (view == null) {
            throw new AssertionError("no " + text + " in " + AppDriver.describe(activity));
        }
        view.performClick();
        AppDriver.idle(100);
    }

    private static View find(View view, String text) {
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
}

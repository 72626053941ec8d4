package dravidor.client.android.hardware.ui.liuliu;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

import callara.client.android.exception.ClientException;
import callara.client.android.utils.BluetoothUtils;

import dravidor.client.android.hardware.AppDriver;
import dravidor.client.android.hardware.R;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.controller.PetController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;

import standin.PetServer;
import standin.StandInCollar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that each list shows all its rows. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class LiuliuTest {
    private PetServer server;

    @Before
    public void setUp() {
        server = AppDriver.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Puts the stand-in collar in reach of the phone's Bluetooth: it advertises every 500 ms and takes GATT connections. */
    static void powerOn(final StandInCollar collar) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        final BluetoothAdapter adapter = BluetoothUtils.getBluetoothAdapter(app);
        shadowOf(adapter).setEnabled(true);
        final BluetoothDevice device = adapter.getRemoteDevice(collar.mac);
        shadowOf(device).setName(collar.name);
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            ShadowBluetoothGatt shadow = shadowOf(gatt);
            shadow.addDiscoverableService(collar.service());
            shadow.setGattCallback(collar.connect(gatt, shadow.getGattCallback()));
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

    /** Signs up with one pet and opens the Liuliu home from the home card. */
    private Activity liuliuHome(String phone) {
        AppDriver.signUp(server, phone, "secret1");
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
        Activity launcher = AppDriver.launch();
        AppDriver.idle(1500);
        Activity main = AppDriver.next(launcher);
        main.findViewById(R.id.liuliu_layout).performClick();
        Activity home = open(main, LiuliuMainActivity.class);
        AppDriver.idle(1000);
        return home;
    }

    /** Builds the screen of the given class that {@code from} started, skipping system intents. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        Intent intent;
        while ((intent = shadowOf(from).getNextStartedActivity()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(type.getName())) {
                return Robolectric.buildActivity(type, intent).setup().get();
            }
        }
        throw new AssertionError(from.getClass().getSimpleName() + " started no " + type.getSimpleName());
    }

    /** Clicks the clickable view holding the shown text. */
    static void click(Activity activity, String text) {
        View view = find(activity.getWindow().getDecorView(), text);
        if (view == null) {
            throw new AssertionError("no \"" + text + "\" in " + AppDriver.describe(activity));
        }
        while (!view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        view.performClick();
    }

    static void dump(View v, String in) {
        System.out.println(in + v.getClass().getSimpleName() + " " + v.getHeight() + " vis " + v.getVisibility());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), in + "  ");
    }

    private static View find(View view, String text) {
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

    @Test
    public void bindScannedCollarToPet() {
        StandInCollar collar = new StandInCollar("pedo01", "AA:BB:CC:DD:EE:02");
        powerOn(collar);
        Activity home = liuliuHome("13800000201");
        System.out.println(AppDriver.describe(home));
        android.support.v7.widget.RecyclerView rv = home.findViewById(R.id.recycle_view);
        System.out.println("items " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount() + " h " + rv.getHeight() + " ptr " + home.findViewById(R.id.pull_to_refresh).getHeight() + " tb " + home.findViewById(R.id.titleBar).getHeight() + " sync " + home.findViewById(R.id.sync_view).getHeight() + " root " + home.getWindow().getDecorView().getHeight());
        click(home, "Wangcai");
        Activity bind = open(home, LiuliuBindActivity.class);
        AppDriver.idle(1000);
        System.out.println(AppDriver.describe(bind));
        click(bind, "pedo01");
        Activity detail = open(bind, LiuliuBindDetailActivity.class);
        System.out.println(AppDriver.describe(detail));
        detail.findViewById(R.id.btn_sure).performClick();
        AppDriver.until(detail::isFinishing);
        AppDriver.idle(1000);
        System.out.println(AppDriver.describe(home));
    }
}

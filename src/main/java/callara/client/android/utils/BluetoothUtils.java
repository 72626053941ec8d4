/*
 * Wraps the Bluetooth checks the app needs without keeping state. getBluetoothAdapter finds the
 * adapter, and isBluetoothOn builds on it; the LE feature check and the enable request work on
 * their own.
 */
package callara.client.android.utils;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BluetoothUtils {

    private BluetoothUtils() {
    }

    /**
     * The device's adapter, or null without Bluetooth.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // When the system service lookup gives null, the static default adapter is tried instead.
        return manager != null ? manager.getAdapter() : BluetoothAdapter.getDefaultAdapter();
    }

    public static boolean isBluetoothOn(Context context) {
        BluetoothAdapter adapter = getBluetoothAdapter(context);
        return adapter != null && adapter.isEnabled();
    }

    public static boolean isBluetoothLeSupported(Context context) {
        // Reports only that the hardware has LE; it says nothing of whether Bluetooth is switched
        // on, which needs isBluetoothOn.
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /**
     * Asks the user to switch Bluetooth on; the answer comes to onActivityResult with requestCode.
     */
    public static void askUserToEnableBluetoothForResult(Activity activity, int requestCode) {
        activity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), requestCode);
    }
}

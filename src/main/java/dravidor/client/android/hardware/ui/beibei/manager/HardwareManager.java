/*
 * Process-wide singleton that starts and stops walk tracking through a WalkRunnable, real-time
 * location for one pet, and Bluetooth proximity watching through a BluetoothWalkRunnable. It keeps
 * pet ids and device addresses in lists and gives the runnables one callback that returns these
 * same lists, so changes made here reach them on their next pass. The runnables are created on
 * start and set to null on stop, and that is what isWalkRunning and isBluetoothScanRunning report.
 * Walk and location sessions are opened and closed through HardwareController for the logged-in
 * account.
 */
package dravidor.client.android.hardware.ui.beibei.manager;

import android.content.Context;

import callara.client.android.exception.ClientException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.account.AccountManager;
import dravidor.client.android.hardware.library.bean.HardwareWalkTimeIntervalBean;
import dravidor.client.android.hardware.library.controller.HardwareController;
import dravidor.client.android.hardware.library.controller.core.Controller;
import dravidor.client.android.hardware.library.controller.core.Listener;

public class HardwareManager {

    /**
     * Holder idiom: INSTANCE is built on the first getInstance() call, and class loading makes
     * that initialisation thread-safe.
     */
    private static class SingletonHolder {
        public static final HardwareManager INSTANCE = new HardwareManager();
    }

    private final List<Long> updatePetsWithWalk = new ArrayList<>();
    private final List<Long> updatePetsWithLocation = new ArrayList<>();
    private final List<String> scanBluetoothDeviceAddrs = new ArrayList<>();

    private WalkRunnable mWalkRunnable;
    private BluetoothWalkRunnable mBluetoothWalkRunnable;

    /**
     * Both intervals come from the open-walk response and stay 0 until a response carries two
     * positive values.
     */
    private int timeInterVal = 0;//时间间隔设置
    private int uploadTimeInterVal = 0;

    private HardwareManager() {
    }

    public static HardwareManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    public void setTimeInterVal(int timeInterVal) {
        this.timeInterVal = timeInterVal;
    }

    public int getTimeInterVal() {
        return timeInterVal;
    }

    public void setUploadTimeInterVal(int uploadTimeInterVal) {
        this.uploadTimeInterVal = uploadTimeInterVal;
    }

    public int getUploadTimeInterVal() {
        return uploadTimeInterVal;
    }

    /**
     * True from the first open-walk response until stopWalk, whatever the state of the runnable's
     * loop.
     */
    public boolean isWalkRunning() {
        boolean isRunning = (mWalkRunnable != null);
        return isRunning;
    }

    public boolean isBluetoothScanRunning() {
        boolean isRunning = (mBluetoothWalkRunnable != null);
        return isRunning;
    }

    public boolean isConnectedHardwareBluetooth(String bindDevice) {
        return mBluetoothWalkRunnable != null && mBluetoothWalkRunnable.isConnectedHardwareBluetooth(bindDevice);
    }

    /**
     * Unlike the watcher's own check, which is true for an empty set, this returns false when no
     * watcher exists.
     */
    public boolean isAllBluetoothConnected() {
        if (mBluetoothWalkRunnable != null) {
            return mBluetoothWalkRunnable.isAllBluetoothConnected();
        } else {
            return false;
        }
    }

    public void startWalk(final Context context, List<Long> petIds, final Listener<HardwareWalkTimeIntervalBean> listener) {
        // The id list is replaced, not appended to. The server call gets a copy, so later edits
        // here do not change the request.
        updatePetsWithWalk.clear();
        if (petIds != null) {
            updatePetsWithWalk.addAll(petIds);
        }
        Account account = AccountManager.getInstance().getLoginAccount();
        HardwareController.getInstance().openWalk(account, new ArrayList<>(updatePetsWithWalk), new Listener<HardwareWalkTimeIntervalBean>() {
            @Override
            public void onNext(Controller controller, HardwareWalkTimeIntervalBean bean) {
                if (bean != null) {
                    // The pair is stored only if both values are positive, so a response missing
                    // either one keeps the previous pair.
                    if (bean.timeInterval > 0 && bean.uploadTimeInterval > 0) {
                        HardwareManager.getInstance().setTimeInterVal(bean.timeInterval);
                        HardwareManager.getInstance().setUploadTimeInterVal(bean.uploadTimeInterval);
                    }
                }
                // A repeated startWalk reuses the existing WalkRunnable and only restarts its walk
                // updates.
                if (mWalkRunnable == null) {
                    mWalkRunnable = new WalkRunnable(context, mHardwareManagerCallback);
                    mWalkRunnable.start();
                }
                mWalkRunnable.startUpdatePetLocationWithWalk();
                listener.onNext(controller, bean);
            }

            @Override
            public void onComplete(Controller controller) {
                // Each pet's fence is restored by its own request with a one-id list and no
                // listener.
                for (Long petId : updatePetsWithWalk) {
                    List<Long> deletePets = new ArrayList<>();
                    deletePets.add(petId);
                    HardwareController.getInstance().restoreFence(account, deletePets, null);
                }
                listener.onComplete(controller);
            }

            @Override
            public void onError(Controller controller, ClientException e) {
                listener.onError(controller, e);
            }
        });
    }

    /**
     * Does nothing when no walk runs. Otherwise it closes the walk on the server for the same ids,
     * stops the runnable and clears the ids.
     */
    public void stopWalk() {
        if (mWalkRunnable != null) {
            Account account = AccountManager.getInstance().getLoginAccount();
            HardwareController.getInstance().closeWalk(account, new ArrayList<Long>(updatePetsWithWalk), null);
            mWalkRunnable.stopUpdatePetLocationWithWalk();
            mWalkRunnable.stop();
            mWalkRunnable = null;
            updatePetsWithWalk.clear();
        }
    }

    /**
     * Only one pet is tracked, because the list is reset to this id. With a null context nothing
     * is sent and the listener is never called.
     */
    public void startLocation(final Context context, final long petId, final Listener<HardwareWalkTimeIntervalBean> listener) {
        if (context != null) {
            updatePetsWithLocation.clear();
            updatePetsWithLocation.add(petId);
            Account account = AccountManager.getInstance().getLoginAccount();
            HardwareController.getInstance().openRealTimeLocation(account, petId, listener);
        }
    }

    /**
     * Each tracked pet's session is closed before the list is cleared; with an empty list no
     * request is sent.
     */
    public void stopLocation() {
        Account account = AccountManager.getInstance().getLoginAccount();
        long petId;
        for (Iterator<Long> iter = updatePetsWithLocation.iterator(); iter.hasNext(); ) {
            petId = iter.next();
            HardwareController.getInstance().closeRealTimeLocation(account, petId, null);
        }
        updatePetsWithLocation.clear();
    }

    /**
     * The list is refilled in place, so an existing watcher picks up the new set on its next pass.
     * A null list empties it, and the watcher then drops all entries. The watcher is created once,
     * and scanning is switched on at every call.
     */
    public void startScanBluetoothDevice(final Context context, List<String> deviceAddrs) {
        scanBluetoothDeviceAddrs.clear();
        if (deviceAddrs != null) {
            scanBluetoothDeviceAddrs.addAll(deviceAddrs);
        }

        if (mBluetoothWalkRunnable == null) {
            mBluetoothWalkRunnable = new BluetoothWalkRunnable(context, mHardwareManagerCallback);
            mBluetoothWalkRunnable.start();
        }
        mBluetoothWalkRunnable.startScanBluetooth();
    }

    public void stopScanBluetoothDevice() {
        if (mBluetoothWalkRunnable != null) {
            // This posts disconnect events and clears the watched set, so the repeat inside stop()
            // finds nothing left to report.
            mBluetoothWalkRunnable.stopScanBluetooth();
            mBluetoothWalkRunnable.stop();
            mBluetoothWalkRunnable = null;
            scanBluetoothDeviceAddrs.clear();
        }
    }

    /**
     * Returns the manager's own lists, not copies, so the runnables see every change;
     * BluetoothWalkRunnable copies the address list before it iterates.
     */
    private HardwareManagerCallback mHardwareManagerCallback = new HardwareManagerCallback() {

        @Override
        public List<Long> getUpdatePetsWithWalk() {
            return updatePetsWithWalk;
        }

        @Override
        public List<Long> getUpdatePetsWithLocation() {
            return updatePetsWithLocation;
        }

        @Override
        public List<String> getScanBluetoothDeviceAddrs() {
            return scanBluetoothDeviceAddrs;
        }
    };

    public interface HardwareManagerCallback {
        List<Long> getUpdatePetsWithWalk();

        List<Long> getUpdatePetsWithLocation();

        List<String> getScanBluetoothDeviceAddrs();
    }
}

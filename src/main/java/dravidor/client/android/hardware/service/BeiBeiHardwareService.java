/*
 * Does nothing itself; only being in the started state matters. onBind returns null, so it can be
 * started but not bound.
 */
package dravidor.client.android.hardware.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started by HardwareWalkActivity when it is left with a walk or Bluetooth scan running: a
 * started service keeps the process, and with it HardwareManager's walk and scan threads, at
 * service priority in the background. It is stopped when the walk screen returns or the walk ends.
 */
public class BeiBeiHardwareService extends Service {

    /**
     * Not restarted after the process is killed, since the walk and scan died with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

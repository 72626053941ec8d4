/*
 * Adds only the started state to the process; binding is refused by returning null from onBind.
 */
package dravidor.client.android.hardware.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Empty started service. PetstarApplication runs it for a few seconds when the system trims a
 * background process, so the process ranks as a service process instead of a cached one.
 */
public class LowMemoryService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

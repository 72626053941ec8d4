/*
 * Application that enables the native loader's test mode and binds the message services before the
 * normal start-up, then runs the receiver-service start itself.
 */
package dravidor.client.android.hardware;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric starts this in place of PetstarApplication (its "Test" name convention): Fresco's
 * native loader has no library directory on the JVM, so it is put in test mode first, and the
 * app's message services are bound as Android binds them. Both processes are one here, so the
 * ":message" process's start (startReceiverService) follows the main process's.
 */
public class TestPetstarApplication extends PetstarApplication {
    @Override
    public void onCreate() {
        // First in onCreate, so test mode is already set when super.onCreate runs.
        SoLoader.setInTestMode();
        AppDriver.bindMessageServices(this);
        super.onCreate();
        startReceiverService();
    }
}

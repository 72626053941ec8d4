package dravidor.client.android.hardware;

import com.facebook.soloader.SoLoader;

/**
 * Robolectric starts this in place of PetstarApplication (its "Test" name convention): Fresco's
 * native loader has no library directory on the JVM, so it is put in test mode first.
 */
public class TestPetstarApplication extends PetstarApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}

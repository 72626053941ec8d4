/*
 * Robolectric run that starts PetServer, launches the app's launcher screen and prints it. It then
 * lets 1.5 s of app time pass and prints whichever screen the launcher has started.
 */
package dravidor.client.android.hardware;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** `mvn -q test -Dtest=StartApp`: starts the app from its launcher and prints each screen it shows. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppDriver.startServer();
        Activity screen = AppDriver.launch();
        System.out.println(AppDriver.describe(screen));
        AppDriver.idle(1500);
        Activity next = AppDriver.next(screen);
        // A null result is skipped, so a launcher that has started nothing prints one screen only.
        if (next != null) {
            System.out.println(AppDriver.describe(next));
        }
    }
}

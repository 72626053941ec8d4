/*
 * Per-screen registry. Controllers are added as they start and, on clearAllControllerListener,
 * lose their listeners and are forgotten. Their work is not cancelled, so a data run still saves
 * its cache.
 */
package dravidor.client.android.hardware.library.controller.core;

import java.util.ArrayList;
import java.util.List;

/**
 * Remembers the Controllers started by one screen, so their listeners can be dropped when the
 * screen goes away.
 */
public class ControllerUtils {

    private final List<Controller> mControllers = new ArrayList<>();

    public synchronized Controller registController(Controller controller) {
        if (controller != null) {
            mControllers.add(controller);
        }
        // Returns its argument so a start call can be wrapped inline. Null is passed through and
        // not stored.
        return controller;
    }

    public synchronized void clearAllControllerListener() {
        for (Controller controller : mControllers) {
            controller.setListener(null);
        }
        mControllers.clear();
    }
}

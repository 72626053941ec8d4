/*
 * Calls reach it through BaseControllers.callProgress on the main thread and stop once the
 * Controller is cancelled.
 */
package dravidor.client.android.hardware.library.controller.core;

/**
 * Progress of a running Controller, from 0 to 1.
 */
public interface ProgressListener {

    void onProgress(Controller controller, float progress);
}

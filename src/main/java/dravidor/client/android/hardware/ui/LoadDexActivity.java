/*
 * Shows a bare spinner while a named worker thread runs the slow MultiDex.install. It then reports
 * completion to the application and closes on the UI thread.
 */
package dravidor.client.android.hardware.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.multidex.MultiDex;
import android.widget.ProgressBar;

import dravidor.client.android.hardware.PetstarApplication;

/**
 * Shown by PetstarApplication while the main process waits for the secondary dex files to be
 * optimised (before Lollipop). It installs MultiDex off the main thread, stores the finished
 * mark with PetstarApplication.installFinish, and closes. Uses framework classes only, since its
 * process does not install MultiDex itself.
 */
public class LoadDexActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(new ProgressBar(this));
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The install can block for a long time, so it runs here, where it can't freeze
                // the spinner or the main thread.
                MultiDex.install(getApplication());
                ((PetstarApplication) getApplication()).installFinish(getApplication());
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // finish is posted to the UI thread, where activity lifecycle calls
                        // belong.
                        finish();
                    }
                });
            }
        }, "LoadDex").start();
    }

}

/*
 * Base click listener that routes each click to onSafeClick inside a try block and logs
 * exceptions, so none leaves onClick.
 */
package callara.client.android.uilibrary.utils;

import android.util.Log;
import android.view.View;

/**
 * Click listener that runs {@link #onSafeClick(View)} and logs, instead of throwing, any exception
 * it raises.
 */
public abstract class OnClickListener implements View.OnClickListener {

    /**
     * Final so subclasses cannot bypass the catch.
     */
    @Override
    public final void onClick(View v) {
        try {
            onSafeClick(v);
        } catch (Exception e) {
            Log.e("OnClickListener", "onSafeClick error", e);
        }
    }

    public abstract void onSafeClick(View v);
}

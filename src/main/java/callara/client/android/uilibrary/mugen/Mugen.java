/*
 * Only constructs the attacher. No listener is added to the RecyclerView until start() is called
 * on the result.
 */
package callara.client.android.uilibrary.mugen;

import android.support.v7.widget.RecyclerView;

/**
 * Entry point: {@code Mugen.with(recyclerView, callbacks)}, configure, then {@code start()}.
 */
public class Mugen {

    public static RecyclerViewAttacher with(RecyclerView recyclerView, MugenCallbacks callbacks) {
        return new RecyclerViewAttacher(recyclerView, callbacks);
    }
}

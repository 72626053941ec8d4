/*
 * Invoked by DroppyMenuPopup after it has dismissed itself, with the clicked row's view.
 */
package callara.client.android.uilibrary.droppy;

import android.view.View;

public interface DroppyClickCallbackInterface {

    /**
     * @param id the id of the clicked item: its index among the menu items, separators not counted
     */
    void call(View v, int id);
}

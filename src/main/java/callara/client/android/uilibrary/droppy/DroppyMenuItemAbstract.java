/*
 * Holds the id that the popup builder assigns and the view that render caches. The popup reads
 * isClickable to decide whether to set a click listener.
 */
package callara.client.android.uilibrary.droppy;

import android.content.Context;
import android.view.View;

/**
 * Entry of a DroppyMenuPopup; type 1 is a menu item, type 2 a separator.
 */
public abstract class DroppyMenuItemAbstract {
    protected int type;
    protected boolean isClickable = true;
    protected View renderedView;
    private int id = -1;

    public void setId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public abstract View render(Context context);
}

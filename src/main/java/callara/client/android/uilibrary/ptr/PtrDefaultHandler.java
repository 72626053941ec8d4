/*
 * Lets a PtrHandler's checkCanDoRefresh allow a pull only once the content can't scroll any
 * further toward its top.
 */
package callara.client.android.uilibrary.ptr;

import android.view.View;

public class PtrDefaultHandler {

    /**
     * True when the content can not scroll up any further, so a downward drag should pull.
     */
    public static boolean checkContentCanBePulledDown(PtrFrameLayout frame, View content, View header) {
        return content != null && !content.canScrollVertically(-1);
    }
}

package callara.client.android.uilibrary.ptr;

import android.view.View;

public interface PtrHandler {

    /**
     * Whether a downward pull may start now, for example only when the content is at its top.
     */
    boolean checkCanDoRefresh(PtrFrameLayout frame, View content, View header);

    void onRefreshBegin(PtrFrameLayout frame);
}

package callara.client.android.uilibrary.ptr;

import callara.client.android.uilibrary.ptr.indicator.PtrIndicator;

/**
 * Follows the pull: prepare when the header leaves the top, begin when refreshing starts, complete
 * when it ends, reset once the header is back at the top.
 */
public interface PtrUIHandler {

    void onUIReset(PtrFrameLayout frame);

    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);

    /**
     * @param status one of the PtrFrameLayout.PTR_STATUS_* values
     */
    void onUIPositionChange(PtrFrameLayout frame, boolean isUnderTouch, byte status, PtrIndicator ptrIndicator);
}

package callara.client.android.uilibrary.ptr.indicator;

/**
 * Position of the pulled content: 0 at rest, growing as it is pulled down.
 */
public class PtrIndicator {
    private int mCurrentPos;
    private int mHeaderHeight;

    public int getCurrentPosY() {
        return mCurrentPos;
    }

    public void setCurrentPos(int currentPos) {
        mCurrentPos = currentPos;
    }

    public int getHeaderHeight() {
        return mHeaderHeight;
    }

    public void setHeaderHeight(int headerHeight) {
        mHeaderHeight = headerHeight;
    }

    /**
     * How far the header is pulled out: 1 when exactly the header height is showing.
     */
    public float getCurrentPercent() {
        return mHeaderHeight == 0 ? 0 : mCurrentPos * 1f / mHeaderHeight;
    }
}

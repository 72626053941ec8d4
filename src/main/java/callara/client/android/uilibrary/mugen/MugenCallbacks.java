/*
 * Polled by BaseAttacher on each qualifying scroll before onLoadMore is called.
 */
package callara.client.android.uilibrary.mugen;

public interface MugenCallbacks {

    void onLoadMore();

    /**
     * While true, no further onLoadMore is triggered.
     */
    boolean isLoading();
}

/*
 * Paged location list with a next-call time and a refresh flag.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

public class PetLocationListBean extends BasePageBean {
    public long callNextTime;
    /**
     * The flag is stored inverted: 0 means refresh. An unset field (0) therefore reads as true,
     * and setIsRefreshUI(false) stores 1.
     */
    private int refreshUI;
    public List<PetLocationBean> petLocations;

    public void setIsRefreshUI(boolean isRefreshUI) {
        refreshUI = isRefreshUI ? 0 : 1;
    }

    public boolean getIsRefreshUI() {
        return refreshUI == 0;
    }
}

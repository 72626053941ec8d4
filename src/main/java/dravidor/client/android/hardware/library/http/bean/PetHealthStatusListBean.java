/*
 * Carries health status entries typed as LocationStatusBean, each holding a day and a status code.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

public class PetHealthStatusListBean {
    public List<LocationStatusBean> healthStatus;
}

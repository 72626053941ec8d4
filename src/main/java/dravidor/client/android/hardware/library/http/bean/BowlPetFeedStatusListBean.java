/*
 * Wraps a list of BowlPetFeedStatusBean entries under the field feedStatus.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

public class BowlPetFeedStatusListBean {
    public List<BowlPetFeedStatusBean> feedStatus;
}

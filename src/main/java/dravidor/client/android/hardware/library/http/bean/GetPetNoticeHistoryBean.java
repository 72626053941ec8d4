/*
 * Wraps a single PetNoticeHistoryBean under the field notice.
 */
package dravidor.client.android.hardware.library.http.bean;

import dravidor.client.android.hardware.library.bean.PetNoticeHistoryBean;

public class GetPetNoticeHistoryBean {
    public PetNoticeHistoryBean notice;
}

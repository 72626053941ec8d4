/*
 * Wraps a list of PetWalkStatusBean entries under the field data.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

public class PetWalkRecordStatusListBean {
    public List<PetWalkStatusBean> data;
}

/*
 * Serializable list of PetBean entries; the fixed serialVersionUID keeps the stream identifier
 * stable across class edits.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.io.Serializable;
import java.util.List;

import dravidor.client.android.hardware.library.bean.PetBean;

public class PetListBean implements Serializable {
    private static final long serialVersionUID = -6527576509969767726L;
    public List<PetBean> pets;
}

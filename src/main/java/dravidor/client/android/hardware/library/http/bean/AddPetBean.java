/*
 * Holds a list of PetBean entries under the public field pets.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

import dravidor.client.android.hardware.library.bean.PetBean;

public class AddPetBean {
    public List<PetBean> pets;
}

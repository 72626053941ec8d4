/*
 * Wraps the list of hot PetBreedBean entries under the field breeds.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

import dravidor.client.android.hardware.library.bean.PetBreedBean;

public class GetHotPetBreedsBean {
    public List<PetBreedBean> breeds;
}

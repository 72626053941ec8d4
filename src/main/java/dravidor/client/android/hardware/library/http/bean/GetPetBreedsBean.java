/*
 * Carries two PetBreedBean lists from one response: hot breeds and all breeds.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

import dravidor.client.android.hardware.library.bean.PetBreedBean;

public class GetPetBreedsBean {
    public List<PetBreedBean> hotBreeds;
    public List<PetBreedBean> allBreeds;
}

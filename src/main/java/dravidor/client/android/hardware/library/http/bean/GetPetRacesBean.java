/*
 * Wraps a list of PetRaceBean entries under the field races.
 */
package dravidor.client.android.hardware.library.http.bean;

import java.util.List;

import dravidor.client.android.hardware.library.bean.PetRaceBean;

public class GetPetRacesBean {
    public List<PetRaceBean> races;
}

/*
 * Wraps one PetBean in a public field, stored as given with no null check.
 */
package dravidor.client.android.hardware.library.event.liuliu;

import dravidor.client.android.hardware.library.bean.PetBean;

public class LiuliuMainDataChangeEvent {

    public PetBean petBean;

    public LiuliuMainDataChangeEvent(PetBean petBean){
        this.petBean = petBean;
    }
}

/*
 * Pairs a PetBean with a LiuliuInfo in one object; the constructor stores both references as
 * given, with no null check.
 */
package dravidor.client.android.hardware.library.event.liuliu;

import dravidor.client.android.hardware.library.bean.LiuliuInfo;
import dravidor.client.android.hardware.library.bean.PetBean;

public class LiuliuBindStatusChangeEvent {

    public PetBean mPetBean;
    public LiuliuInfo mLiuliuInfo;

    public LiuliuBindStatusChangeEvent(PetBean petBean, LiuliuInfo liuliuInfo){
        mPetBean = petBean;
        mLiuliuInfo = liuliuInfo;
    }
}

/*
 * Event pairing a PetBean with a BowlInfo when a feeder's binding changes. The constructor stores
 * both unchecked, so either may be null.
 */
package dravidor.client.android.hardware.library.event.bowl;

import dravidor.client.android.hardware.library.bean.BowlInfo;
import dravidor.client.android.hardware.library.bean.PetBean;

/**
 * 喂食器绑定状态改变
 */
public class BowlBindStatusChangeEvent {
    public PetBean mPetBean;

    public BowlInfo mBowlInfo;

    public BowlBindStatusChangeEvent(PetBean petBean, BowlInfo bowlInfo){
        mPetBean = petBean;
        mBowlInfo = bowlInfo;
    }

}

/*
 * Event pairing a pet id with its new PetFoodBean. Both fields stay public and mutable after
 * construction.
 */
package dravidor.client.android.hardware.library.event;

import dravidor.client.android.hardware.library.bean.PetFoodBean;

/**
 * 宠物口味更新
 */
public class AccountPetFoodChangeEvent {
    /** 宠物id */
    public long petId;
    /** 口味 */
    public PetFoodBean food;


    public AccountPetFoodChangeEvent(long petId, PetFoodBean food) {
        this.petId = petId;
        this.food = food;
    }
}

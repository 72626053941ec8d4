/*
 * Event carrying a pet id and its new weight as a float, set through the constructor.
 */
package dravidor.client.android.hardware.library.event;

/**
 * 宠物体重更新
 */
public class AccountPetWeightChangeEvent {
    /** 宠物id */
    public long petId;
    /** 体重 */
    public float weight;

    public AccountPetWeightChangeEvent(long petId, float weight) {
        this.petId = petId;
        this.weight = weight;
    }
}

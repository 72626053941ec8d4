/*
 * Feeder-side weight event, carrying a pet id and a float weight set by the constructor.
 */
package dravidor.client.android.hardware.library.event.bowl;

/**
 * 喂食器宠物体重更新事件
 */
public class BowlPetWeightUpdateEvent {
    public BowlPetWeightUpdateEvent(long petId, float weight) {
        this.petId = petId;
        this.weight = weight;
    }

    /** 宠物id */
    public long petId;

    /** 宠物体重 */
    public float weight;
}

/*
 * Immutable event naming, by final id, the pet whose notices were deleted.
 */
package dravidor.client.android.hardware.library.event;

/**
 * 宠物消息通知删除
 */
public class PetNoticeDeleteEvent {
    /** 宠物id */
    public final long petId;

    public PetNoticeDeleteEvent(long petId) {
        this.petId = petId;
    }
}

/*
 * Event for a pet's device going outside its fence, carrying the pet id and message text.
 */
package dravidor.client.android.hardware.library.event.hardware;

/**
 * 设备超出范围事件
 */
public class DeviceOverFenceEvent {
    /** 宠物id */
    public long petId;
    /** 内容 */
    public String content;

    public DeviceOverFenceEvent(long petId, String content) {
        this.petId = petId;
        this.content = content;
    }
}

package dravidor.client.android.hardware.library.event.hardware;

/**
 * 设备电量通知事件
 */
public class DevicePowerEvent {
    /** 宠物id */
    public long petId;
    /** 内容 */
    public String content;
    /** 电量 */
    public int electricity;

    /**
     *
     * @param petId 项圈所属宠物id
     * @param content 内容
     * @param electricity 当前电量
     */
    public DevicePowerEvent(long petId, String content, int electricity) {
        // electricity is stored as given, with no range check.
        this.petId = petId;
        this.content = content;
        this.electricity = electricity;
    }
}

/*
 * Bundles a target type and id, a message flag and a float progress value; the constructor stores
 * all four unchanged, with no range check on progress.
 */
package dravidor.client.android.hardware.library.event.message;

public class ChatAttachmentUploadEvent {

    public int targetType;
    public long targetId;
    public long messageFlag;
    public float progress;

    public ChatAttachmentUploadEvent(int targetType, long targetId, long messageFlag, float progress) {
        this.targetType = targetType;
        this.targetId = targetId;
        this.messageFlag = messageFlag;
        this.progress = progress;
    }
}

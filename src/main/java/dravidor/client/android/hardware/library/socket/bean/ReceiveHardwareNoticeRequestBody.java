/*
 * Socket message body with an int electricity value, an int type, text content and a pet id,
 * serialized by toJsonString through GsonUtils.
 */
package dravidor.client.android.hardware.library.socket.bean;

import callara.client.android.support.GsonUtils;

public class ReceiveHardwareNoticeRequestBody extends SocketMessageBody {
    public int electricity;
    public int type;
    public String content;
    public long petId;

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }

}

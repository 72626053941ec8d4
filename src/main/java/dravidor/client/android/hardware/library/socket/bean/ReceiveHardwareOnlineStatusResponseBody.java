/*
 * Socket message body pairing an int online status with a pet id, which toJsonString serializes
 * through GsonUtils.
 */
package dravidor.client.android.hardware.library.socket.bean;

import callara.client.android.support.GsonUtils;

public class ReceiveHardwareOnlineStatusResponseBody extends SocketMessageBody {
    public int onlineStatus;
    public long petId;

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }
}

/*
 * Socket message body with one text field, which toJsonString serializes through the shared
 * GsonUtils instance.
 */
package dravidor.client.android.hardware.library.socket.bean;

import callara.client.android.support.GsonUtils;

public class ReceiveBowlWarnResponseBody extends SocketMessageBody {

    public String content;

    public String toJsonString() {
        return GsonUtils.getInstance().parseIfNull(this);
    }

}

/*
 * Outgoing message body with a flag, type codes, a target id, untyped content and an attachment
 * string.
 */
package dravidor.client.android.hardware.library.socket.bean;

public class SendMessageRequestBody extends SocketMessageBody {

    public long flag;
    public int type;
    public int msgtype;
    public long targetid;
    public Object content;
    public String attachment;
}

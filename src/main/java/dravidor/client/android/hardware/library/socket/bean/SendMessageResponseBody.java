/*
 * Socket message body holding a flag, type, message id, target id, and error and code values.
 */
package dravidor.client.android.hardware.library.socket.bean;

public class SendMessageResponseBody extends SocketMessageBody {
    public long flag;
    public int type;
    public int msgid;
    public int targetid;
    public int error;
    public int code;
}

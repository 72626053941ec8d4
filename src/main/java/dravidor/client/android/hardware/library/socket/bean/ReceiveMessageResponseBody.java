/*
 * Socket message body holding a long message id and a type code.
 */
package dravidor.client.android.hardware.library.socket.bean;

public class ReceiveMessageResponseBody extends SocketMessageBody {

    public long msgid;
    public int type;

}

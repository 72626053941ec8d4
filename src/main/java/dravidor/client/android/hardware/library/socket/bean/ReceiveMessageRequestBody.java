/*
 * Socket message body for an incoming message: type and msgtype codes, a long datetime, a target
 * id, untyped content, an attachment string, a user bean and a message id.
 */
package dravidor.client.android.hardware.library.socket.bean;

import dravidor.client.android.hardware.library.bean.UserBean;

public class ReceiveMessageRequestBody extends SocketMessageBody {

    public int type;
    public int msgtype;
    public long datetime;
    public int targetid;
    public Object content;
    public String attachment;
    public UserBean user;
    public int msgid;
}

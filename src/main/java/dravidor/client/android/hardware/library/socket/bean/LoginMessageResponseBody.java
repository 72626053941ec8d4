/*
 * Socket message body holding one long login session time value.
 */
package dravidor.client.android.hardware.library.socket.bean;

public class LoginMessageResponseBody extends SocketMessageBody {
    public long loginSessionTime;
}

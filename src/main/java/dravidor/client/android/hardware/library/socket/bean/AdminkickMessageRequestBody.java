/*
 * Socket message body holding one public text field named content.
 */
package dravidor.client.android.hardware.library.socket.bean;

public class AdminkickMessageRequestBody extends SocketMessageBody {

    public String content;
}

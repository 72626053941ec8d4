/*
 * Wraps a list of received message bodies and does not itself extend SocketMessageBody.
 */
package dravidor.client.android.hardware.library.socket.bean;

import java.util.List;

public class ReceiveMessageArrayRequestBody {

    public List<ReceiveMessageRequestBody> messages;
}

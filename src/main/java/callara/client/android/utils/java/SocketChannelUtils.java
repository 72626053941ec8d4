/*
 * Null-tolerant connection test for an NIO channel; a non-blocking connect that is still pending
 * counts as not connected.
 */
package callara.client.android.utils.java;

import java.nio.channels.SocketChannel;

public class SocketChannelUtils {

    private SocketChannelUtils() {
    }

    /**
     * True for an open channel whose socket is connected.
     */
    public static boolean isConnect(SocketChannel channel) {
        return channel != null && channel.isOpen() && channel.isConnected();
    }
}

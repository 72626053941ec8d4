/*
 * Wraps a feeder warning body from the socket bean package, so subscribers get the
 * ReceiveBowlWarnResponseBody reference unchanged.
 */
package dravidor.client.android.hardware.library.event.bowl;

import dravidor.client.android.hardware.library.socket.bean.ReceiveBowlWarnResponseBody;

public class BowlWarnEvent {
    public ReceiveBowlWarnResponseBody receiveBowlWarnResponseBody;

    public BowlWarnEvent( ReceiveBowlWarnResponseBody receiveBowlWarnResponseBody) {
        this.receiveBowlWarnResponseBody = receiveBowlWarnResponseBody;
    }
}

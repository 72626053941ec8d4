/*
 * Wraps a received hardware online-status body, so subscribers get it as is. The constructor
 * stores the reference directly, with no null check.
 */
package dravidor.client.android.hardware.library.event.hardware;

import dravidor.client.android.hardware.library.socket.bean.ReceiveHardwareOnlineStatusResponseBody;

public class DeviceOnlineStatusEvent {
    public ReceiveHardwareOnlineStatusResponseBody receiveHardwareOnlineStatusResponseBody;

    public DeviceOnlineStatusEvent(ReceiveHardwareOnlineStatusResponseBody receiveHardwareOnlineStatusResponseBody) {
        this.receiveHardwareOnlineStatusResponseBody  = receiveHardwareOnlineStatusResponseBody;
    }
}

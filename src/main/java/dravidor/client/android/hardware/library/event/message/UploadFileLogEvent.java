/*
 * Has no fields; creating an instance is the entire message.
 */
package dravidor.client.android.hardware.library.event.message;

public class UploadFileLogEvent {

    public UploadFileLogEvent() {
    }
}

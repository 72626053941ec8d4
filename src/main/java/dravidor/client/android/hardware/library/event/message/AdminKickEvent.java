/*
 * Carries one content string, stored as given, which may be null.
 */
package dravidor.client.android.hardware.library.event.message;

public class AdminKickEvent {

    public String content;

    public AdminKickEvent(String content) {
        this.content = content;
    }
}

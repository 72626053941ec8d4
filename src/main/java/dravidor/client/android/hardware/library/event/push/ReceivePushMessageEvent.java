/*
 * Holds the same three fields as ClickXMPushMessageEvent; a subscriber tells a received message
 * from a clicked one by the event class alone.
 */
package dravidor.client.android.hardware.library.event.push;

/**
 * Posted on the message bus when a pass-through push message arrives.
 */
public class ReceivePushMessageEvent {

    public String title;
    public String content;
    public String customContent;

    public ReceivePushMessageEvent(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }
}

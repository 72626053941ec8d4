/*
 * Plain holder for the title, content and custom content of a clicked notification, all public and
 * set once in the constructor.
 */
package dravidor.client.android.hardware.library.event.push;

/**
 * Posted on the message bus when a Xiaomi push notification is clicked.
 */
public class ClickXMPushMessageEvent {

    public String title;
    public String content;
    public String customContent;

    public ClickXMPushMessageEvent(String title, String content, String customContent) {
        this.title = title;
        this.content = content;
        this.customContent = customContent;
    }
}

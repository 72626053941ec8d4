/*
 * Wraps one MessageModel in a public field, keeping the reference rather than a copy.
 */
package dravidor.client.android.hardware.library.event.message;

import dravidor.client.android.hardware.library.db.dao.MessageModel;

public class SaveMessageEvent {

    public MessageModel messageModel;

    public SaveMessageEvent(MessageModel messageModel) {
        this.messageModel = messageModel;
    }
}

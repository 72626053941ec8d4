/*
 * Wraps a list of MessageModel objects; the list reference is kept rather than copied, so changes
 * made to it after construction show through.
 */
package dravidor.client.android.hardware.library.event.message;

import java.util.List;

import dravidor.client.android.hardware.library.db.dao.MessageModel;

public class ReceiveMessagesEvent {

    public List<MessageModel> messageModels;

    public ReceiveMessagesEvent(List<MessageModel> messageModels) {
        this.messageModels = messageModels;
    }
}

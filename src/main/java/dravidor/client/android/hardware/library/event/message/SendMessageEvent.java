/*
 * Wraps a MessageModel together with an optional ClientException; the one-argument constructor
 * leaves exception null, so a non-null exception can only come from the two-argument constructor.
 */
package dravidor.client.android.hardware.library.event.message;

import callara.client.android.exception.ClientException;

import dravidor.client.android.hardware.library.db.dao.MessageModel;

public class SendMessageEvent {

    public MessageModel messageModel;
    public ClientException exception;

    public SendMessageEvent(MessageModel messageModel) {
        this.messageModel = messageModel;
    }

    public SendMessageEvent(MessageModel messageModel, ClientException exception) {
        this.messageModel = messageModel;
        this.exception = exception;
    }
}

/*
 * Hands outgoing socket messages to a bound looper service and, for chat messages, records the
 * delivery outcome in the message database. Controller messages are passed over once, with no
 * retry. Chat messages run on a background executor, and each failed hand-off schedules a new
 * attempt one second later with one fewer retry. A successful hand-off stores status 0, and a
 * failure once the count reaches zero stores status -1. The looper reference is shared state set
 * from outside and may be null; then controller messages are skipped and chat attempts count as
 * failures.
 */
package dravidor.client.android.hardware.library.message;

import callara.client.android.support.EventBusUtil;
import callara.client.android.utils.LogUtils;
import callara.client.android.utils.executor.AsyncQueueExecutorWithDB;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.db.dao.MessageModel;
import dravidor.client.android.hardware.library.event.message.UpdateMessageEvent;
import dravidor.client.android.hardware.library.socket.bean.SocketMessage;
import dravidor.client.android.hardware.library.utils.FileLogUtils;

public class MessageSenderImpl {

    public static final String TAG = "MessageSenderImpl";

    /**
     * Holder-class idiom: the instance is created the first time getInstance touches this class,
     * and class loading makes that creation happen once.
     */
    private static class SingletonHolder {
        public static final MessageSenderImpl INSTANCE = new MessageSenderImpl();
    }

    public static MessageSenderImpl getInstance() {
        return MessageSenderImpl.SingletonHolder.INSTANCE;
    }

    /**
     * Stays null until setMessageLooper is called and is set back to null while the service is
     * disconnected, so every use checks it first.
     */
    private IMessageLooperService mMessageLooperService;

    private MessageSenderImpl() {

    }

    public void setMessageLooper(IMessageLooperService resetMessageLooper) {
        this.mMessageLooperService = resetMessageLooper;
    }

    /**
     * Any exception from the looper is swallowed, so a controller message that fails is lost
     * without retry or status change.
     */
    public void sendControllerMessage(final SocketMessage socketMessage) {
        if (mMessageLooperService != null) {
            log("加入发送队列:" + socketMessage.getContentBody());
            try {
                mMessageLooperService.sendControllerSocketMessage(socketMessage);
            } catch (Exception e) {

            }
        }
    }

    /**
     * A default of 10 retries gives up to 11 attempts, about ten seconds apart at most.
     */
    public void sendChatMessage(final Account account, final long messageFlag, final SocketMessage socketMessage) {
        sendChatMessage(10, account, messageFlag, socketMessage);
    }

    /**
     * The status is written to the database before the event is posted, so listeners that reload
     * the message see the new value.
     */
    private void updateSendMessage(Account account, MessageModel messageModel, int sendStatus) {
        messageModel.setStatus(sendStatus);
        account.getDBStoreManager().getMessageDBStore().updateMessage(messageModel);
        EventBusUtil.getInstance().getMessageEventBus().post(new UpdateMessageEvent(messageModel));
    }

    /**
     * retryCount counts the attempts left after this one: with 2, a failure retries with 1, then
     * 0, and a failure at 0 marks the message -1, for 3 attempts in total. A negative count does
     * nothing.
     */
    public void sendChatMessage(final int retryCount, final Account account, final long messageFlag, final SocketMessage socketMessage) {
        if (retryCount >= 0) {
            AsyncQueueExecutorWithDB.getInstance().execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The null check short-circuits, so an unbound looper takes the same
                        // delayed-retry path as a refused send.
                        if (mMessageLooperService != null && mMessageLooperService.sendSocketMessage(messageFlag, socketMessage)) {
                            log("加入发送队列:" + socketMessage.getContentBody());
                            // The row is found by messageFlag; if none exists the send still
                            // counts, but no status is stored.
                            MessageModel messageModel = account.getDBStoreManager().getMessageDBStore().getMessageByFlag(messageFlag);
                            if (messageModel != null) {
                                updateSendMessage(account, messageModel, 0);
                            }
                        } else {
                            AsyncQueueExecutorWithDB.getInstance().executeDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    if (retryCount == 0) {
                                        MessageModel messageModel = account.getDBStoreManager().getMessageDBStore().getMessageByFlag(messageFlag);
                                        if (messageModel != null) {
                                            updateSendMessage(account, messageModel, -1);
                                        }
                                    } else {
                                        sendChatMessage(retryCount - 1, account, messageFlag, socketMessage);
                                    }
                                }
                            }, 1000);
                        }
                    } catch (Exception e) {
                        // A thrown exception is treated like a refused send: same one-second
                        // delay, same countdown and the same -1 at zero.
                        AsyncQueueExecutorWithDB.getInstance().executeDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (retryCount == 0) {
                                    MessageModel messageModel = account.getDBStoreManager().getMessageDBStore().getMessageByFlag(messageFlag);
                                    if (messageModel != null) {
                                        updateSendMessage(account, messageModel, -1);
                                    }
                                } else {
                                    sendChatMessage(retryCount - 1, account, messageFlag, socketMessage);
                                }
                            }
                        }, 1000);
                    }
                }
            });
        }
    }

    /**
     * Each line goes both to the debug log and to the file log.
     */
    private static void log(String text) {
        LogUtils.d(TAG, text);
        FileLogUtils.wtf(TAG, text);
    }
}

package dravidor.client.android.hardware.library.store.local.db;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import dravidor.client.android.hardware.library.account.Account;
import dravidor.client.android.hardware.library.db.LocalSqliteHelper;
import dravidor.client.android.hardware.library.db.dao.MessageModel;
import dravidor.client.android.hardware.library.db.dao.MessageModelDao;

/**
 * Message table access for one account; every method is synchronized and swallows database errors,
 * reporting failure through the return value instead.
 */
public class MessageDBStore {

    private Account mAccount;

    public MessageDBStore(Account account) {
        mAccount = account;
    }

    public synchronized long saveMessage(MessageModel message) {
        long result = -1;
        if (message != null) {
            try {
                // Clearing the id makes the DAO assign a fresh row id, so saving the same model
                // twice inserts two rows.
                message.set_id(null);
                result = getMessageDao().insert(message);
            } catch (Exception e) {
            }
        }
        // Returns the new row id, or -1 when the message is null or the insert fails.
        return result;
    }

    public synchronized boolean updateMessage(MessageModel messageModel) {
        boolean result = false;
        if (messageModel != null) {
            try {
                MessageModelDao messageModelDao = getMessageDao();
                // Only updates rows that already exist; a model without an id or whose id is gone
                // returns false rather than inserting.
                if (messageModel.get_id() != null && hasMessageWithModelId(messageModel.getIdValue())) {
                    messageModelDao.update(messageModel);
                    result = true;
                }
            } catch (Exception e) {
            }
        }
        return result;
    }

    public synchronized boolean updateMessages(List<MessageModel> messages) {
        boolean result = false;
        if (messages != null) {
            try {
                // Drops models with a negative id from the caller's list itself, so the passed
                // list is changed and must be modifiable.
                for (Iterator<MessageModel> messageModelIterator = messages.iterator(); messageModelIterator.hasNext(); ) {
                    MessageModel messageModel = messageModelIterator.next();
                    if (messageModel.getIdValue() < 0) {
                        messageModelIterator.remove();
                    }
                }
                // Updates all remaining models in one transaction; an empty list still reports
                // true.
                getMessageDao().updateInTx(messages);
                result = true;
            } catch (Exception e) {
            }
        }
        return result;
    }

    /**
     * Reports true even when no row matched the id.
     */
    public synchronized boolean deleteMessageByModelId(long _id) {
        boolean result = false;
        try {
            getMessageDao().queryBuilder().where(MessageModelDao.Properties._id.eq(_id))
                .buildDelete().executeDeleteWithoutDetachingEntities();
            result = true;
        } catch (Exception e) {
        }
        return result;
    }

    public synchronized boolean deleteMessagesByTarget(int targetType, long targetId) {
        // Starts true so a delete that matches nothing still counts as success.
        boolean result = true;
        try {
            getMessageDao().queryBuilder().where(MessageModelDao.Properties.TargetType.eq(targetType)
                    , MessageModelDao.Properties.TargetId.eq(targetId))
                    .buildDelete().executeDeleteWithoutDetachingEntities();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Newest first by row id; offset and count page backwards through the conversation, e.g.
     * offset 20, count 20 gives the 21st to 40th most recent.
     */
    public synchronized List<MessageModel> getMessages(int targetType, long targetId, int offset, int count) {
        List<MessageModel> messages;
        try {
            messages = getMessageDao().queryBuilder().where(MessageModelDao.Properties.TargetType.eq(targetType)
                    , MessageModelDao.Properties.TargetId.eq(targetId))
                    .offset(offset).limit(count)
                    .orderDesc(MessageModelDao.Properties._id)
                    .build().list();
        } catch (Exception e) {
            // On error callers get an empty list, never null.
            messages = new ArrayList<>();
        }
        return messages;
    }

    public synchronized List<MessageModel> getSendMessagesWithStatus(int status) {
        List<MessageModel> messages;
        try {
            // Only messages with IsSend 1 are returned, filtered by the given status.
            messages = getMessageDao().queryBuilder().where(MessageModelDao.Properties.IsSend.eq(1)
                    , MessageModelDao.Properties.Status.eq(status))
                    .build().list();
        } catch (Exception e) {
            messages = new ArrayList<>();
        }
        return messages;
    }

    public synchronized MessageModel getMessageByFlag(long flag) {
        MessageModel message = null;
        try {
            // unique() expects one match; limit(1) keeps a duplicate flag from making it throw,
            // and any error yields null.
            message = getMessageDao().queryBuilder().where(MessageModelDao.Properties.Flag.eq(flag))
                .limit(1).build().unique();
        } catch (Exception e) {
        }
        return message;
    }

    public synchronized MessageModel getMessageByModelId(long _id) {
        MessageModel message = null;
        try {
            message = getMessageDao().queryBuilder().where(MessageModelDao.Properties._id.eq(_id))
                    .limit(1).build().unique();
        } catch (Exception e) {
        }
        return message;
    }

    public synchronized MessageModel getLastMessage(int targetType, long targetId) {
        MessageModel message = null;
        try {
            message = getMessageDao().queryBuilder().where(MessageModelDao.Properties.TargetType.eq(targetType)
                    , MessageModelDao.Properties.TargetId.eq(targetId))
                    .orderDesc(MessageModelDao.Properties._id)
                    .limit(1).build().unique();
        } catch (Exception e) {
        }
        return message;
    }

    /**
     * Finds a received message (IsSend 0) of the given type and tag1 whose row id is above key, so
     * key acts as a lower bound that excludes already seen rows.
     */
    public synchronized MessageModel getReceiveMessageWithSomeArgs(int targetType, long targetId, int serial, long key, int tag1) {
        MessageModel message = null;
        try {
            message = getMessageDao().queryBuilder().where(MessageModelDao.Properties.TargetType.eq(targetType)
                    , MessageModelDao.Properties.TargetId.eq(targetId)
                    , MessageModelDao.Properties.Type.eq(serial)
                    , MessageModelDao.Properties.IsSend.eq(0)
                    , MessageModelDao.Properties.Tag1.eq(tag1)
                    , MessageModelDao.Properties._id.gt(key))
                    .limit(1).build().unique();
        } catch (Exception e) {
        }
        return message;
    }

    public synchronized boolean setMessageForUserWithTag1(long _id, int tag1) {
        boolean result = true;
        try {
            MessageModelDao messageModelDao = getMessageDao();
            MessageModel messageModel = messageModelDao.queryBuilder().where(MessageModelDao.Properties._id.eq(_id))
                    .limit(1).build().unique();
            // Returns false when no row has the id, as well as on error.
            if (messageModel != null) {
                messageModel.setTag1(tag1);
                messageModelDao.update(messageModel);
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public synchronized boolean hasMessageWithMessageIdAndTime(long messageId, long time) {
        boolean result = true;
        try {
            long count = getMessageDao().queryBuilder().where(MessageModelDao.Properties.MessageId.eq(messageId)
                    , MessageModelDao.Properties.Time.eq(time)).buildCount().count();
            // True only when a row has both this messageId and this time.
            if (count > 0) {
                result = true;
            } else {
                result = false;
            }
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    public synchronized boolean hasMessageWithModelId(long _id) {
        boolean result = false;
        try {
            long count = getMessageDao().queryBuilder().where(MessageModelDao.Properties._id.eq(_id))
                    .buildCount().count();
            if (count > 0) {
                result = true;
            }
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Unread means received (IsSend 0) with Status 0.
     */
    public synchronized long getUnReadedCountWithTarget(long targetId, int targetType) {
        long count = 0;
        try {
            count = getMessageDao().queryBuilder().where(MessageModelDao.Properties.TargetId.eq(targetId)
                    , MessageModelDao.Properties.TargetType.eq(targetType)
                    , MessageModelDao.Properties.IsSend.eq(0)
                    , MessageModelDao.Properties.Status.eq(0)).buildCount().count();
        } catch (Exception e) {
        }
        return count;
    }

    public synchronized long getAllUnReadedCount() {
        long count = 0;
        try {
            count = getMessageDao().queryBuilder().where(MessageModelDao.Properties.IsSend.eq(0)
                    , MessageModelDao.Properties.Status.eq(0)).buildCount().count();
        } catch (Exception e) {
        }
        return count;
    }

    public synchronized boolean setReadedWithTarget(int targetType, long targetId) {
        boolean result = true;
        try {
            MessageModelDao messageModelDao = getMessageDao();
            List<MessageModel> messages = messageModelDao.queryBuilder().where(MessageModelDao.Properties.TargetId.eq(targetId)
                    , MessageModelDao.Properties.TargetType.eq(targetType)
                    , MessageModelDao.Properties.IsSend.eq(0)
                    , MessageModelDao.Properties.Status.eq(0)).build().list();
            // Marks every unread received message of the target as Status 1 in one transaction;
            // nothing to update still counts as success.
            if (messages != null && !messages.isEmpty()) {
                for (MessageModel messageModel : messages) {
                    messageModel.setStatus(1);
                }
                messageModelDao.updateInTx(messages);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    public synchronized boolean setReadedWithModelId(long _id) {
        boolean result = false;
        // Negative ids are rejected without touching the database.
        if (_id >= 0) {
            try {
                MessageModelDao messageModelDao = getMessageDao();
                MessageModel messageModel = messageModelDao.queryBuilder().where(MessageModelDao.Properties._id.eq(_id))
                        .limit(1).build().unique();
                if (messageModel != null) {
                    messageModel.setStatus(1);
                    messageModelDao.update(messageModel);
                    result = true;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Marks all unread received messages across every target as read in one transaction.
     */
    public synchronized boolean setReadedForAll() {
        boolean result = true;
        try {
            MessageModelDao messageModelDao = getMessageDao();
            List<MessageModel> messages = messageModelDao.queryBuilder().where(MessageModelDao.Properties.IsSend.eq(0)
                    , MessageModelDao.Properties.Status.eq(0)).build().list();
            if (messages != null && !messages.isEmpty()) {
                for (MessageModel messageModel : messages) {
                    messageModel.setStatus(1);
                }
                messageModelDao.updateInTx(messages);
            }
        } catch (Exception e) {
            e.printStackTrace();
            result = false;
        }
        return result;
    }

    /**
     * Looks up the helper for the account's uuid on every call, so each account's messages stay in
     * its own database.
     */
    private synchronized MessageModelDao getMessageDao() {
        return LocalSqliteHelper.getInstance(mAccount.getUuid()).getMessageModelDao();
    }
}

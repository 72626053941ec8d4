package callara.client.android.utils;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the SMS inbox and hands the body of each new message from one of the listened senders
 * to the listener, on the main thread. Only messages received after startListen count. Needs the READ_SMS permission; without it nothing is
 * reported.
 */
public class SMSUtils {

    private static final Uri SMS_URI = Uri.parse("content://sms");
    private static final Uri SMS_INBOX_URI = Uri.parse("content://sms/inbox");

    private final List<String> mSenders = new ArrayList<String>();
    private OnSmsChangeListener mListener;
    /**
     * Id of the last message handed to the listener, so repeated change notices for the same
     * newest row report it only once.
     */
    private long mLastId = -1;
    /**
     * Milliseconds since the epoch at startListen; compared with the provider's date column, so
     * older inbox messages are ignored.
     */
    private long mStartTime;

    public interface OnSmsChangeListener {
        void onSmsBody(String smsBody);
    }

    /**
     * The handler on the main looper makes onChange, and so the listener, run on the main thread.
     */
    private final ContentObserver mObserver = new ContentObserver(new Handler(Looper.getMainLooper())) {
        @Override
        public void onChange(boolean selfChange) {
            readLatest();
        }
    };

    private Context mContext;

    public void register(Context context) {
        // The application context is kept so the observer holds no activity; readLatest queries
        // through it too.
        mContext = context.getApplicationContext();
        mContext.getContentResolver().registerContentObserver(SMS_URI, true, mObserver);
    }

    public void unregister(Context context) {
        context.getApplicationContext().getContentResolver().unregisterContentObserver(mObserver);
        mListener = null;
    }

    /**
     * Replaces the senders and the listener; numbers match when one ends with the other, so
     * "+86106..." matches "106...".
     */
    public void startListen(List<String> senders, OnSmsChangeListener listener) {
        mSenders.clear();
        if (senders != null) {
            for (String sender : senders) {
                if (sender != null && sender.trim().length() > 0) {
                    mSenders.add(sender.trim());
                }
            }
        }
        mListener = listener;
        mStartTime = System.currentTimeMillis();
    }

    private void readLatest() {
        // Nothing is read before register and startListen have run, or when every given sender was
        // blank.
        if (mContext == null || mListener == null || mSenders.isEmpty()) {
            return;
        }
        Cursor cursor = null;
        try {
            cursor = mContext.getContentResolver().query(SMS_INBOX_URI,
                    new String[]{"_id", "address", "body"}, "date >= ?",
                    new String[]{String.valueOf(mStartTime)}, "date desc");
            // Only the first row of the date-descending result, the newest message, is examined on
            // each change.
            if (cursor != null && cursor.moveToFirst()) {
                long id = cursor.getLong(0);
                String address = cursor.getString(1);
                String body = cursor.getString(2);
                if (id != mLastId && isListenedSender(address)) {
                    mLastId = id;
                    mListener.onSmsBody(body);
                }
            }
        } catch (RuntimeException e) {
            // no permission or no SMS provider
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private boolean isListenedSender(String address) {
        if (address == null) {
            return false;
        }
        for (String sender : mSenders) {
            // Suffix matching works both ways, so address "+8610690000" matches sender "10690000",
            // and the same holds with the two swapped.
            if (address.endsWith(sender) || sender.endsWith(address)) {
                return true;
            }
        }
        return false;
    }
}

/*
 * Keeps one SQLite helper per uuid, using the uuid as the database file name, and hands out a
 * MessageModelDao bound to that database. getInstance returns the cached helper when the uuid
 * matches; otherwise it releases the old helper and opens a new one, so this class holds one
 * database at a time. Each getMessageModelDao call opens the writable database on first use and
 * replaces the DAO session. onCreate builds the messages table that the DAO reads and writes.
 */
package dravidor.client.android.hardware.library.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import callara.client.android.utils.LogUtils;

import dravidor.client.android.hardware.library.BaseApplication;
import dravidor.client.android.hardware.library.db.dao.DaoMaster;
import dravidor.client.android.hardware.library.db.dao.DaoSession;
import dravidor.client.android.hardware.library.db.dao.MessageModelDao;

public class LocalSqliteHelper extends SQLiteOpenHelper {
    public static final String TABLE_NAME_MESSAGES = "messages";

    /**
     * The single live helper and the uuid it was opened with. Both are read and replaced only
     * inside the synchronized getInstance.
     */
    private static LocalSqliteHelper sLocalSqliteHelper;
    private static String sLocalSqliteHelperUuid;

    /**
     * Schema version passed to SQLiteOpenHelper. Raising it makes the framework call onUpgrade on
     * existing databases, and onUpgrade here only logs the two versions.
     */
    private static int sDBVersion = 5;

    private DaoMaster mDaoMaster;
    private DaoSession mDaoSession;

    public static synchronized LocalSqliteHelper getInstance(String uuid) {
        if (TextUtils.isEmpty(uuid)) {
            throw new IllegalArgumentException("uuid is null");
        }

        if (sLocalSqliteHelper == null) {
            sLocalSqliteHelper = new LocalSqliteHelper(uuid);
            sLocalSqliteHelperUuid = uuid;
            return sLocalSqliteHelper;
        }

        if (uuid.equals(sLocalSqliteHelperUuid)) {
            return sLocalSqliteHelper;
        }

        // A different uuid, such as switching from "a" to "b", clears and closes the old helper
        // before the new database is opened. Callers still holding the old helper or its DAO are
        // then left with a closed database.
        sLocalSqliteHelper.release();
        sLocalSqliteHelper = new LocalSqliteHelper(uuid);
        sLocalSqliteHelperUuid = uuid;
        return sLocalSqliteHelper;
    }

    private LocalSqliteHelper(String dbname) {
        super(BaseApplication.app, dbname, null, sDBVersion);
    }

    private void release() {
        if (mDaoSession != null) {
            mDaoSession.clear();
            mDaoSession = null;
        }

        try {
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The DaoMaster is built once per helper, but the session is cleared and recreated on every
     * call. Entities cached by an earlier session are therefore dropped each time a DAO is
     * requested.
     */
    private synchronized void initDaoSession() {
        if (mDaoMaster == null) {
            mDaoMaster = new DaoMaster(this.getWritableDatabase());
        }

        if (mDaoSession != null) {
            mDaoSession.clear();
            mDaoSession = null;
        }
        mDaoSession = mDaoMaster.newSession();
    }

    public synchronized MessageModelDao getMessageModelDao() {
        initDaoSession();
        return mDaoSession.getMessageModelDao();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Dropping first means the table is always built with exactly this column list. Its column
        // names must match those in MessageModelDao.Properties.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME_MESSAGES);
        db.execSQL("CREATE TABLE " + TABLE_NAME_MESSAGES + " (_id INTEGER PRIMARY KEY, messageId INTEGER default 0, flag INTEGER default 0, isSend INTEGER default 0, type INTEGER default 0, msg TEXT, time INTEGER default 0, status INTEGER default 0, targetId INTEGER default 0, targetType INTEGER default 0, user TEXT, attachment TEXT, attachmentBackUp TEXT, tag1 INTEGER default 0)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LogUtils.e("onUpgrade oldVersion : " + oldVersion + " newVersion : " + newVersion);
    }
}

/*
 * Entry point to the greenDAO message tables. The master registers the MessageModelDao config
 * once, and each newSession clones that config with its own identity scope.
 */
package dravidor.client.android.hardware.library.db.dao;

import android.database.sqlite.SQLiteDatabase;

import de.greenrobot.dao.AbstractDaoMaster;
import de.greenrobot.dao.identityscope.IdentityScopeType;

/**
 * greenDAO master for schema version 5. The tables are created by LocalSqliteHelper.
 */
public class DaoMaster extends AbstractDaoMaster {

    public static final int SCHEMA_VERSION = 5;

    public DaoMaster(SQLiteDatabase db) {
        super(db, SCHEMA_VERSION);
        registerDaoClass(MessageModelDao.class);
    }

    @Override
    public DaoSession newSession() {
        // The default session caches entities per session.
        return new DaoSession(db, IdentityScopeType.Session, daoConfigMap);
    }

    @Override
    public DaoSession newSession(IdentityScopeType type) {
        return new DaoSession(db, type, daoConfigMap);
    }
}

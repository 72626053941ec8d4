/*
 * Each session owns a cloned config, so the entities it caches are not shared with other sessions
 * on the same database.
 */
package dravidor.client.android.hardware.library.db.dao;

import android.database.sqlite.SQLiteDatabase;

import java.util.Map;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.AbstractDaoSession;
import de.greenrobot.dao.identityscope.IdentityScopeType;
import de.greenrobot.dao.internal.DaoConfig;

/**
 * greenDAO session holding the MessageModelDao with its own identity scope.
 */
public class DaoSession extends AbstractDaoSession {

    private final DaoConfig messageModelDaoConfig;

    private final MessageModelDao messageModelDao;

    public DaoSession(SQLiteDatabase db, IdentityScopeType type, Map<Class<? extends AbstractDao<?, ?>>, DaoConfig> daoConfigMap) {
        super(db);
        // Cloning leaves the master's config untouched. The master must have registered
        // MessageModelDao, or get returns null here.
        messageModelDaoConfig = daoConfigMap.get(MessageModelDao.class).clone();
        messageModelDaoConfig.initIdentityScope(type);
        messageModelDao = new MessageModelDao(messageModelDaoConfig, this);
        registerDao(MessageModel.class, messageModelDao);
    }

    /**
     * Drops the cached entities.
     */
    public void clear() {
        // With IdentityScopeType.None greenDAO creates no identity scope, so this null check makes
        // clear a no-op in that case.
        if (messageModelDaoConfig.getIdentityScope() != null) {
            messageModelDaoConfig.getIdentityScope().clear();
        }
    }

    public MessageModelDao getMessageModelDao() {
        return messageModelDao;
    }
}

/*
 * Creates ORMLite DAOs on the app's database connection, creating each table on first use and
 * giving every DAO the shared ModelObjectCache.
 */
package jp.co.sylalio.bepal.android.persistence;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PersistenceManager {

    @Inject
    ModelObjectCache _modelObjectCache;

    @Inject
    ApplicationOpenHelper _helper;

    @Inject
    public PersistenceManager() {

    }


    /**
     * Making the table before the DAO means queries never hit a missing table. Objects the DAO
     * caches go through ModelObjectCache.put, which injects and post-constructs them.
     */
    public <T, ID> Dao<T, ID> createDao(Class<T> clazz, Class<ID> idClass) throws SQLException {
        ConnectionSource connectionSource = _helper.getConnectionSource();
        TableUtils.createTableIfNotExists(connectionSource, clazz);
        Dao<T, ID> dao = DaoManager.createDao(connectionSource, clazz);
        dao.setObjectCache(_modelObjectCache);
        return dao;
    }

    public <T> Dao<T, String> createDao(Class<T> clazz) throws SQLException {
        //Convenience version that assumes a string for the id field.
        return createDao(clazz, String.class);
    }
}

package jp.co.sylalio.bepal.android.persistence;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.field.DataPersisterManager;
import com.j256.ormlite.support.ConnectionSource;

import java.util.concurrent.atomic.AtomicInteger;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.persistence.datatypes.FolioPartType;
import jp.co.sylalio.bepal.android.persistence.datatypes.OperationType;

@Singleton
public class ApplicationOpenHelper extends OrmLiteSqliteOpenHelper {
    // name of the database file
    private static final String DATABASE_NAME = "jp.co.sylalio.bepal.android.db";
    // any time you make changes to your database objects, you may have to increase the database version
    private static final int DATABASE_VERSION = 5;
    /**
     * Counts constructions in this process. It is never decremented after a success, so no second
     * helper can be built, even if the first is discarded.
     */
    private static final AtomicInteger _instanceCount = new AtomicInteger(0);

    @Inject
    UpgradeHelper _upgradeHelper;

    @Inject
    public ApplicationOpenHelper(Context context) {
        //This passes in the ORMLite config file
        super(context, DATABASE_NAME, null, DATABASE_VERSION, R.raw.ormlite_config);

        // super() has already run here, so a rejected second instance still went through the
        // ORMLite constructor. The decrement keeps the count at 1.
        if (_instanceCount.incrementAndGet() != 1) {
            _instanceCount.decrementAndGet();
            throw new IllegalStateException("Only one instance of ApplicationOpenHelper should exist. Use Dagger Injection!");
        }

        //Register the custom data persisters
        DataPersisterManager.registerDataPersisters(FolioPartType.getSingleton());
        // Registered in the constructor, so both persisters are in place before any DAO is created
        // from this helper.
        DataPersisterManager.registerDataPersisters(OperationType.getSingleton());
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        //Table creation is performed by PersistenceManager
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, ConnectionSource connectionSource, int oldVersion, int newVersion) {
        // _upgradeHelper is field-injected after construction; onUpgrade runs only when the
        // database is opened, which the constructor does not do.
        _upgradeHelper.upgradeDatabase(sqLiteDatabase, oldVersion, newVersion);
    }
}

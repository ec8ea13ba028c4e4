/*
 * A persisted operation that archives a folio: it records itself in the database, tells the
 * DownloadManager about the archive, resets the folio and, when the content viewer setting is on
 * without an authenticated user, removes the folio from the library. persist writes the row at the
 * start of doWork, and unpersist deletes it when triggerCompletion ends the operation, unless the
 * failure is non-terminal. An archive whose state is PAUSED when postConstruct runs resumes
 * itself.
 */
package jp.co.sylalio.bepal.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.exceptions.OperationException;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.persistence.Persistable;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

@DatabaseTable
@SuppressWarnings("unused")
public class FolioArchive extends Operation<Void> implements Persistable {
    /**
     * Shared by all instances and created on the first getDao call, which needs
     * _persistenceManager to be injected by then.
     */
    private static Dao<FolioArchive, String> _dao = null;

    /**
     * reference to the persistence manager
     */
    @Inject
    static PersistenceManager _persistenceManager;

    public static Dao<FolioArchive, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioArchive.class);
        }
        return _dao;
    }

    /**
     * Used when reading from the database.
     */
    @SuppressWarnings({"unused", "UnusedDeclaration"})
    @DatabaseField(columnName = "folioId", foreign = true)
    private Folio _folio;
    /**
     * True once _folio holds a full Folio, not just the id-only object that ORMLite fills for a
     * foreign column; _getFolio also locks on it.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    @Inject
    DownloadManager _downloadManager;
    @Inject
    FileUtils _fileUtils;
    @Inject
    SettingsService _settingsService;
    @Inject
    AuthenticationProvider _authenticationProvider;
    @Inject
    LibraryModel _libraryModel;
    @Inject
    BackgroundExecutor _executor;

    /**
     * Default constructor for the persistence framework
     */
    @SuppressWarnings("UnusedDeclaration")
    protected FolioArchive() {
        super(true);
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        if (getState().equals(OperationState.PAUSED)) {
            resume();
        }
    }

    /**
     * Marks the folio as loaded so _getFolio never swaps it for a database lookup, and makes the
     * folio the operation's owner.
     */
    public void setFolio(final Folio folio) {
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }

    /**
     * Shared by persist and unpersist so a create-or-update and a delete of this row never run at
     * the same time.
     */
    private final Object _persistenceLock = new Object();
    /**
     * Once unpersist sets it, it stays set, so a later persist does nothing and cannot write the
     * deleted row back.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);

    @Override
    public void persist() throws SQLException {
        if (!_unpersisted.get()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioArchive w/id: %s and folio: %s", getId(), _getFolio());
            synchronized (_persistenceLock) {
                getDao().createOrUpdate(this);
            }
        }
    }

    /**
     * This removes this object from the database, at most once.
     * @throws SQLException
     */
    @Override
    public void unpersist() throws SQLException {
        if (!_unpersisted.getAndSet(true)) {
            synchronized (_persistenceLock) {
                getDao().delete(this);
            }
        }
    }

    protected Folio _getFolio() {
        synchronized(_haveLoadedFolio) {
            // The flag is set before the query, so the lookup runs at most once; after an
            // SQLException it stays set and _folio keeps the object read from the database.
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                }
                catch (final SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                }
            }
        }
        return _folio;
    }

    /**
     * The method that does all the work for this operation
     *
     * This immediately persists this job, then informs the {@link DownloadManager} of the archive
     * and resets the folio.
     *
     * @throws Throwable
     */
    @Override
    protected void doWork() throws Throwable {
        // Writes the row before the folio changes, so the archive is on record before the
        // DownloadManager is told and the folio is reset.
        persist();
        _downloadManager.informOfArchive(_folio);

        _folio.reset(_key);

        // Only in this case is the folio also dropped from the library and its own row deleted,
        // followed by saving the changed library.
        if (_settingsService.isAdobeContentViewer() && !_authenticationProvider.isAuthenticated()) {
            // remove the folio from the library
            final List<Folio> folio = new ArrayList<Folio>();
            folio.add(_folio);
            _libraryModel.removeFolios(_key, folio);
            _folio.unpersist();

            // need to persist the library since it just changed
            _libraryModel.persist();
        }
    }

    @Override
    protected void triggerCompletion(final boolean success) throws OperationException {
        super.triggerCompletion(success);
        // The row is kept only when the state is FAILED and the failure is not terminal; success,
        // any other state, or a terminal failure deletes it, and a delete error is logged, not
        // rethrown.
        if (success || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            }
            catch (final SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }
}

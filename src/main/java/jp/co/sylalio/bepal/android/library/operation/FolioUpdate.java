package jp.co.sylalio.bepal.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.FolioPart;
import jp.co.sylalio.bepal.android.model.Section;
import jp.co.sylalio.bepal.android.persistence.ModelObjectCache;

/**
 * Persisted update of an installed folio to the server's version. It runs like a download, but
 * each section that changed is brought up to date by a {@link SectionUpdate}, which replaces the
 * changed parts and keeps the old ones aside until the section is done.
 */
@DatabaseTable
public class FolioUpdate extends BaseFolioDownload<FolioUpdate> {
    private static Dao<FolioUpdate, String> _dao = null;

    public static Dao<FolioUpdate, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioUpdate.class);
        }
        return _dao;
    }

    public FolioUpdate() {
        super();
    }

    @Override
    public void postConstruct() {
        // Only an object with an id can be keyed in the cache, so an unsaved one is skipped.
        if (getId() != null) {
            try {
                final Dao dao = getDao();
                final ModelObjectCache cache = (ModelObjectCache)dao.getObjectCache();
                cache.silentPut(FolioUpdate.class, getId(), this);
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioUpdate to the database cache", e);
            }
        }
        super.postConstruct();
    }

    @Override
    public Dao<FolioUpdate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    /**
     * A section is updated when it was never installed, its version changed, or one of its parts
     * is new, changed or gone from the server.
     */
    @Override
    protected boolean shouldDownloadSection(final Section section) {
        if (!section.isInstalled() || section.canUpdate()) {
            return true;
        }
        for (FolioPart<?> part : section.getPartsMap().values()) {
            if (part.getCurrentServerVersion() == -1 || !part.isInstalled() || part.canUpdate()) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void downloadSection(final Section section) {
        final Operation operation = _operationFactory.createSectionUpdate(section);
        // The installed section counted as downloaded; its update reports all its bytes again.
        if (section.isInstalled()) {
            updateProgress(getProgress().cloneForUpdate(null, null, getProgress().getBytesDownloaded() - section.getDownloadSize(), null, null, null));
        }
        // Registered before start, so the signal handler is in place before the operation can run.
        watchOperation(section);
        try {
            operation.start(_executor);
        }
        catch (final Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    /**
     * Once a section update has completed (or was cancelled, which resets the folio), the parts
     * it replaced or dropped are removed: their rows, and their files unless the new part of the
     * same id was installed over them (articles unpack into the same directory). Other parts were
     * moved to a backup directory, which goes with them. After a resumable failure the parts are
     * kept for the retry.
     */
    @Override
    protected void onSectionDownloadDone(final Operation<BaseSectionDownload.Progress> operation) {
        if (!(operation instanceof SectionUpdate)) {
            return;
        }
        final OperationState state = operation.getState();
        if (state != OperationState.COMPLETED && state != OperationState.CANCELLED) {
            return;
        }

        final SectionUpdate.SectionBackupInfo backupInfo = ((SectionUpdate) operation).getSectionBackupInfo();
        final Set<String> replacedIds = new HashSet<String>();
        for (FolioPart<?> part : backupInfo.getNewParts()) {
            replacedIds.add(part.getId());
        }

        for (FolioPart<?> orphan : new ArrayList<FolioPart<?>>(backupInfo.getOrphanedParts())) {
            try {
                if (orphan instanceof Article && replacedIds.contains(orphan.getId())) {
                    orphan.unpersist();
                }
                else {
                    orphan.delete();
                }
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to remove the replaced part [%s]", orphan);
            }
        }
        backupInfo.getOrphanedParts().clear();
        backupInfo.getNewParts().clear();
    }

    // An update is not a purchase or a first download, so it reports no download analytics.

    @Override
    protected void trackStartResume() {
    }

    @Override
    protected void trackComplete() {
    }

    @Override
    protected void trackCancel() {
    }

    @Override
    protected void trackFailure(Throwable throwable) {
    }

    @Override
    protected void trackRecoverableError(Throwable throwable) {
    }

    @Override
    protected void trackPaused() {
    }

    @Override
    protected void trackPausedByAnotherDownload() {
    }
}

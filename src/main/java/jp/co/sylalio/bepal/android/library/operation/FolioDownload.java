/*
 * Specializes the base folio download: it starts a SectionDownload on the executor for each
 * section that is not installed yet, and it lets the reader move a chosen article to the front of
 * its section's download. A request that arrives before pre-download finishes, or when the
 * article's section has no active SectionDownload, waits in a queue. preDownloadExtra hands that
 * queue to the first active section's download. When a watched section download signals that its
 * priority content is done, the folio is marked viewable and persisted on the background executor.
 * The track methods turn start, resume, completion, failure, cancel, pause and recoverable errors
 * into tracker events.
 */
package jp.co.sylalio.bepal.android.library.operation;

import com.google.common.base.MoreObjects;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.ArrayDeque;

import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.analytics.AnalyticsFolioDownloadErrorType;
import jp.co.sylalio.bepal.android.analytics.AnalyticsFolioDownloadPathingState;
import jp.co.sylalio.bepal.android.analytics.PurchaseType;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.operation.exceptions.FolioDownloadException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.ManifestRetrievalFailedException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.MetadataRetrievalFailedException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.SectionDownloadException;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Section;
import jp.co.sylalio.bepal.android.persistence.ModelObjectCache;
import jp.co.sylalio.bepal.android.signal.Signal;

@DatabaseTable
public class FolioDownload extends BaseFolioDownload<FolioDownload> {
    /**
     * Shared by all instances and created on first use from _persistenceManager.
     */
    private static Dao<FolioDownload, String> _dao = null;
    /**
     * The article most recently sent to a section download; a repeat request for that same object
     * returns true at once.
     */
    private Article _lastPrioratized = null;
    /**
     * Articles waiting for a usable section download. Access is synchronized on the queue itself,
     * and the remove-then-add step keeps each article in it at most once.
     */
    private ArrayDeque<Article> _pendingPrioritizedArticleQueue = new ArrayDeque<Article>();

    public static Dao<FolioDownload, String> getDao() throws SQLException {
        if (_dao == null) {
            _dao = _persistenceManager.createDao(FolioDownload.class);
        }
        return _dao;
    }

    public FolioDownload() {
        super();
    }

    @Override
    public void postConstruct() {
        // Only an instance with an id is put in the DAO's object cache, and that cache must be a
        // ModelObjectCache or the cast fails. This runs before super.postConstruct, so the
        // instance is already cached when the base setup runs.
        if (getId() != null) {
            try {
                final Dao dao = getDao();
                final ModelObjectCache cache = (ModelObjectCache)dao.getObjectCache();
                cache.silentPut(FolioDownload.class, getId(), this);
            }
            catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a FolioDownload to the database cache", e);
            }
        }
        super.postConstruct();
    }

    /**
     * This attempts to reprioritize an {@link Article} that belongs to a {@link Section} that is part of this download.
     *
     * @param article
     * The target article
     *
     * @return
     * Whether the article was reprioritized or queued for later reprioritization. Returns false
     * only if the folio is not yet viewable.
     */
    @SuppressWarnings("UnusedDeclaration")
    public boolean prioritizeArticle(final Article article) {
        if (article == _lastPrioratized) {
            return true;
        }
        // Before the folio is viewable, the request is refused and not queued.
        if (!_getFolio().isViewable()) {
            return false;
        }
        if (_preDownloadComplete) {
            final Section section = article.getSection();
            // Direct reprioritization needs pre-download to be finished, the section to be among
            // the active ones and its current operation to be an active SectionDownload; in every
            // other case the article is queued.
            if (_getActiveSections().contains(section)) {
                final Operation operation = section.getCurrentStateChangingOperation();
                if (operation instanceof SectionDownload && operation.isActive()) {
                    _lastPrioratized = article;
                    ((SectionDownload)operation).reprioritizeArticle(article);
                    return true;
                }
            }
        }
        // we're not available to prioritize, put it into a queue for later consumption
        synchronized (_pendingPrioritizedArticleQueue) {
            // Removing before adding moves a repeated article to the tail: with queue [A, B],
            // asking for A gives [B, A], so A is sent last and becomes _lastPrioratized.
            _pendingPrioritizedArticleQueue.remove(article);
            _pendingPrioritizedArticleQueue.add(article);
        }
        return true;
    }

    @Override
    public Dao<FolioDownload, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected void preDownloadExtra() {
        // The flag is set before the queue is drained, so later prioritizeArticle calls go
        // straight to a section download. Only the first active section's operation receives the
        // queued articles, and nothing is drained when there are no active sections.
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
        if (_getActiveSections().size() > 0) {
            prioritizePendingArticles((SectionDownload)((Section)_getActiveSections().toArray()[0]).getCurrentStateChangingOperation());
        }
    }

    @Override
    protected boolean shouldDownloadSection(final Section section) {
        // Installed sections are skipped, so a resumed download fetches only sections that are
        // still missing.
        return !section.isInstalled();
    }

    @Override
    protected void downloadSection(final Section section) {
        // watchOperation runs before start, so the handler is attached before the new download
        // runs on the executor; a second start is only logged.
        final Operation operation = _operationFactory.createSectionDownload(section);
        watchOperation(section);
        try {
            operation.start(_executor);
        }
        catch (final Operation.DoubleStartException e) {
            DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
        }
    }

    @Override
    protected void watchOperation(final Section section) {
        super.watchOperation(section);
        final Operation operation = section.getCurrentStateChangingOperation();
        if (operation instanceof SectionDownload) {
            ((SectionDownload)operation).getPriorityDownloadDoneSignal().addOnce(_priorityDownloadDoneSignalHandler);
        }
    }

    /**
     * Runs when a section download reports its priority content done. If the folio is not yet
     * viewable, it is marked viewable at once, and the database write is handed to the executor so
     * the dispatching thread does not wait on it. A persist error is only logged.
     */
    private Signal.Handler<Void> _priorityDownloadDoneSignalHandler = new Signal.Handler<Void>() {
        @Override
        public void onDispatch(final Void object) {
            if (!_getFolio().isViewable()) {
                _getFolio().setViewable(_key, true);
                final Folio folioToPersist = _getFolio();

                Runnable persistTask = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            folioToPersist.persist();
                        }
                        catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio [%s] to database", folioToPersist);
                        }
                    }
                };
                _executor.execute(persistTask);
            }
        }
    };

    @Override
    protected void onSectionDownloadDone(final Operation<BaseSectionDownload.Progress> operation) {
    }

    /**
     * With a null operation the queue is cleared without reprioritizing, so those requests are
     * dropped. Otherwise articles are sent in queue order and the last one becomes
     * _lastPrioratized.
     */
    private void prioritizePendingArticles(final SectionDownload operation) {
        synchronized (_pendingPrioritizedArticleQueue) {
            if (!_pendingPrioritizedArticleQueue.isEmpty() && operation != null) {
                for(Article article : _pendingPrioritizedArticleQueue) {
                    operation.reprioritizeArticle(article);
                }
                _lastPrioratized = _pendingPrioritizedArticleQueue.getLast();
            }
            _pendingPrioritizedArticleQueue.clear();
        }
    }

    @Override
    protected void trackStartResume() {
        Folio folio = _getFolio();

        // nothing downloaded yet: this is a fresh start, so record the download entitlement type
        if (_getActiveSections().isEmpty() && getProgress().getBytesDownloaded() == 0) {
            // The entitlement type is computed and stored on the folio only on a fresh start, and
            // trackComplete later reads it back from the folio.
            PurchaseType purchaseType = PurchaseType.calculateDownloadEntitlementType(folio);
            folio.setDownloadEntitlementType(_key, purchaseType.getViewerPurchaseTypeNotation());

            _trackerService.trackFolioDownloadStarted(folio.getId(), folio.getIssueId(),
                    purchaseType, folio.getSubscriberId(), folio.getSubscriberType());
        }
        else {
            _trackerService.trackFolioDownloadResume(folio.getId());
        }
    }

    @Override
    protected void trackComplete() {
        Folio folio = _getFolio();
        _trackerService.trackFolioDownloadCompleted(folio.getId(), folio.getIssueId(),
                PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()),
                folio.getSubscriberId(), folio.getSubscriberType());
    }

    @Override
    protected void trackFailure(Throwable throwable) {
        // Only metadata and manifest retrieval failures are classified by error code: no network
        // maps to NETWORK_ERROR, server or parse errors to FULFILLMENT_ERROR, and any other code
        // to VIEWER_ERROR.
        if (throwable instanceof MetadataRetrievalFailedException
                || throwable instanceof ManifestRetrievalFailedException) {
            ViewerException e = (ViewerException) throwable;
            ViewerExceptionCode code = e.getErrorCode();
            if (code == ViewerExceptionCode.NETWORK_UNAVAILABLE) {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.NETWORK_ERROR);
            }
            else if (code == ViewerExceptionCode.INTERNAL_SERVER_ERROR
                    || code == ViewerExceptionCode.PARSE_ERROR) {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR);
            }
            else {
                _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
            }
        } else {
            _trackerService.trackFolioDownloadFailed(_getFolio(), AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        }
    }

    @Override
    protected void trackCancel() {
        // A cancel before any section became active and before any byte arrived is not reported.
        if (!_getActiveSections().isEmpty() || getProgress().getBytesDownloaded() > 0) {
            _trackerService.trackFolioDownloadCancelled(_getFolio());
        }
    }

    @Override
    protected void trackRecoverableError(Throwable throwable) {
        // Section errors map by code, with file-system errors and a full disk both giving
        // DISK_ERROR. A folio download error is reported only for DOWNLOAD_COMPLETE_NOT_ACCEPTED.
        // Any other throwable leaves errorType null, and firstNonNull turns that into
        // VIEWER_ERROR.
        AnalyticsFolioDownloadErrorType errorType = null;
        if (throwable instanceof SectionDownloadException) {
            SectionDownloadException recoverable = (SectionDownloadException) throwable;
            switch(recoverable.getErrorCode()) {
                case NETWORK_UNAVAILABLE:
                    errorType = AnalyticsFolioDownloadErrorType.NETWORK_ERROR;
                    break;
                case UNKNOWN_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
                case FULFILLMENT_ERROR:
                    errorType = AnalyticsFolioDownloadErrorType.FULFILLMENT_ERROR;
                    break;
                case SD_FILESYSTEM_ERROR:
                case NO_FREE_DISK_SPACE:
                    errorType = AnalyticsFolioDownloadErrorType.DISK_ERROR;
                    break;
                default:
                    errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
                    break;
            }
        } else if (throwable instanceof FolioDownloadException) {
            FolioDownloadException recoverable = (FolioDownloadException) throwable;
            if (recoverable.getErrorCode() != ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED) {
                // we're not currently tracking any other failure event types
                return;
            }
            errorType = AnalyticsFolioDownloadErrorType.VIEWER_ERROR;
        }

        errorType = MoreObjects.firstNonNull(errorType, AnalyticsFolioDownloadErrorType.VIEWER_ERROR);
        _trackerService.trackFolioDownloadRecoverableError(getFolio(), errorType);
    }

    @Override
    protected void trackPaused() {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_USER);
    }

    @Override
    protected void trackPausedByAnotherDownload() {
        _trackerService.trackFolioDownloadPause(_getFolio(), AnalyticsFolioDownloadPathingState.PAUSED_BY_DOWNLOAD);
    }
}

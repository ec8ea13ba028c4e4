/*
 * Runs one folio's download as a pausable, cancellable Operation. doWork first does a pre-download
 * phase that checks the download quota and the entitlement, checks free disk space and merges the
 * manifest and metadata into the folio. It then passes sections one at a time from a priority
 * queue to section operations that subclasses create, and their progress and done signals feed
 * back into this object. The worker thread waits on _workLock between steps and is woken by the
 * done handler, resume or cancel. persist serializes the pending and active section collections
 * into a database column, and they are restored lazily on first access, so a stopped download can
 * carry on after a restart.
 */
package jp.co.sylalio.bepal.android.library.operation;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.distribution.EntitlementVerificationResponse;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.Tile;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioReaderException;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.instantviewing.ContentProviderLocationReponse;
import jp.co.sylalio.bepal.android.instantviewing.InstantDownloadUtils;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.library.operation.exceptions.FolioDownloadException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.ManifestRetrievalFailedException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.MetadataRetrievalFailedException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.NetworkUnavailableException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.OperationException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.SectionDownloadException;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Section;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.persistence.Persistable;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.persistence.PostConstruct;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.collection.SignalingArrayList;
import jp.co.sylalio.bepal.android.utils.AlertUtils;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.NotificationHelper;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

/**
 * This folio download Operation represents a single folio download,
 * with the following responsibilities:
 * 
 * <ul>
 *   <li>executing a priority queue of sections, downloading them one by one</li>
 *   <li>maintaining notion of progress</li>
 *   <li>verifying entitlement to download the folio, storage availablility</li>
 *   <li>retrieving manifest and metadata from the distribution service</li>
 *   <li>sending download complete</li>
 *   <li>managing persistence of list of assets and sections</li>
 * </ul>
 */
public abstract class BaseFolioDownload<T> extends Operation<FolioDownloadProgress> implements Persistable, PostConstruct {
    
    /**
     * Set by preDownloadExtra once the quota, entitlement, space, manifest and metadata steps have
     * all passed; resume clears it so the whole pre-download runs again. While it is false, doWork
     * keeps looping even when both queues are empty.
     */
    protected boolean _preDownloadComplete;
    
    /**
     * Static and filled by the separate static injection, so every download instance shares it.
     */
    @Inject
    static PersistenceManager _persistenceManager;
    
    @Inject
    PersistenceUtils _persistenceUtils;
    
    @Inject
    OperationFactory _operationFactory;
    
    @Inject
    DownloadManager _downloadManager;
    
    @Inject
    DistributionService _distributionService;
    
    @Inject
    NotificationHelper _notificationHelper;
    
    @Inject
    BitmapFactory _bitmapFactory;
    
    @Inject
    TrackerService _trackerService;
    
    @Inject
    BackgroundExecutor _executor;
    
    @Inject
    NetworkUtils _networkUtils;
    
    @Inject
    AlertUtils _alertUtils;

    @Inject
    FileUtils _fileUtils;
    
    @Inject
    InstantViewingUtils _instantViewingUtils;
    
    @Inject
    SettingsService _settingsService;
    
    @Inject
    InstantDownloadUtils _instantDownloadUtils;
    
    @Inject
    StreamFactory _streamFactory;
    
    @Inject
    FolioXmlReader _folioXmlReader;
    
    @Inject
    FolioPreviewProvider _folioPreviewProvider;
    
    /**
     * Base64 text holding the pending queue and the active sections, written by persist and read
     * back once by loadSerializedPersistenceData; null or empty means nothing has been saved yet.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;
    
    /**
     * Makes the restore of the section collections happen at most once, and also serves as the
     * lock for that restore.
     */
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);

    /**
     * Sections still waiting to download, polled in their natural ordering, so Section must be
     * Comparable for the queue to accept them.
     */
    private final PriorityBlockingQueue<Section> _sectionQueue = new PriorityBlockingQueue<Section>();
    /**
     * Capacity one: at most one section downloads at a time, and processQueue only polls a new
     * section while this is empty. Adding a second element would throw IllegalStateException.
     */
    private final Collection<Section> _activeSections = new ArrayBlockingQueue<Section>(1);
    
    /**
     * Stored as a foreign key, so after a database load only the folio's id is filled until
     * _getFolio queries the full row.
     */
    @DatabaseField(foreign = true, columnName = "folioId")
    private Folio _folio;
    /**
     * False after a database load, which makes _getFolio fetch the complete folio once; setFolio
     * sets it to true.
     */
    private AtomicBoolean _haveLoadedFolio = new AtomicBoolean(false);

    /**
     * Entitlement result from preDownload: its folio descriptor updates the folio, and
     * postDownload sends its nonce, so postDownload depends on preDownload having set it.
     */
    protected EntitlementVerificationResponse _er;
    
    /**
     * Last progress snapshot seen for each section operation; the progress handler subtracts it to
     * turn absolute section counts into deltas added to the folio totals.
     */
    private final Map<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress> _operationProgress = new ConcurrentHashMap<Operation<BaseSectionDownload.Progress>, BaseSectionDownload.Progress>();
    
    /**
     * Failure reported by a finished section operation, stored serialized in the row.
     * checkForFailure pauses and rethrows it on the worker thread, and resume clears it.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Throwable _executionException = null;
    
    /**
     * Monitor the worker thread waits on in doWork; doMoreWork and cancel notify it.
     */
    private final Object _workLock = new Object();
    
    /**
     * Keeps the background create-or-update of persist and the delete of unpersist from running on
     * this row at the same time.
     */
    private final Object _persistenceLock = new Object();
    
    /**
     * Set once by unpersist; after that persist schedules no more writes, so a removed download is
     * not saved again by later calls.
     */
    private final AtomicBoolean _unpersisted = new AtomicBoolean(false);
    
    /**
     * Default constructor, initializes as cancelable and pausible.
     */
    public BaseFolioDownload() {
        super(true);
        _isCancelable = true;
        _isPausable = true;
        _isDeterminate = true;
    }
    
    /**
     * Runs after the object is restored. A download loaded in the CANCELLED state is finished off
     * on the background executor: the folio is reset and completion fires with success, which
     * removes the row through triggerCompletion's unpersist.
     */
    @Override
    public void postConstruct() {
        super.postConstruct();
        if (getState().equals(OperationState.CANCELLED)) {
            _executor.execute(new Runnable() {
                public void run() {
                    BaseFolioDownload.this._getFolio().reset(_key);
                    try {
                        BaseFolioDownload.this.triggerCompletion(true);
                    } catch (OperationException e) {
                        DpsLog.e(DpsLogCategory.OPERATIONS, e);
                    }
                }
            });
        }
    }
    
    /**
     * Sets this operation's underlying folio.
     * @param folio The folio to use for this operation.
     */
    public void setFolio(final Folio folio) {
        // Marking the folio as loaded stops _getFolio from replacing it with a database copy, and
        // the folio also becomes the operation's owner.
        _folio = folio;
        _haveLoadedFolio.set(true);
        setOwner(folio);
    }
    
    @Override
    public FolioDownloadProgress getProgress() {
        // Progress is built lazily: whenever the stored progress is null, resetProgress rebuilds
        // it from the active sections and the installed sections. Holding _progressLock stops two
        // callers from both rebuilding it.
        synchronized(_progressLock) {
            if (super.getProgress() == null) {
                resetProgress();
            }
            return (FolioDownloadProgress) super.getProgress();
        }
    }
    
    @Override
    public void doWork() throws Throwable {
        try {
            _downloadManager.monitor(this);

            // Each run starts with failures counted as not terminal; triggerCompletion uses this
            // flag to decide whether a failed download keeps its database row.
            synchronized(_isFailureTerminalLock) {
                _isFailureTerminal = false;
            }
            
            // The checks run in order: network, folio set, viewer compatibility. Any failure goes
            // through handleDownloadException and is rethrown before the Wi-Fi lock is taken.
            if(!_networkUtils.isOnline()) {
                throw new NetworkUnavailableException();
            }
            
            if (_getFolio() == null) {
                throw new IllegalStateException("setFolio was never called for FolioDownload");
            }
            
            if (!_getFolio().isCompatible()) {
                throw new FolioDownloadException(
                        ViewerExceptionCode.APP_VERSION_NOT_SUPPORTED,
                        "Attempting to downlaod a "+_getFolio() +" that is newer (V" + _getFolio().getTargetViewerVersion() + ") than this viewer (V" + MainApplication.VIEWER_VERSION + ") supports."
                        );
            }
            
            // Held for the rest of the run and released in the finally block, on failure as well.
            acquireWifiLock();
            
            // Saves the row before any work starts, so a restart can find this download.
            persist();
            
            checkForInterruption(false);
            
            // Records the server version being fetched as the installed version before any section
            // is downloaded.
            _getFolio().setInstalledVersion(_key, _getFolio().getCurrentServerVersion());
            // Start time for the total-time log line written after postDownload.
            long stTime = System.currentTimeMillis();
            
            //we should only prepopulate the queue from the folio if we haven't loaded from persistence
            if(_getSectionQueue().isEmpty() && _getActiveSections().isEmpty()) {
                // A PriorityBlockingQueue accepts duplicates, so filling a queue that was restored
                // would download the same sections twice.
                _getSectionQueue().addAll(_getFolio().getSections().values());
            }
            
            // Makes the instant-viewing check run at most once per doWork call, although the loop
            // may run many times.
            boolean doneDownloadingThumbnail = false;
            
            // The loop ends only when pre-download is complete and both the pending queue and the
            // single active slot are empty. Each section takes one pass that starts it and then
            // waits for its done signal before the next pass can take another.
            while(!_preDownloadComplete || _getSectionQueue().size() > 0 || _getActiveSections().size() > 0) {
                // Does nothing once _preDownloadComplete is true; a pause during pre-download
                // leaves it false, so a later pass tries again.
                preDownloadIfNecessary();
                
                if (_preDownloadComplete && _settingsService.isInstantViewingTurnedOn() && !doneDownloadingThumbnail) {
                    
                    doneDownloadingThumbnail = true;
                    
                    // the first article's manifest tells whether the folio is instant viewable
                    SignalingArrayList<Article> articles = _folio.getArticles();
                    if(articles.size() > 0) {
                        Article aFirstArticle = articles.get(0);
                        if(aFirstArticle != null) {
                            String fSource = aFirstArticle.getServerId();
                            String fVersion = String.valueOf(aFirstArticle.getCurrentServerVersion());
                            if (fSource != null) {
                                try {
                                    // The response's flag decides whether backgroundDownloadFolio
                                    // runs after the loop; an IOException is only logged and
                                    // leaves the folio's flag unchanged.
                                    ContentProviderLocationReponse fResponse = _instantViewingUtils.downloadManifest(fSource, fVersion, null);
                                    boolean isInstantViewable = fResponse.getInstantViewable();
                                    _folio.setInstantViewable(_key, isInstantViewable);
                                }
                                catch (IOException e) {
                                    DpsLog.e(DpsLogCategory.INSTANTVIEWING, "BaseFolioDownload: downloadManifest Response failed %s", e);
                                }
                            }
                        }
                    }
                }
                
                if (_preDownloadComplete) {
                    try {
                        // Starts or reattaches the single active section. A PausedException is
                        // swallowed here so the loop still reaches the wait and the interruption
                        // check.
                        processQueue();
                    }
                    catch (PausedException b) {
                        // not really an error.
                    }
                }
                
                // Waits only while pre-download is unfinished or a section is running. The loop
                // tests its condition again after every wakeup, and the done handler, resume and
                // cancel send the notifications.
                synchronized (_workLock) {
                    if(!_preDownloadComplete || !_getActiveSections().isEmpty()) {
                        _workLock.wait();
                    }
                }
                
                // After waking, interruption by pause or cancel is checked first; then any section
                // failure recorded by the done handler is rethrown.
                checkForInterruption();
                
                checkForFailure();
                
            }
            
            // Only instant-viewable folios get the extra article asset download, and it runs
            // before postDownload reports completion.
            if (_folio.isInstantViewable())
                backgroundDownloadFolio(_getFolio());
            
            postDownload();
            
            DpsLog.v(DpsLogCategory.DOWNLOAD, "%s Total Time: %sms", _getFolio().getId(),
                    System.currentTimeMillis() - stTime);
        }
        catch (Throwable t) {
            // May show a user-facing alert; the original throwable is then rethrown unchanged, so
            // the caller still sees the failure.
            handleDownloadException(t);
            throw t;
        }
        finally {
            releaseWifiLock();
        }
    }

    /**
     * Downloads the assets of each article that is not installed in one pass, then retries the
     * failures. The retry budget is the number of failures after the first pass, each retry uses
     * one unit, and a poll that finds the budget spent throws. Example: A and B fail, giving two
     * retries; A fails again and goes behind B, B succeeds, and the budget is now zero, so polling
     * A again throws DOWNLOAD_ARTICLE_ASSETS_FAILED.
     */
    protected void backgroundDownloadFolio(final Folio folio) throws Throwable
    {
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for folio %s.",folio.getId());

        if(!folio.getArticles().isEmpty()) {

            Article anArticle;
            Queue<Article> failedArticles = new ArrayDeque<Article>();
            
            // instantiate background download queue
            Queue<Article> articleQueue = new ArrayDeque<Article>();
            articleQueue.addAll(folio.getArticles());

            // Passes the folio progress's current downloaded and total bytes as the starting point
            // for the background byte counting.
            _instantDownloadUtils.initBackgroundDownload(getProgress().getBytesDownloaded(), getProgress().getTotalBytes());
            // Running sum of the sizes of articles that are already installed, passed to
            // resetProgress each time such an article is skipped.
            long bytesDownloaded = 0;
            
            // process background download queue
            anArticle = articleQueue.poll();
            while(anArticle != null) {
                // Checked once per article, so a pause or cancel stops the background download
                // between articles.
                checkForInterruption();
                
                if(!anArticle.isInstalled()) {
                    
                    if (!backgroundDownloadArticle(folio, anArticle))
                        failedArticles.add(anArticle);
                    else {
                        // Marked installed only when every asset succeeded; otherwise the article
                        // stays uninstalled and a retry or a later run fetches it again.
                        anArticle.setInstalled(_key, true);
                        anArticle.persist();
                    }
                } else {
                    bytesDownloaded += anArticle.getDownloadSize();
                    _instantDownloadUtils.resetProgress(bytesDownloaded);
                }
                
                anArticle = articleQueue.poll();
            }
            
            int articleRetryCount = failedArticles.size();
            anArticle = failedArticles.poll();
            while(anArticle != null) {
                checkForInterruption();
                if (articleRetryCount > 0) {
                    DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Retry background download for article %s.",anArticle.getServerId());

                    if(!anArticle.isInstalled()) {
                    
                        if (!backgroundDownloadArticle(folio, anArticle))
                            failedArticles.add(anArticle);
                        else {
                            anArticle.setInstalled(_key, true);
                            anArticle.persist();
                        }
                    }
                    
                    articleRetryCount--;
                } else 
                    throw new FolioDownloadException(
                            ViewerExceptionCode.DOWNLOAD_ARTICLE_ASSETS_FAILED,
                            "Articles failed to download.");
                
                anArticle = failedArticles.poll();
            }
        }
        
        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for folio %s.", folio.getId());
    }
     
    /**
     * Returns true only if every asset it tried succeeded; a folio not flagged instant-viewable
     * returns false at once. The tiles come from the manifest that is already loaded or, failing
     * that, from the article's Folio.xml, which is downloaded when missing and then parsed. A
     * failed asset does not stop the loops, so every remaining asset is still tried.
     */
    protected boolean backgroundDownloadArticle(Folio folio, Article article) throws InterruptedException {
        boolean result  = true;
        boolean bResult;
        List<Tile> portraitTiles = null;
        List<Tile> landscapeTiles = null;
        
        if (!article.getFolio().isInstantViewable()) {
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Article %s is not instant viewable.",article.getServerId());
            return false;
        }

        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "Begin background download for article %s.",article.getServerId());
            
        if (article.isArticleManifestLoaded()) {
            portraitTiles = article.getPortraitTiles();
            landscapeTiles = article.getLandscapeTiles();
        }
        else {
            File articleFolioFile = null;
            try {
                File articleRoot = article.getRoot();
                articleFolioFile = _fileUtils.createFile(articleRoot.getAbsolutePath() + File.separatorChar + "Folio.xml");
                // An existing file is reused without contacting the server; a parse failure
                // deletes it so the next attempt downloads a fresh copy.
                if(!articleFolioFile.exists()) {
                    String fSource = article.getServerId();
                    String fVersion = String.valueOf(article.getCurrentServerVersion());
                    _instantViewingUtils.downloadManifest(fSource, fVersion, articleFolioFile.getPath());
                }
        
                InputStream folioInputStream = _streamFactory.createFileInputStream(articleFolioFile);
                ArticleDescriptor articleDescriptor = _folioXmlReader.readArticleFolioXml(folioInputStream, articleRoot, folio.isRightBinding());
                portraitTiles = articleDescriptor.portraitTiles;
                landscapeTiles = articleDescriptor.landscapeTiles;
            } catch (FolioReaderException e) {
                if (articleFolioFile != null)
                    articleFolioFile.delete();
                return false;
            } catch (IOException e) {
                // A download or read failure returns false but keeps the file on disk, unlike a
                // parse failure.
                result = false;
                return result;
            }
        }
        
        if (article.getTocThumbnail() != null) {
            bResult = true;
            // A negative length means the asset failed; otherwise the length is added to the
            // background byte count.
            long contentLength = _instantViewingUtils.backgroundDownloadAsset(folio, article.getTocThumbnail().getPath());
            if(contentLength < 0)
                bResult = false;
            else {
                _instantDownloadUtils.incBytesDownloaded(contentLength);
            }
           
            // Results are combined with AND, so one failure makes the article fail while the later
            // assets still download.
            result = result && bResult;
        }

        if (portraitTiles != null) {
            for (Tile anTile : portraitTiles)
            {
               checkForInterruption();
               bResult = backgroundDownloadTile(folio, anTile);
               result = result && bResult;
               // Checked after every tile, but updateBackgroundDownloadProgress publishes only
               // when a new 30000-byte block is crossed.
               updateBackgroundDownloadProgress();
            }
        }
        
        if (landscapeTiles != null) {
            for (Tile anTile : landscapeTiles)
            {
                checkForInterruption();
                bResult = backgroundDownloadTile(folio, anTile);
                result = result && bResult;
                updateBackgroundDownloadProgress();
            }
        }

        DpsLog.d(DpsLogCategory.INSTANTVIEWING, "End background download for article %s.", article.getServerId());
        
        return result;
    }
    
    /**
     * Downloads the browse thumbnail, the content and the scrubber thumbnail, each only when it
     * has a URI, and then every overlay. Each part is tried even after an earlier one failed, and
     * the result is false if any part failed.
     */
    private boolean backgroundDownloadTile(Folio folio, Tile tile) throws InterruptedException {
        boolean result = true;
        long contentLength = 0;
        if(tile.browseThumbnail != null && tile.browseThumbnail.uri != null) {
            contentLength = _instantViewingUtils.backgroundDownloadAsset(folio, tile.browseThumbnail.uri.getPath());
            if(contentLength < 0)
                result = false;
            else {
                _instantDownloadUtils.incBytesDownloaded(contentLength);
            }
        }
        
        if(tile.content != null && tile.content.uri != null) {
            contentLength = _instantViewingUtils.backgroundDownloadAsset(folio, tile.content.uri.getPath());
            if(contentLength < 0)
                result = false;
            else {
                _instantDownloadUtils.incBytesDownloaded(contentLength);
            }                    
        }
        
        if(tile.scrubberThumbnail != null && tile.scrubberThumbnail.uri != null) {
            contentLength = _instantViewingUtils.backgroundDownloadAsset(folio, tile.scrubberThumbnail.uri.getPath());
            if(contentLength < 0)
                result = false;
            else {
                _instantDownloadUtils.incBytesDownloaded(contentLength);
            }                    
        }
        
        if(!tile.overlays.isEmpty()) {
            for(Overlay anOverlay : tile.overlays) {
                checkForInterruption();
                // handleOverlays reports the overlay's success itself; no byte count is added
                // here.
                if(!_instantDownloadUtils.handleOverlays(folio,anOverlay))
                     result = false; 
                updateBackgroundDownloadProgress();
            }
        }
        
        return result;
    }
    
    private void updateBackgroundDownloadProgress() {
        long bytesDownloaded = _instantDownloadUtils.getBytesDownloaded();
        // progress is only reported once per 30000-byte block
        long portion = bytesDownloaded / 30000L;
        long compPortion = portion;
        // Example: 95000 bytes is block 3, so if the previous block was 2 progress is published
        // and 3 is stored; 89000 bytes is block 2 and would publish nothing.
        if(compPortion > _instantDownloadUtils.getPreviousBlock()) {
            _instantDownloadUtils.setPreviousBlock(portion);    
            FolioDownloadProgress fdp = getProgress();
            long totalBytes = fdp.getTotalBytes();
            DpsLog.d(DpsLogCategory.INSTANTVIEWING, "** updateBackgroundDownloadProgress: updating progress bar, bytesDownloaded = %d of %d",bytesDownloaded, totalBytes);
            // The same byte count is passed for downloaded, extracted and validated, the total is
            // taken from the current progress, and requested bytes are passed as null.
            FolioDownloadProgress updatedProgress =
                fdp.cloneForUpdate(
                    totalBytes,
                    null,
                    bytesDownloaded,
                    bytesDownloaded,
                    bytesDownloaded, FolioDownloadProgress.State.DOWNLOADING);
            
            // Published only while ACTIVE, so a paused or cancelled download does not move the
            // bar, although the stored block has already moved on.
            if (OperationState.ACTIVE.equals(getState())) {
                updateProgress(updatedProgress);
            }
        }
    }
    
    private void preDownloadIfNecessary() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, InterruptedException, IOException {
        try {
            
            // PausedException is caught here so a pause during pre-download returns to doWork's
            // loop, where the wait and the interruption check follow.
            if (!_preDownloadComplete) {
                preDownload();
            }
        } catch (PausedException e) {
            // not really an error.
        }
    }

    /**
     * Only a ViewerException with a user-facing message gives an alert, and only when the current
     * activity is a LibraryActivity that has not disabled native alerts. The dialog is built on
     * the UI thread and shown only if a LibraryActivity is still current at that moment. Errors on
     * either thread are swallowed, so the alert cannot replace the original failure.
     */
    private void handleDownloadException(Throwable t) {
        if (t instanceof ViewerException) {
            final ViewerException exception = (ViewerException) t;
            if (exception.getUserFacingErrorMessage() != null) {
                try {
                    Activity activity = MainApplication.getCurrentActivity();
                    if (activity instanceof LibraryActivity) {
                        if (!((LibraryActivity) activity).shouldDisableNativeAlert()) {
                            final Activity mainActivity = activity;
                            mainActivity.runOnUiThread(new Runnable() {
                                
                                @Override
                                public void run() {
                                    String errorMessage = exception.getUserFacingErrorMessage();
                                    try {
                                        AlertDialog.Builder alertBuilder = _alertUtils.createAlertBuilder();
                                        if (alertBuilder != null) {
                                            alertBuilder.setMessage(errorMessage);
                                            alertBuilder.setNegativeButton(R.string.ok, null);
                                            AlertDialog alertDialog = alertBuilder.create();
                                            if (MainApplication.getCurrentActivity() instanceof LibraryActivity) {
                                                alertDialog.show();
                                            }
                                        }
                                    } catch (Throwable t) {
                                        // do nothing when dialog does not show up
                                    }
                                }
                            });
                        }
                    }
                } catch (Throwable t2) {
                    // just to make sure that we don't crash because of dialog related crashes.
                }
            }
        }
    }
    
    @Override
    public boolean cancel() {
        boolean finalHandled = false;
        // Section operations are cancelled only if the base cancel accepted the request. The
        // worker is then woken so it can see the cancelled state instead of waiting for a section
        // that may never finish.
        if (super.cancel()) {
            for (Section section : _getActiveSections()) {
                Operation<BaseSectionDownload.Progress> currentOperation = section.getCurrentStateChangingOperation();
                if (currentOperation != null) {
                    currentOperation.cancel();
                }
            }
            finalHandled = true;
  
            // We may be waiting on workLock, so unblock it to try to get the
            // operation to cancel.
            synchronized (_workLock) {
                _workLock.notifyAll();
            }

        }
        return finalHandled;
    }

    @Override
    public boolean suspend() {
        boolean finalHandled = false;
        // Same pattern as cancel, but the worker is not notified and nothing is persisted.
        if (super.suspend()) {
            for (Section section : _getActiveSections()) {
                Operation<BaseSectionDownload.Progress> currentOperation = section.getCurrentStateChangingOperation();
                if (currentOperation != null) {
                    currentOperation.suspend();
                }
            }
            finalHandled = true;
        }
        return finalHandled;
    }

    @Override
    public boolean pause() {
        // A pause caused by a recorded section failure is not tracked as a plain pause, because
        // checkForFailure pauses before it reports the failure through trackRecoverableError.
        if (_executionException == null)
            trackPaused();
        boolean finalHandled = false;
        if (super.pause()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            for (Section section : _getActiveSections()) {
                Operation<BaseSectionDownload.Progress> currentOperation = section.getCurrentStateChangingOperation();
                if (currentOperation != null) {
                    currentOperation.pause();
                }
            }
            // Saving here keeps the stored queue state current for a later resume or restart.
            persistIfStarted();
            finalHandled = true;
        }
        return finalHandled;
    }

    
    /**
     * Resumes the download and wakes up the work loop.
     */
    @Override
    public boolean resume() {
        boolean finalHandled = false;
        // Cleared before the state change, so the next loop pass repeats quota, entitlement and
        // manifest retrieval and forgets any earlier section failure; both are cleared even when
        // super.resume refuses.
        _preDownloadComplete = false;
        _executionException = null;
        if (super.resume()) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[RESUME] Foliodownload w/ ID %s, %d active sections", getId(), _getActiveSections().size());
            // Progress shows QUOTA_PENDING until preDownload moves it to METADATA; doMoreWork then
            // wakes the waiting worker.
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, FolioDownloadProgress.State.QUOTA_PENDING));
            persistIfStarted();
            doMoreWork();
            finalHandled = true;
        }
        return finalHandled;
    }

    /**
     * Adds a section to the download and increases our target size by the section size.
     * @param section The section to add to this download and increase our total size by.
     */
    public boolean addSection(final Section section) {
        boolean finalHandled = false;
        // Only sections of this folio that the subclass accepts are queued, and the total of
        // requested bytes grows by the section's download size. Example: 10 MB requested plus a 4
        // MB section gives 14 MB.
        if (_getFolio().getSections().values().contains(section) && shouldDownloadSection(section)) {
            // Locking the queue object matches the lock processQueue takes around poll, so the add
            // and the progress update happen together.
            synchronized(_getSectionQueue()) {
                finalHandled = _getSectionQueue().add(section);
                updateRequestedBytesProgress(getProgress().getTotalRequestedBytes() + section.getDownloadSize());
                persistIfStarted();
            }
        }
        return finalHandled;
    }

    /**
     * The write happens on the background executor. The two collections are serialized in a fixed
     * order, queue first and active sections second, which loadSerializedPersistenceData reads
     * back in the same order, and then the row is created or updated. If serialization fails it is
     * logged and the row is written with the previous serialized data.
     */
    public void persist() throws SQLException {

        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                public void run() {
                    DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting FolioDownload w/id: %s and folio: %s", getId(), _folio);
                    ArrayList<Collection<Section>> objectsToWrite = new ArrayList<Collection<Section>>(2);
                    objectsToWrite.add(0, _getSectionQueue());
                    objectsToWrite.add(1, _getActiveSections());

                    try {
                        _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(objectsToWrite);
                    } catch (IOException e) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the Section collections for foliodownload [%s]", BaseFolioDownload.this);
                    }

                    synchronized (_persistenceLock) {
                        try {
                            BaseFolioDownload.this.getInternalDao().createOrUpdate((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist FolioDownload");
                        }
                    }
                };

            });
        }
    }

    /**
     * getAndSet makes the delete happen at most once, and from then on persist schedules nothing.
     */
    public void unpersist() throws SQLException {
        if (!_unpersisted.getAndSet(true)) {
            _executor.execute(new Runnable() {
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            BaseFolioDownload.this.getInternalDao().delete((T) BaseFolioDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist FolioDownload");
                        }
                    }
                };
            });
        }
    }
    
    public Folio getFolio() {
        return _getFolio();
    }
    
    /**
     * On first use after a database load, the foreign-key stub is replaced by a full query on its
     * id, and setFolio marks it as loaded. A SQLException is logged and the stub is returned; the
     * query is not tried again, because the flag is already set.
     */
    protected Folio _getFolio() {
        synchronized (_haveLoadedFolio) {
            if (!_haveLoadedFolio.getAndSet(true)) {
                try {
                    setFolio(Folio.getDao().queryForId(_folio.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting folio, folioId = %s", _folio.getLocalStorageId());
                    
                }
            }
        }
        return _folio;
    }
    
    @Override
    protected void cleanUp() {
        // State is saved first and the folio is reset after it; the reset runs even if persist
        // throws.
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to persist BaseFolioDownload during cleanup");
        }
        _getFolio().reset(_key);
    }

    @Override
    protected void triggerCompletion(boolean finishedSuccessfully) throws OperationException {
        super.triggerCompletion(finishedSuccessfully);
        if (getState() == OperationState.CANCELLED) {
            trackCancel();
        }
        
        // The row is kept only for a failed download whose failure is not terminal, so it can be
        // resumed; success, cancellation and a terminal failure remove it. Example: FAILED with
        // isFailureTerminal false keeps the row, and FAILED with true deletes it.
        if (finishedSuccessfully || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }
    

   
    /**
     * Both accessors restore the persisted contents on first use, so internal code reads the
     * collections through them rather than through the fields.
     */
    protected PriorityBlockingQueue<Section> _getSectionQueue() {
        loadSerializedPersistenceData();
        return _sectionQueue;
    }
    
    protected Collection<Section> _getActiveSections() {
        loadSerializedPersistenceData();
        return _activeSections;
    }

    /**
     * Runs at most once: the flag is set before reading, so a failed read is not tried again.
     * Sections are loaded again from the database by id through the Queryable.
     */
    private void loadSerializedPersistenceData() {
        synchronized(_haveLoadedQueues) {
            if(!_haveLoadedQueues.getAndSet(true)) {
                //if serializedPersistenceData is null, no queues have been persisted yet
                try {
                    if(_serializedPersistenceData != null && _serializedPersistenceData.length() > 0) {
                        byte[] queueData = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                        ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(queueData));
                        
                        Queryable<Section> sectionQueryable = new Queryable<Section>() {

                            @Override
                            public Section queryForId(String id)
                                    throws java.sql.SQLException {
                                return Section.getDao().queryForId(id);
                            }
                            
                        };
                        
                        // The order must match persist: the pending queue first, then the active
                        // sections.
                        _persistenceUtils.readPersistedObjectCollection(input,_sectionQueue,sectionQueryable);
                        _persistenceUtils.readPersistedObjectCollection(input,_activeSections,sectionQueryable);
                        
                        input.close();
                    }
                }
                catch(IOException io) {
                    DpsLog.e(DpsLogCategory.DATABASE, io, "Unable to read persisted data for [%s]", this);
                } catch (SQLException e) {
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for [%s]", this);
                }
            }            
        }
    }
    
    /**
     * A new lock is created on each acquire; releaseWifiLock releases it only while it is still
     * held.
     */
    private WifiManager.WifiLock _wifiLock = null;

    
    private void acquireWifiLock() {
        Context context = MainApplication.getAppContext();
        if(context != null) {
            WifiManager wMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if(wMan != null) {
                // A full-mode Wi-Fi lock keeps the Wi-Fi connection up during the download; its
                // tag is the name of the log category.
                _wifiLock = wMan.createWifiLock(WifiManager.WIFI_MODE_FULL, DpsLogCategory.DOWNLOAD.name());
                if(!_wifiLock.isHeld())
                    _wifiLock.acquire();
            }
        }
    }

    private void releaseWifiLock() {
        if(_wifiLock != null && _wifiLock.isHeld())
            _wifiLock.release();
    }

    private final Object _exceptionLock = new Object();
    
    /**
     * A FAILED state while this loop is still running counts as inconsistent. A stored section
     * failure pauses the download, is reported as recoverable and is rethrown, which ends doWork
     * and leaves the download paused so resume can start it again.
     */
    private void checkForFailure() throws Throwable {
        
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException("FolioDownload appears to have failed but the thread is still executing!");
        }
        
        synchronized(_exceptionLock) {
            if(_executionException != null) {
                pause();
                trackRecoverableError(_executionException);
                throw _executionException;
            }
        }
    }

    /**
     * Four tasks start in parallel on the executor: quota check, entitlement, manifest and
     * metadata. Their results are used in a fixed order with interruption checks in between, and
     * the disk-space task starts only after the entitlement descriptor has updated the folio's
     * sizes. Any failed step throws before _preDownloadComplete is set.
     */
    @TargetApi(18)
    private void preDownload() throws FolioDownloadException, MetadataRetrievalFailedException, SectionDownloadException, PausedException, InterruptedException, IOException {
        checkForInterruption(true);
        FutureTask<Boolean> verifyTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            public Boolean call() throws Exception {
                return _distributionService.verifyDownloadAllowed();
            }
        });

        FutureTask<EntitlementVerificationResponse> verifyEntitlementTask = new FutureTask<EntitlementVerificationResponse>(new Callable<EntitlementVerificationResponse>() {
            public EntitlementVerificationResponse call() throws Exception {
                return _distributionService.verifyEntitlement(_getFolio());
            };
        });
        
        // Returns an exception, rather than throwing one, for the first problem found: a format
        // version below the minimum, external storage that is not mounted or has no location, or
        // too little space. It returns null when none applies.
        FutureTask<FolioDownloadException> fsTask = new FutureTask<FolioDownloadException>(new Callable<FolioDownloadException>() {
            public FolioDownloadException call() throws Exception {
                FolioDownloadException exception = null;
                long availableBlocksForRoot = 0L;
                long availableBlocksForTemp = 0L;
                long blockSizeForRoot = 0L;
                long blockSizeForTemp = 0L;

                if (_folio.getFormatVersion().compareTo(MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION) < 0) {
                    exception = new FolioDownloadException(ViewerExceptionCode.FOLIO_FORMAT_VERSION_NOT_SUPPORTED, "Attempting to download a " + _folio + "which format version ("+_folio.getFormatVersion()+") is smaller than the min version(" + MainApplication.MINIMUM_PARSEABLE_FORMAT_VERSION + ")");
                } else {
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        exception = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage is not present! Cannot download content.");
                    } else if(MainApplication.getAppContext().getExternalFilesDir(null) == null) {
                        exception = new FolioDownloadException(ViewerExceptionCode.SD_FILESYSTEM_ERROR, "External storage appears to be mounted, but Android isn't revealing its location. You should reboot the device.");
                    } else {
                        // StatFs is taken on the parent directories of the folio root and of its
                        // temp file, which are compared below.
                        StatFs rootDirectoryStats = _fileUtils.createStatFs(_getFolio().getRoot().getParent());
                        StatFs tempFolioDirectoryStats = _fileUtils.createStatFs(_getFolio().getTempFile(_key).getParent());
                        // The Long getters exist from API 18; older devices use the int getters,
                        // widened to long.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                            availableBlocksForRoot = rootDirectoryStats.getAvailableBlocks();
                            blockSizeForRoot = rootDirectoryStats.getBlockSize();
                            
                            availableBlocksForTemp = tempFolioDirectoryStats.getAvailableBlocks();
                            blockSizeForTemp = tempFolioDirectoryStats.getBlockSize();
                        } else {
                            availableBlocksForRoot = rootDirectoryStats.getAvailableBlocksLong();
                            blockSizeForRoot = rootDirectoryStats.getBlockSizeLong();
                            
                            availableBlocksForTemp = tempFolioDirectoryStats.getAvailableBlocksLong();
                            blockSizeForTemp = tempFolioDirectoryStats.getBlockSizeLong();
                        }
                        
                        // Equal free-block counts are taken to mean both paths are on one volume,
                        // which must then hold the download plus the uncompressed size. Example:
                        // 100000 free blocks of 4096 bytes is 409,600,000 bytes, enough for a
                        // 300,000,000-byte download with 100,000,000 uncompressed but not with
                        // 150,000,000. Otherwise the temp volume must hold the download and the
                        // root volume the uncompressed size.
                        if (availableBlocksForRoot == availableBlocksForTemp) {
                            if( ((availableBlocksForRoot * blockSizeForRoot) <
                                    (_getFolio().getDownloadSize() + _getFolio().calculateUncompressedSize()))
                                ) 
                            {
                                exception = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download " + _getFolio());
                            }
                        } else {
                            if(
                                ((blockSizeForTemp * availableBlocksForTemp) < _getFolio().getDownloadSize())
                                || 
                                ((availableBlocksForRoot * blockSizeForRoot) < _getFolio().calculateUncompressedSize())
                                )
                            {
                                exception = new FolioDownloadException(ViewerExceptionCode.NOT_ENOUGH_SPACE_TO_DOWNLOAD, "There is not enough space to download " + _getFolio());
                            }
                        }
                    } 
                }
                return exception;
            };
        });
        FutureTask<FolioDescriptor> manifestTask = getManifestFuture();
        FutureTask<FolioDescriptor> metadataTask = getMetadataFuture();

        // All four run at the same time; each get() below blocks the worker until that result is
        // ready.
        _executor.execute(verifyEntitlementTask);
        _executor.execute(verifyTask);
        _executor.execute(manifestTask);
        _executor.execute(metadataTask);
        
        try {
            // If we're out of download credits for the day on this publisher then we need to bail out. 
            if(!verifyTask.get()) {
                throw new FolioDownloadException(ViewerExceptionCode.DOWNLOAD_VERIFICATION_FAILED, "It appears that this publisher account has run out of downloads.");
            }
            checkForInterruption(true);

            _er = verifyEntitlementTask.get();
            
            checkForInterruption(true);

            // A null entitlement fails the download; otherwise its descriptor updates the folio
            // and supplies the sizes the space check uses.
            if (_er == null) {
                throw new FolioDownloadException(ViewerExceptionCode.ENTITLEMENT_VERIFICATION_FAILED, "The entitlement provided for the " + _getFolio() + " does not appear to be valid");
            } else {
                //update folio with information from entitlement
                _getFolio().updateWith(_key, _er.folioDescriptor);
            }

            //Ensure we have enough space, using the sizes received with the entitlement
            _executor.execute(fsTask);
            
            checkForInterruption(true);
            // A non-null result from the space task is thrown here, on the worker thread.
            FolioDownloadException exception = fsTask.get();
            if(exception != null) {
                throw exception;
            }
           
            checkForInterruption(true);
            // Sums the sizes of the pending sections; the sum becomes the total requested bytes
            // only if none were set yet, for example by addSection. Example: sections of 5 MB and
            // 3 MB give 8 MB when requested bytes are 0.
            long additionalDownloadSize = 0;
            for(Section s : _getSectionQueue()) {
                additionalDownloadSize += s.getDownloadSize();
            }

            updateProgress(getProgress().cloneForUpdate(
                    // Total size of all downloadable sections, provided by server
                    _getFolio().getDownloadSize(),
                    // The total number of bytes we're requesting including already downloaded sections
                    (getProgress().getTotalRequestedBytes() > 0) ? null : additionalDownloadSize,
                    null, null, null,
                    FolioDownloadProgress.State.METADATA
                    ));
            
            
            trackStartResume();
            
            // Manifest and metadata are waited for only after quota, entitlement and space have
            // passed; a null descriptor from either is tracked and thrown.
            FolioDescriptor manifestDescriptor = manifestTask.get();
            checkForInterruption(true);
            if (manifestDescriptor != null) {
                _getFolio().updateWith(_key, manifestDescriptor);
            } else {
                ManifestRetrievalFailedException e = new ManifestRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(e);
                throw e;
            }

            checkForInterruption(true);
            
            FolioDescriptor additionalMetadataDescriptor = metadataTask.get();
            checkForInterruption(true);
            if (additionalMetadataDescriptor != null) {
                _getFolio().updateWith(_key, additionalMetadataDescriptor);
            } else {
                MetadataRetrievalFailedException e = new MetadataRetrievalFailedException(ViewerExceptionCode.UNKNOWN_ERROR);
                trackFailure(e);
                throw e;
            }
        } catch (ExecutionException e) {
            // These three causes are rethrown as they are. Any other task failure is logged and
            // reported as a folio download error.
            Throwable cause = e.getCause();
            if (cause instanceof IllegalArgumentException) {
                trackFailure(cause);
                throw (IllegalArgumentException) cause;
            } else if (cause instanceof ManifestRetrievalFailedException) {
                trackFailure(cause);
                throw (ManifestRetrievalFailedException) cause;
            } else if (cause instanceof MetadataRetrievalFailedException) {
                trackFailure(cause);
                throw (MetadataRetrievalFailedException) cause;
            } else {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Caught unexpected pre-download exception");
                // Any other cause becomes a generic FolioDownloadException, so the original cause
                // shows only in the log and in tracking.
                trackFailure(cause);
                throw new FolioDownloadException(ViewerExceptionCode.UNKNOWN_ERROR, "Pre-download failed for " + _getFolio());
            }
        }

        checkForInterruption(true);
        // The folio changes from the descriptors are saved asynchronously; preDownloadExtra does
        // not wait for this write.
        _executor.execute(new Runnable() {
            public void run() {
                try {
                    _getFolio().persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "Error when trying to persist folio to database");
                }
            };
        });
        
        preDownloadExtra();
    }
    
    /**
     * Subclasses may override this, but they must still set _preDownloadComplete, or doWork keeps
     * repeating pre-download.
     */
    protected void preDownloadExtra() {
        updateProgressState(FolioDownloadProgress.State.DOWNLOADING);
        _preDownloadComplete = true;
    }
    
    /**
     * Creates a task that retrieves the folio manifest from the distribution service.
     */
    private FutureTask<FolioDescriptor> getManifestFuture() throws ManifestRetrievalFailedException {
        // Created unstarted; the caller runs it on the executor, and get() rethrows its failure
        // wrapped in an ExecutionException.
        return (FutureTask<FolioDescriptor>) new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveManifest(_folio);
            };
        });
    }
    
    private FutureTask<FolioDescriptor> getMetadataFuture() throws MetadataRetrievalFailedException {
        return (FutureTask<FolioDescriptor>) new FutureTask<FolioDescriptor>(new Callable<FolioDescriptor>() {
            public FolioDescriptor call() throws Exception {
                return _distributionService.retrieveMetadata(_folio);
            };
        });

    }
    
    /**
     * Reports completion with the nonce from the entitlement response. If the service rejects it,
     * the download fails and the folio is not marked installed or viewable.
     */
    protected void postDownload() throws FolioDownloadException {

        updateProgressState(FolioDownloadProgress.State.NONCE);
        
        if(!_distributionService.sendDownloadComplete(_getFolio(), _er.downloadCompleteNonce)) {
            throw new FolioDownloadException(
                    ViewerExceptionCode.DOWNLOAD_COMPLETE_NOT_ACCEPTED,
                    "Failed to send download complete"
                    );
        }

        updateProgressState(FolioDownloadProgress.State.COMPLETED);
        
        trackComplete();
        
        // Update our folio!
        _getFolio().setInstalled(_key, true);
        _getFolio().setViewable(_key, true);
    }
  
    /**
     * Works under this object's monitor. An active section is started if it has no operation,
     * resumed if its operation is inactive, or else just watched. Then, while the active slot is
     * empty, sections are polled and either resumed or started, and sections the subclass rejects
     * are dropped from the queue. The queue state is persisted afterwards.
     */
    private void processQueue() throws InterruptedException {
        checkForInterruption(true);
        
        synchronized(this) {
            if(!_getActiveSections().isEmpty()) {
                for(Section s : _getActiveSections()) {
                    Operation<BaseSectionDownload.Progress> op = s.getCurrentStateChangingOperation();
                    if(op == null) {
                        downloadSection(s);
                    }
                    else if(!op.isActive()) {
                        // The handlers are attached before resume, so signals sent once the
                        // operation runs reach this download.
                        watchOperation(s);
                        op.resume();
                    }
                    else {
                        watchOperation(s);
                    }
                }
                
            }
    
            Section s;
            // Because the active collection holds one section, each call admits at most one new
            // section.
            while(_getActiveSections().size() < 1) {
                synchronized (_getSectionQueue()) {
                    s = _getSectionQueue().poll();
                }
                
                //if s is null, we don't have any sections left in the queue, so leave
                if(s == null) return;
                if(! shouldDownloadSection(s)) continue;   
                //update the active sections collection
                _getActiveSections().add(s);
                
                Operation<BaseSectionDownload.Progress> op = s.getCurrentStateChangingOperation();
                if (op != null) {
                    watchOperation(s);
                    op.resume();
                } else {
                    downloadSection(s);
                }
            }
        }
        
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the queue changes for foliodownload [%s]", BaseFolioDownload.this);
        }
    }
    
    /**
     * Only a BaseSectionDownload exposes these signals; other operation types are not watched, so
     * their completion never wakes the worker.
     */
    protected void watchOperation(Section s) {
        Operation<BaseSectionDownload.Progress> op = s.getCurrentStateChangingOperation();
        if(op instanceof BaseSectionDownload) {
            BaseSectionDownload bsd = (BaseSectionDownload) op;
            bsd.getProgressSignal().add(_progressHandler);
            bsd.getWorkDoneSignal().add(_doneHandler);
        }
    }

    /**
     * notify wakes a single waiter, the worker thread blocked in doWork.
     */
    private void doMoreWork() {
        synchronized(_workLock) {
            _workLock.notify();
        }
    }
    
    /**
     * Turns a section operation's absolute byte counts into deltas since its last dispatch and
     * adds them to the folio totals. Example: last snapshot 2000 bytes downloaded, now 5000, so a
     * folio total of 10000 becomes 13000. The method is synchronized so two dispatches cannot both
     * start from the same snapshot.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _progressHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @Override
        public synchronized void onDispatch(final Operation<BaseSectionDownload.Progress> object) {
            BaseSectionDownload.Progress oldProgress = _operationProgress.get(object);
            long bytesDownloaded = oldProgress == null ? 0 : oldProgress.getBytesDownloaded();
            long bytesExtracted = oldProgress == null ? 0 : oldProgress.getBytesExtracted();
            long bytesValidated = oldProgress == null ? 0 : oldProgress.getBytesValidated();
            
            bytesDownloaded = object.getProgress().getBytesDownloaded() - bytesDownloaded;
            bytesExtracted = object.getProgress().getBytesExtracted() - bytesExtracted;
            bytesValidated = object.getProgress().getBytesValidated() - bytesValidated;

            FolioDownloadProgress updatedProgress =
                    getProgress().cloneForUpdate(
                        null,
                        null,
                        getProgress().getBytesDownloaded() + bytesDownloaded,
                        getProgress().getBytesExtracted() + bytesExtracted,
                        getProgress().getBytesValidated() + bytesValidated,
                        null);
            
            // The clone becomes the baseline for the next delta of this operation.
            _operationProgress.put(object, object.getProgress().clone());
            
            // The deltas are computed and the baseline moves on even when not ACTIVE; only
            // publishing is skipped.
            if (OperationState.ACTIVE.equals(getState())) {
                updateDownloadProgress(updatedProgress);
            }
        };
    };
    
    /**
     * Takes the total from the given progress and passes requested bytes and state as null.
     */
    private void updateDownloadProgress(DownloadProgress progress) {
        synchronized(_progressLock) {
            updateProgress(getProgress().cloneForUpdate(
                    progress.getTotalBytes(),
                    null,
                    progress.getBytesDownloaded(),
                    progress.getBytesExtracted(),
                    progress.getBytesValidated(),
                    null));
        }
        
    }

    protected void updateProgressState(final FolioDownloadProgress.State state) {
        synchronized(_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, null, null, null, null, state));
        }
    }
    
    protected void updateRequestedBytesProgress(long requestedBytes) {
        synchronized(_progressLock) {
            updateProgress(getProgress().cloneForUpdate(null, requestedBytes, null, null, null, null));
        }
    }
    
    /**
     * Records any failure, detaches both handlers and frees the active slot when the operation
     * failed terminally or no failure is recorded; if a failure is recorded at that point, the
     * section goes back into the queue. A failure that is not terminal keeps the section active,
     * so after resume processQueue finds its operation and resumes it. The worker is then woken to
     * run checkForFailure or take the next section.
     */
    private Signal.Handler<Operation<BaseSectionDownload.Progress>> _doneHandler = new Signal.Handler<Operation<BaseSectionDownload.Progress>>() {
        @SuppressWarnings("unchecked")
        @Override
        public void onDispatch(Operation<BaseSectionDownload.Progress> object) {
            
            // The same lock as checkForFailure, so the failure is stored and read as one step.
            synchronized(_exceptionLock) {
                if(object.getThrowable() != null) {
                    _executionException = object.getThrowable();
                }
            }

            object.getWorkDoneSignal().remove(_doneHandler);
            object.getProgressSignal().remove(_progressHandler);
            
            // No throwable or the throwable is terminal.
            if(object.isFailureTerminal() || _executionException == null) {
                _getActiveSections().remove(((BaseSectionDownload)object).getSection());
                _operationProgress.remove(object);
                if (_executionException != null) {
                    _getSectionQueue().add((Section) object.getOwner());
                }
            }

            onSectionDownloadDone(object);
            
            doMoreWork();
        }
    };
    
    /**
     * Subclass filter applied in addSection and when polling the queue; rejected sections are
     * skipped.
     */
    protected abstract boolean shouldDownloadSection(Section s);

    /**
     * Builds progress from scratch: the total is the folio download size, and downloaded bytes are
     * the active section operations' current bytes plus the full size of each installed section.
     * Example: one installed 4 MB section and an active one at 1 MB give 5 MB. Each active
     * operation's progress also becomes its delta baseline.
     */
    private void resetProgress() {
        FolioDownloadProgress newProgress = new FolioDownloadProgress(_getFolio().getDownloadSize());
        long bytesDownloaded = 0;
        for (Section s : _getActiveSections()) {
            // Restored sections are linked to the folio again before their operations are read.
            s.associateFolio(_getFolio());
            if(s.getCurrentStateChangingOperation() instanceof BaseSectionDownload) {
                BaseSectionDownload op = (BaseSectionDownload) s.getCurrentStateChangingOperation();
                BaseSectionDownload.Progress progress = op.getProgress();
                bytesDownloaded += progress.getBytesDownloaded();
                _operationProgress.put(op, progress);
            }
        }
        
        for (Section s : _getFolio().getSections().values()) {
            if(s.isInstalled()) {
                bytesDownloaded += s.getDownloadSize();
            }
        }
        
        newProgress.setBytesDownloaded(bytesDownloaded);
        setProgress(newProgress);
    }

    protected void persistIfStarted() {
        // Nothing is written before the operation has started, so sections queued earlier do not
        // create a row.
        if (_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }
    
    /**
     * Returns a readable description of the current folio.
     */
    public String getFolioName() {
        return _getFolio().getMagazineTitle() + ": " + _getFolio().getProductId() + ": " + _getFolio().getIssueId();
    }

    /**
     * Tracking hooks called at start or resume and on failures in preDownload, at completion in
     * postDownload, on cancellation in triggerCompletion, for recoverable errors in
     * checkForFailure and on pause.
     */
    protected abstract void trackStartResume();
    protected abstract void trackComplete();
    protected abstract void trackCancel();
    protected abstract void trackFailure(Throwable throwable);
    protected abstract void trackRecoverableError(Throwable throwable);
    protected abstract void trackPaused();
    protected abstract void trackPausedByAnotherDownload();
    /**
     * Must start the section's download; the worker keeps waiting while the section is active, and
     * only the done handler attached by watchOperation frees the slot.
     */
    protected abstract void downloadSection(Section s);
    /**
     * Called from the done handler after its bookkeeping and before the worker is woken.
     */
    protected abstract void onSectionDownloadDone(Operation<BaseSectionDownload.Progress> operation);


    /**
     * Returns the DAO for the concrete persistent class.
     * @return A DAO for the current persistent class.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;
}

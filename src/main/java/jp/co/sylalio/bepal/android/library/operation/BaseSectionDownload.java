/*
 * Downloads every part of a section through a pool of child PartDownload operations and tracks
 * their combined byte progress. doWork builds a priority queue of uninstalled parts, and
 * processQueue moves up to NUM_SIMULTANEOUS_PART_DOWNLOADS of them into _activeDownloads and
 * starts them. The worker thread then waits on _workLock until _partDoneHandler records a result,
 * requeues any failure and notifies it. Child progress signals reach _partProgressHandler, which
 * folds each update into the section's Progress. Both collections are serialized into
 * _serializedPersistenceData and stored through the subclass DAO, so an interrupted download can
 * be restored. Wherever both locks are needed, _activeDownloads is locked before _downloadQueue.
 */
package jp.co.sylalio.bepal.android.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.StreamCorruptedException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.library.operation.exceptions.OperationException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.PartDownloadException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.SectionDownloadException;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Content;
import jp.co.sylalio.bepal.android.model.FolioPart;
import jp.co.sylalio.bepal.android.model.OtherFolioPart;
import jp.co.sylalio.bepal.android.model.Section;
import jp.co.sylalio.bepal.android.model.vo.DownloadPriority;
import jp.co.sylalio.bepal.android.persistence.Persistable;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.signal.collection.SignalingMap;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * Base download operation for downloading a section.
 *
 * @param <T> The type passed to DAO methods
 */
public abstract class BaseSectionDownload<T> extends Operation<BaseSectionDownload.Progress> implements Persistable {

    /**
     * Upper bound on part downloads running at once. processQueue rereads it on every pass, and
     * finishing the prioritized article sets it back to 4. Field initializers run in textual
     * order, so this value, 4, also fixes the capacity of _activeDownloads.
     */
    protected int NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;

    // injection
    @Inject PersistenceUtils _persistenceUtils;
    @Inject OperationFactory _operationFactory;
    @Inject BackgroundExecutor _executor;
    @Inject SignalFactory _signalFactory;
    @Inject FolioViewModel _folioViewModel;

    // Persisted variables
    @DatabaseField(columnName = "sectionId", foreign = true)
    private Section _section;
    /**
     * Base64 text of the serialized download queue and active set. persist writes it, and
     * loadSerializedPersistenceData reads it back once.
     */
    @DatabaseField(columnName = "serializedPersistenceData")
    protected String _serializedPersistenceData;

    // Static Persistence Manager
    @Inject static PersistenceManager _persistenceManager;

    /**
     * Runs on each child progress update. Updates are ignored unless the section is ACTIVE, and
     * they are applied under _progressLock so they cannot interleave with getProgress creating the
     * initial Progress.
     */
    protected Signal.Handler<Operation<PartDownload.Progress>> _partProgressHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation) {
            if (getState() == OperationState.ACTIVE) {
                synchronized(_progressLock) {
                    BaseSectionDownload.this.updateProgress(BaseSectionDownload.this.getProgress().updateWith(operation.getProgress()));
                }
            }
        }
    };

    /**
     * Runs when a child PartDownload is removed, with that finished operation as argument. It
     * records success or failure, requeues failed parts, frees the active slot and wakes doWork.
     * The bookkeeping holds _workLock so it cannot interleave with processQueue.
     */
    protected Signal.Handler<Operation<PartDownload.Progress>> _partDoneHandler = new Signal.Handler<Operation<PartDownload.Progress>>() {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> lastFailedOperation) {

            synchronized(_workLock) {

                // the operation was cancelled
                if (getState() == OperationState.CANCELLED) {
                    // Once the section is cancelled, no failure counting, requeueing or persisting
                    // happens. Only the slot is freed, so the waiting doWork thread wakes up.
                    synchronized(_activeDownloads) {
                        // remove from active section downloads and wake the worker
                        if (_activeDownloads.remove(((PartDownload) lastFailedOperation).getPart())) {
                            doMoreWork();
                        }
                    }
                    return;
                }

                // The state is captured before anything else, because a suspended part keeps its
                // active slot and is not persisted below.
                boolean wasSuspended = lastFailedOperation.getState().equals(OperationState.SUSPENDED);

                // Remove Listeners
                lastFailedOperation.getProgressSignal().remove(_partProgressHandler);
                lastFailedOperation.getRemovedSignal().remove(_partDoneHandler);

                // get Part
                FolioPart<?> part = (FolioPart<?>) lastFailedOperation.getOwner();

                boolean partFailed = lastFailedOperation.getState() == OperationState.FAILED;

                // This is an identity comparison, so only the exact prioritized Article object
                // restores the normal limit.
                if (part == _prioratizedArticle) {
                    // we're done with the priority article, more simultaneous downloads
                    NUM_SIMULTANEOUS_PART_DOWNLOADS = 4;
                }

                // handle failed part downloads
                synchronized (_failedParts) {
                    // The first failure of a part stores a count of 1, each later failure adds
                    // one, and any success removes the entry so the count restarts. Two
                    // consecutive failures of one part reach 2, which makes
                    // sectionConsideredFailed true.
                    if (partFailed) {
                        OperationFailure failure = _failedParts.get(part);
                        if (failure == null) {
                            failure = new OperationFailure();
                            failure.lastFailedOperation = lastFailedOperation;
                            _failedParts.put(part, failure);
                        } else {
                            failure.lastFailedOperation = lastFailedOperation;
                            failure.numberOfFailures++;
                        }
                    } else {
                        _failedParts.remove(part);
                    }
                }

                // Manage queue
                synchronized (_activeDownloads) {

                    // requeue failed parts
                    if (partFailed) {
                        // A failed part goes back into the priority queue and is retried on a
                        // later processQueue pass.
                        synchronized (_downloadQueue) {
                            _downloadQueue.add(part);
                        }
                    } else {
                        DpsLog.d(DpsLogCategory.DOWNLOAD, "Part(%s) download completed.", part);
                    }

                    // suspended parts stay in activeDownloads
                    if (wasSuspended || !_activeDownloads.remove(part)) {
                        DpsLog.e(DpsLogCategory.DOWNLOAD, "PartDownload completed but was unable to be removed from activeDownload collection.");
                    } else {
                        // The worker is woken only after a slot was actually freed, so its next
                        // processQueue pass can fill that slot.
                        doMoreWork();
                    }
                }
            }

            // persist latest queue status
            if (lastFailedOperation.getState() != OperationState.CANCELLED && lastFailedOperation.getState() != OperationState.SUSPENDED) {
                try {
                    persist();
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DATABASE, e, "There was a problem persisting the sectiondownload [%s]", this);
                }
            }

            // Subclass hook that runs after every finished child, except when the section is
            // already cancelled, because that branch returns early.
            notifyOthersPartDone();
        }
    };

    /**
     * Empty by default. Subclasses may override it to react to each completed part.
     */
    protected void notifyOthersPartDone() { }

    // Persistence Lock
    private final Object _persistenceLock = new Object();

    // Restored/Persistence Flags
    protected AtomicBoolean _haveLoadedSection = new AtomicBoolean(false);
    /**
     * Set once by unpersist. From then on persist does nothing, so a queue update that arrives
     * later cannot write the deleted row back.
     */
    protected AtomicBoolean _unpersisted = new AtomicBoolean(false);


    // Failed Collection
    private final Map<FolioPart<?>, OperationFailure> _failedParts = new HashMap<FolioPart<?>, OperationFailure>();

    // Prioratized Article
    protected Article _prioratizedArticle = null;

    // Restored/Persistence Queues
    private AtomicBoolean _haveLoadedQueues = new AtomicBoolean(false);
    /**
     * Parts still waiting to download, ordered by FolioPartComparator. The 100 is only the initial
     * capacity. Compound operations lock this collection's own monitor.
     */
    protected PriorityQueue<FolioPart<?>> _downloadQueue = new PriorityQueue<FolioPart<?>>(100, new FolioPartComparator());
    /**
     * Parts whose PartDownload is running, paused, or waiting to be replaced. The capacity is
     * fixed at construction from NUM_SIMULTANEOUS_PART_DOWNLOADS.
     */
    protected final Collection<FolioPart<?>> _activeDownloads = new ArrayBlockingQueue<FolioPart<?>>(NUM_SIMULTANEOUS_PART_DOWNLOADS);

    // doWork Lock
    private final Object _workLock = new Object();

    /**
     * No-argument constructor used by ORMLite. It makes the operation cancelable, pausable and
     * determinate. Failures are non-terminal, so triggerCompletion keeps the persisted row after a
     * failure.
     */
    BaseSectionDownload() {
        super(true);
        // default constructor for ORMLite
        // add cancelable, pauseable flags
        _isCancelable = true;
        _isPausable = true;
        // set isDeterminate true - should display definite progress bar
        _isDeterminate = true;
        // set isFailureTerminal false
        _isFailureTerminal = false;

    }

    /**
     * On first access this builds the Progress, and with it the download queue. It runs under
     * _progressLock, so concurrent first calls create the Progress only once.
     */
    @Override
    public Progress getProgress() {
        synchronized(_progressLock) {
            // if progress not yet created, do here
            if (super.getProgress() == null) {
                createQueuesAndProgress();
                ((Progress) super.getProgress())._section = _getSection();
            }
            return (Progress) super.getProgress();
        }
    }

    /**
     * Subclasses supply the DAO that stores this object. persist and unpersist cast this to T when
     * passing it in.
     */
    public abstract Dao<T, String> getInternalDao() throws SQLException;

    @Override
    public boolean pause() {
        // The children are touched only if the base state change succeeds. Active children are
        // paused rather than cancelled, so resume can continue them, and the queues are then saved
        // if the operation has started.
        if (super.pause()) {
            // we want to pause the parts currently downloading, not cancel them
            DpsLog.d(DpsLogCategory.DOWNLOAD, "[PAUSE] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
            synchronized (_activeDownloads) {
                for (FolioPart<?> part : _activeDownloads) {
                    Operation<?> operation = part.getCurrentStateChangingOperation();
                    if (operation != null) {
                        operation.pause();
                    }
                }
            }
            persistIfStarted();
            return true;
        }

        return false;
    }

    @Override
    public boolean resume() {
        // After a successful base resume, failure counts are reset so earlier failures do not
        // count toward the two-failure limit. Each active part is restarted or resumed, the queues
        // are saved, and the worker is woken to fill free slots.
        if (super.resume()) {

            // we reset the failure count
            synchronized (_failedParts) {
                _failedParts.clear();
            }

            synchronized (_activeDownloads) {

                // make sure we exclude invalid parts
                for (FolioPart<?> part : _getActiveDownloads()) {
                    if ((!part.getFolio().isInstantViewable() && part.isInstalled()) || (part.getFolio().isInstantViewable() && part.getInstalledVersion() != -1)) {
                        // remove parts that should never have been in _activeDownloads
                        // parts are non-instant viewable and ARE installed, or are instant viewable and have non-negative version numbers
                        _getActiveDownloads().remove(part);
                        continue;
                    }

                    // parts that were cancelled or suspended e.g., will need to be resumed with their child operation
                    Operation<?> operation = part.getCurrentStateChangingOperation();
                    // A part with no child operation gets a new PartDownload. Any existing child,
                    // active or not, is watched again and resumed.
                    if (operation == null || operation.isActive()) {
                        if (operation == null) {
                            startDownload(part);
                        } else {
                            watchOperation(operation);
                            operation.resume();
                        }
                    } else {
                        watchOperation(operation);
                        operation.resume();
                    }
                }
            }
            persistIfStarted();
            doMoreWork();
            return true;
        }
        return false;
    }

    @Override
    public boolean cancel() {
        // Cancels each active child. When a child's removal signal fires, _partDoneHandler's
        // cancelled branch frees its slot and wakes doWork.
        if (super.cancel()) {
            synchronized (_activeDownloads) {
                // cancel the parts currently downloading
                DpsLog.d(DpsLogCategory.DOWNLOAD, "[CANCEL] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
                for (FolioPart<?> part : _activeDownloads) {
                    Operation<?> operation = part.getCurrentStateChangingOperation();
                    if (operation != null) {
                        operation.cancel();
                    }
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public boolean suspend() {
        // Suspends each active child. _partDoneHandler leaves suspended parts in the active set
        // and skips persisting for them.
        if (super.suspend()) {
            synchronized (_activeDownloads) {
                DpsLog.d(DpsLogCategory.DOWNLOAD, "[SUSPEND] SectionDownload w/ id: %s, %d active part", getId(), _activeDownloads.size());
                for (FolioPart<?> part : _activeDownloads) {
                    Operation<?> operation = part.getCurrentStateChangingOperation();
                    if (operation != null) {
                        operation.suspend();
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Worker loop. It fails fast without a section and rebuilds the queue only when both
     * collections are empty, then runs preDownloadSection. It then repeatedly fills free slots and
     * blocks on _workLock until doMoreWork signals. When both collections are empty, it exits and
     * marks the section installed for _key.
     */
    @Override
    public void doWork() throws Throwable {

        if (_getSection() == null) {
            throw new IllegalStateException("setSection was never called for SectionDownload");
        }

        // if download and active downloads are empty, then create queue from scratch
        if (_getDownloadQueue().size() == 0 &&_activeDownloads.size() == 0) {
             createQueuesAndProgress();
        }

        // Hook for pre-download section tasks
        preDownloadSection();

        // Work until there are no parts to download
        while (true) {
            synchronized (_activeDownloads) {
                synchronized (_downloadQueue) {
                    if (_downloadQueue.size() == 0 && _activeDownloads.size() == 0) {
                        break;
                    }
                }
            }

            // Start queued downloads, then wait until a part is done
            synchronized(_workLock) {
                processQueue();
                // It waits only while a part is running, because only a finishing part calls
                // doMoreWork. wait releases _workLock so _partDoneHandler can take it.
                if (_getActiveDownloads().size() > 0) {
                    _workLock.wait();
                }
            }

            // Checked after every wake-up. checkForFailure throws once any part has reached two
            // failures, ending doWork.
            checkForInterruption();
            checkForFailure();
        }

        // we are done.
        _getSection().setInstalled(_key, true);
    }


    /**
     * Stores the section, marks it loaded so _getSection will not query the database, and makes
     * the section the operation's owner.
     */
    public void setSection(Section section) {
        _section = section;
        _haveLoadedSection.set(true);
        setOwner(section);
    }

    public Section getSection() {
        return _getSection();
    }

    /**
     * Saves asynchronously on _executor and does nothing after unpersist. The task writes only
     * while the queue or the active set is non-empty. It serializes both collections under their
     * locks, then calls createOrUpdate under _persistenceLock so it cannot overlap unpersist's
     * delete. If serialization fails, the error is logged and the previous
     * _serializedPersistenceData is written.
     */
    public void persist() throws SQLException {
        if (!_unpersisted.get()) {
            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_activeDownloads) {
                        synchronized (_downloadQueue) {
                            if (_getDownloadQueue().size() > 0 || _activeDownloads.size() > 0) {

                                DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting PartDownload w/id: %s and section: %s", getId(), getSection());

                                // Order matters: index 0 is the download queue and index 1 the
                                // active set, the same order loadSerializedPersistenceData reads
                                // them back in.
                                List<Collection<FolioPart<?>>> collections = new ArrayList<Collection<FolioPart<?>>>(2);
                                collections.add(0, _downloadQueue);
                                collections.add(1, _activeDownloads);

                                try {
                                    _serializedPersistenceData = _persistenceUtils.writeObjectCollectionsForPersistence(collections);
                                } catch (IOException e) {
                                    DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem serializing the FolioPart collections for sectiondownload [%s]", BaseSectionDownload.this);
                                }

                                synchronized (_persistenceLock) {
                                    try {
                                        getInternalDao().createOrUpdate((T) BaseSectionDownload.this);
                                    } catch (SQLException e) {
                                        DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to persist SectionDownload.");
                                    }
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Deletes the row asynchronously. getAndSet makes this happen at most once and also turns
     * every later persist into a no-op.
     */
    public void unpersist() throws SQLException {
        if (!_unpersisted.getAndSet(true)) {

            _executor.execute(new Runnable() {
                @Override
                public void run() {
                    synchronized (_persistenceLock) {
                        try {
                            getInternalDao().delete((T) BaseSectionDownload.this);
                        } catch (SQLException e) {
                            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "Failed to unpersist SectionDownload.");
                        }
                    }
                }
            });
        }
    }

    /**
     * When _section was loaded by ORMLite rather than passed to setSection, the first call
     * replaces it with the Section queried by its local storage id. The flag is set before the
     * query, so a failed query is only logged and never retried.
     */
    protected Section _getSection() {
        synchronized (_haveLoadedSection) {
            if (!_haveLoadedSection.getAndSet(true)) {
                try {
                    setSection(Section.getDao().queryForId(_section.getLocalStorageId()));
                } catch (SQLException e) {
                    DpsLog.e(DpsLogCategory.DOWNLOAD, "Database exception when getting section, sectionId = %s", _section.getLocalStorageId());
                }
            }
        }
        return _section;
    }

    /**
     * Walks every part of the section once, summing sizes into a new Progress and queuing each
     * uninstalled part. Installed parts count fully as downloaded, validated and extracted.
     * Example: three parts of sizes 100, 200 and 300. The first is installed, the second has a
     * 50-byte temp file, and the third has installed version -1. The result is total 600,
     * downloaded 150, validated 100 and extracted 100.
     */
    protected void createQueuesAndProgress() {
        long bytesDownloaded = 0;
        long bytesTotal = 0;
        long bytesValidated = 0;
        long bytesExtracted = 0;

        final SignalingMap partsMap = getSection().getPartsMap();

        synchronized (_downloadQueue) {
            for(FolioPart<?> part : (Collection<FolioPart<?>>) partsMap.values()) {
                bytesTotal += part.getDownloadSize();

                if (part.isInstalled()) {
                    // if installed, no need to create a queue

                    bytesDownloaded += part.getDownloadSize();
                    bytesValidated += part.getDownloadSize();
                    bytesExtracted += part.getDownloadSize();

                } else {
                    if (part.getInstalledVersion() > -1) {
                        // if downloading, check for partdownload. if available, listen to it. if not, just use the temp file
                        if (part.getCurrentStateChangingOperation() != null && part.getCurrentStateChangingOperation() instanceof PartDownload) {
                            PartDownload operation = (PartDownload) part.getCurrentStateChangingOperation();
                            PartDownload.Progress partProgress = operation.getProgress();
                            if (partProgress != null) {
                                bytesDownloaded += partProgress.getBytesDownloaded();
                                bytesValidated += partProgress.getBytesValidated();
                                bytesExtracted += partProgress.getBytesExtracted();
                                // The child's current progress becomes the baseline, so later
                                // updates through updateWith add only the difference.
                                Progress._partProgressMap.put(partProgress.getContent(), partProgress);
                            }
                            // Attaches the same two handlers that watchOperation would.
                            operation.getProgressSignal().add(_partProgressHandler);
                            operation.getRemovedSignal().add(_partDoneHandler);
                        } else {
                            // not PartDownlaod
                            try {
                                // This is an identity check, so the part is re-associated unless
                                // it already holds this exact Section object.
                                if (part.getSection() != _getSection()) {
                                    // make sure the section isn't null for the tempFile of the part
                                    part.associateSection(_getSection(), true);
                                }

                                long length = part.getTempFile(_key).length();
                                bytesDownloaded += length;
                                PartDownload.Progress partProgress = new PartDownload.Progress(part);
                                partProgress._bytesDownloaded = length;
                                // Seeds the baseline with the temp-file length. Example: a part
                                // with 50 bytes on disk that later reports 80 adds 30 to the
                                // section total.
                                Progress._partProgressMap.put(part, partProgress);
                            } catch (Exception e) {
                                DpsLog.e(DpsLogCategory.DOWNLOAD, e);
                            }
                        }
                    } else {
                        // A part at installed version -1 has any cached baseline dropped, so its
                        // bytes count from zero.
                        Progress._partProgressMap.remove(part);
                    }

                    // queue the part unless it is already queued or active
                    if (!_getDownloadQueue().contains(part) && !_activeDownloads.contains(part)) {
                        _getDownloadQueue().add(part);
                    }
                }
            }
        }

        Progress progress = new Progress(_getSection(), bytesTotal);
        progress._bytesDownloaded = bytesDownloaded;
        progress._bytesValidated = bytesValidated;
        progress._bytesExtracted = bytesExtracted;

        // The new Progress replaces the operation's current one.
        updateProgress(progress);
    }

    @Override
    protected void cleanUp() {
        // Resets the section's installed version for _key to -1.
        _getSection().setInstalledVersion(_key, -1);
    }

    @Override
    protected void triggerCompletion(boolean success) throws OperationException {
        super.triggerCompletion(success);

        // a non-terminal failure stays persisted so it can be resumed
        if (success || getState() != OperationState.FAILED || isFailureTerminal()) {
            try {
                unpersist();
            } catch (SQLException e) {
               DpsLog.e(DpsLogCategory.DATABASE, e, "Failed to remove [%s] from the Database", this);
            }
        }
    }

    /**
     * Subclass hook that doWork runs once, after the queue is ready and before any part is
     * started.
     */
    protected abstract void preDownloadSection();

    /**
     * Loads persisted queues on first use and then returns the live collection. Callers still lock
     * it themselves for compound operations.
     */
    protected PriorityQueue<FolioPart<?>> _getDownloadQueue() {
        loadSerializedPersistenceData();
        synchronized (_downloadQueue) {
            return _downloadQueue;
        }
    }

    protected Collection<FolioPart<?>> _getActiveDownloads() {
        loadSerializedPersistenceData();
        synchronized (_activeDownloads) {
            return _activeDownloads;
        }
    }

    /**
     * Runs at most once per instance. It restores only when saved text exists and both collections
     * are still empty, so it never merges into live state. It reads the download queue and then
     * the active set, resolving each part by id through FolioPart.queryForId. Read and lookup
     * errors are logged.
     */
    private void loadSerializedPersistenceData() {
        synchronized (_haveLoadedQueues) {
            if (!_haveLoadedQueues.getAndSet(true)) {
                synchronized (_activeDownloads) {
                    synchronized (_downloadQueue) {
                        if (_serializedPersistenceData != null && _serializedPersistenceData.length() > 0 && _downloadQueue.size() == 0 && _activeDownloads.size() == 0) {
                            try {
                                // Base64 -> byte[] -> ByteArrayIS -> ObjectIS, then restore both part queues
                                byte[] decoded = Base64.decode(_serializedPersistenceData, Base64.DEFAULT);
                                ObjectInputStream input = new ObjectInputStream(new ByteArrayInputStream(decoded));

                                Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
                                    @Override
                                    public FolioPart<?> queryForId(String id) throws SQLException {
                                        return FolioPart.queryForId(id);
                                    }
                                };

                                _persistenceUtils.readPersistedObjectCollection(input, _downloadQueue, queryable);
                                _persistenceUtils.readPersistedObjectCollection(input, _activeDownloads, queryable);

                                input.close();

                            } catch (StreamCorruptedException e) {
                                DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", this);
                            } catch (IOException e) {
                                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", this);
                            } catch (SQLException e) {
                                DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectiondownload [%s]", this);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Persists only after the operation has started, so pausing or resuming a download that never
     * started writes nothing.
     */
    private void persistIfStarted() {
        if (_started.get()) {
            try {
                persist();
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, e, "Unable to persist Operation update to the database");
            }
        }
    }

    /**
     * Reaching this check while already FAILED raises an error. Otherwise, once any part has
     * failed twice, the state becomes FAILED and a SectionDownloadException is thrown, carrying
     * the last error of every failed part.
     */
    private synchronized void checkForFailure() throws Throwable {
        if (getState() == OperationState.FAILED) {
            throw new IllegalStateException("SectionDownload appears to have failed but the thread is still executing!");
        } else {
            synchronized (_failedParts) {
                if (_failedParts.size() != 0 && sectionConsideredFailed()) {
                    setState(OperationState.FAILED);
                    throw getError(_failedParts.values());
                }
            }
        }
    }

    /**
     * Example: failure counts {A:1, B:2} give a maximum of 2, so the section counts as failed.
     * {A:1, B:1} does not.
     */
    private boolean sectionConsideredFailed() {
        int maxFailures = 0;
        synchronized (_failedParts) {
            for (OperationFailure failure : _failedParts.values()) {
                maxFailures = Math.max(maxFailures, failure.numberOfFailures);
            }
        }
        return maxFailures >= 2 ? true : false;
    }

    private SectionDownloadException getError(Collection<OperationFailure> failures) {
        // Collects one cause per failed part, taken from that part's latest failed operation.
        List<Throwable> causes = new ArrayList<Throwable>();
        for (OperationFailure failure : failures) {
            causes.add(failure.lastFailedOperation.getThrowable());
        }
        return new SectionDownloadException("Download of " + _getSection() + " failed", causes);
    }

    /**
     * Fills free slots while the section is active, under the limit and not failed. Each pass
     * polls the highest-priority part and starts or reuses a download based on the part's existing
     * child operation. Example: with limit 4, one part active and five queued, three are started
     * and two stay queued. The queue state is then persisted, except when the queue runs dry,
     * which returns at once.
     */
    private void processQueue() throws PartDownloadException {
        synchronized(_workLock) {
            // Always reload the simultaneous download number
            synchronized (_activeDownloads) {
                int maxDownloads = NUM_SIMULTANEOUS_PART_DOWNLOADS;
                while (isActive() && _activeDownloads.size() < maxDownloads && !sectionConsideredFailed()) {

                    final FolioPart<?> part;

                    synchronized (_downloadQueue) {
                        part = _downloadQueue.poll();
                    }

                    if (part == null) {
                        return;
                    }

                    // skip parts that are already downloading
                    if (_activeDownloads.contains(part)) {
                        // A polled part that is already active is dropped from the queue instead
                        // of being started twice.
                        continue;
                    }

                    Operation<?> operation = part.getCurrentStateChangingOperation();

                    // If an operation doesn't exist, create one, otherwise use the existing part download.
                    if (operation == null) {
                        // With no child operation yet, the part takes a slot and a new
                        // PartDownload is started.
                        _activeDownloads.add(part);
                        startDownload(part);
                    } else if (operation instanceof PartDownload) {
                        final OperationState activeDownloadState = operation.getState();
                        // The download was created elsewhere but never started, so it is started
                        // here with the handlers attached first.
                        if (activeDownloadState == OperationState.INITIALIZED) {
                            // download not started
                            _activeDownloads.add(part);
                            try {
                                watchOperation(operation);
                                operation.start(_executor);
                            } catch (Operation.DoubleStartException e) {
                                DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
                            }
                        } else if (activeDownloadState == OperationState.PAUSED || activeDownloadState == OperationState.ACTIVE) {
                            // Active or paused, just listen for completion
                            _activeDownloads.add(part);
                            watchOperation(operation);
                            operation.resume();
                        } else if (activeDownloadState == OperationState.CANCELLED || activeDownloadState == OperationState.SUSPENDED) {
                            // Cancelled, not complete, begin waiting on update listener, once its complete, then start a new download to take its place.
                            _activeDownloads.add(part);
                            ((PartDownload)operation).getRemovedSignal().add(new Signal.Handler<Operation<PartDownload.Progress>>() {
                                @Override
                                public void onDispatch(Operation<PartDownload.Progress> operation) {
                                    startDownload(part);
                                }
                            });
                        } else {
                            // Any other state of an existing PartDownload aborts processQueue, and
                            // through it doWork.
                            throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE,
                                    "A download for " + part + " already exists and seems to be in an Illegal state: " + operation.getState());
                        }
                    } else {
                        // Another kind of state-changing operation already owns this part, so it
                        // cannot be downloaded here.
                        throw new PartDownloadException(ViewerExceptionCode.INVALID_OPERATION_STATE, "There is already a stateChangingOperation assocaited with " + part);
                    }
                }
            }
        }

        // persist latest queue status
        try {
            persist();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, e, "There was a problem persisting sectiondownload [%s]", this);
        }
    }

    /**
     * Creates a PartDownload through the factory, attaches the handlers before starting so no
     * early signal is missed, and runs it on _executor. Callers have already placed the part in
     * _activeDownloads.
     */
    private void startDownload(final FolioPart<?> part) {
        Operation<?> operation = _operationFactory.createPartDownload(part);
        try {
            watchOperation(operation);
            operation.start(_executor);
        } catch (DoubleStartException e) {
            DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unexpected DoubleStartException encountered.");
        }
    }

    private void watchOperation(Operation<?> operation) {
        // Only PartDownload children report to the section. Other operations are ignored.
        if (operation instanceof PartDownload) {
            ((PartDownload)operation).getProgressSignal().add(_partProgressHandler);
            ((PartDownload)operation).getRemovedSignal().add(_partDoneHandler);
        }
    }

    /**
     * Wakes the doWork thread blocked on _workLock. notify wakes a single waiter, and doWork is
     * the only code here that waits on this lock.
     */
    private void doMoreWork() {
        synchronized (_workLock) {
            _workLock.notify();
        }
    }

    /**
     * Comparator for priority queue used for download queue.
     * Articles closest to prioritized index have the highest priority.
     */
    private final class FolioPartComparator implements Comparator<FolioPart<?>> {
        /**
         * Smaller sorts first. Order: nulls last, the prioritized article first, then higher
         * DownloadPriority ordinal, then OtherFolioPart before the rest, then position relative to
         * the prioritized index. Example with index 5 and equal-priority articles 3, 4, 5, 7, 9:
         * 5, 7, 9, 4, 3. Articles at or after the index go first in ascending order, the earlier
         * ones follow in descending order, and non-article parts (index Integer.MAX_VALUE) come
         * after the forward articles.
         */
        @Override
        public int compare(FolioPart<?> part1, FolioPart<?> part2) {
            if(part1 == part2) {
                return 0;
            }
            if (part1 == null) {
                return 1;
            }
            if (part2 == null) {
                return -1;
            }

            // prioratized article always has highest priority
            if (part1 == _prioratizedArticle) {
                return -1;
            }
            if (part2 == _prioratizedArticle) {
                return 1;
            }

            DownloadPriority priority1 = part1.getDownloadPriority();
            DownloadPriority priority2 = part2.getDownloadPriority();

            if (priority1.ordinal() > priority2.ordinal()) {
                return -1;
            } else if (priority1.ordinal() < priority2.ordinal()) {
                return 1;

            // both parts are other parts, return zero (equivalent priority)
            } else if (part1 instanceof OtherFolioPart && part2 instanceof OtherFolioPart) {
                return 0;

            // one part is an other part, the other is not. the other part comes first
            } else if (part1 instanceof OtherFolioPart) {
                return -1;
            } else if (part2 instanceof OtherFolioPart) {
                return 1;

            } else {
                // Without a prioritized article the pivot is 0, so non-negative article indices
                // sort ascending.
                int prioratizedIndex = (_prioratizedArticle != null) ? _prioratizedArticle.getIndex() : 0;

                int index1 = (part1 instanceof Article) ? ((Article) part1).getIndex() : Integer.MAX_VALUE;
                int index2 = (part2 instanceof Article) ? ((Article) part2).getIndex() : Integer.MAX_VALUE;

                if(index1 == prioratizedIndex) {
                    return -1;
                }
                if(index2 == prioratizedIndex) {
                    return 1;
                }

                // If one index is past prioratizedIndex but the other isn't
                if (index1 >= prioratizedIndex && index2 < prioratizedIndex) {
                    return -1;
                }
                if (index2 >= prioratizedIndex && index1 < prioratizedIndex) {
                    return 1;
                }

                // Both are more than prioratizedIndex
                if (index1 > prioratizedIndex && index2 > prioratizedIndex) {

                    if (index1 < index2) {
                        return -1;
                    }
                    if (index2 < index1) {
                        return 1;
                    }
                    return 0;

                // Both are less than prioratizedIndex
                } else if (index1 < prioratizedIndex && index2 < prioratizedIndex) {

                    if (index1 > index2) {
                        return -1;
                    }
                    if (index2 > index1) {
                        return 1;
                    }
                    return 0;

                } else {
                    return 0;
                }
            }
        }
    }


    /**
     * Sub-calss for tracking failed operations.
     */
    private class OperationFailure {

        /**
         * The most recent failed child. getError reports its throwable.
         */
        public Operation<PartDownload.Progress> lastFailedOperation;
        /**
         * Starts at 1 because an entry is created only on a part's first failure.
         */
        public int numberOfFailures = 1;

    } // End OperationFailure Sub-class


    /**
     * Part Progress Sub-Class
     */
    public static class Progress extends PartDownload.Progress {

        /**
         * Map of part content to its last known PartDownload.Progress.
         */
        protected static final Map<Content<?>, PartDownload.Progress> _partProgressMap = new ConcurrentHashMap<Content<?>, PartDownload.Progress>();

        /**
         * Section this progress belongs to. The base Progress is given null content.
         */
        protected Section _section;

        /**
         * Default constructor.
         *
         * @param section The section
         * @param bytesTotal The total bytes to be downloaded
         */
        public Progress(Section section, long bytesTotal) {
            super(bytesTotal, null);
            _section = section;
        }

        /**
         * Updates the overall progress of the SectionDownload with Progress.  Replaces any cached Progress for this FolioPart with newer Progress.
         *
         * @param partProgress Progress passed to update current progress with
         * @return Current Section Progress instance
         */
        protected synchronized Progress updateWith(PartDownload.Progress partProgress) {

            // Get current progress instance mapping for this part
            PartDownload.Progress currentPartProgress = _partProgressMap.get(partProgress.getContent());
            // Turns a part's absolute byte counts into increments against the last cached update
            // for that content, so repeated reports are not counted twice. Example: cached 40
            // downloaded and a new report of 70 add 30. The cache is static, shared by every
            // section download in the process.
            long bytesDownloadIncrement = partProgress.getBytesDownloaded();
            long bytesValidateIncrement = partProgress.getBytesValidated();
            long bytesExtractedIncrement = partProgress.getBytesExtracted();

            if (currentPartProgress != null) {
                bytesDownloadIncrement -= currentPartProgress.getBytesDownloaded();
                bytesValidateIncrement -= currentPartProgress.getBytesValidated();
                bytesExtractedIncrement -= currentPartProgress.getBytesExtracted();
            }

            // A smaller report is only logged. The negative increment is still applied and lowers
            // the section total.
            if (bytesDownloadIncrement < 0) {
                DpsLog.i(DpsLogCategory.DOWNLOAD, "Progress for part [%s] is decreasing from %d to %d",
                        partProgress.getContent(),
                        currentPartProgress.getBytesDownloaded(),
                        bytesDownloadIncrement
                );
            }

            // Save last progress update for part
            _partProgressMap.put(partProgress.getContent(), partProgress.clone());
            _bytesDownloaded += bytesDownloadIncrement;
            _bytesValidated += bytesValidateIncrement;
            _bytesExtracted += bytesExtractedIncrement;

            return this;
        }

        @Override
        public Progress clone() {
            // Copies the total and the three counters into a new Progress for the same section.
            // The static part cache is shared, not copied.
            Progress newPartProgress = new Progress(_section, _totalBytes);
            newPartProgress._bytesDownloaded = _bytesDownloaded;
            newPartProgress._bytesValidated = _bytesValidated;
            newPartProgress._bytesExtracted = _bytesExtracted;
            return newPartProgress;
        }

    }

}

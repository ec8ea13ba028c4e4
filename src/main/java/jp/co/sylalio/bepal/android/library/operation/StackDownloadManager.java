/*
 * Runs folio downloads one at a time. A deque holds them, and only the download at its head is
 * meant to be running. When a download is monitored or turns active, the current head is paused
 * and the new download is pushed in front of it. When the head finishes, the done handler pops it
 * and starts or resumes the next entry, dropping any that cannot start. Progress shows in a single
 * notification with id 0, except on the Samsung marketplace, where progress broadcasts are sent
 * instead. Activity lifecycle callbacks track the resumed activity so that the download the user
 * most recently put on top can open by itself when its folio becomes viewable or completes.
 * _downloadDeque also serves as the lock for the deque, _currentActivity and
 * _mostRecentlyDownloaded, while the notification methods lock on the instance.
 */
package jp.co.sylalio.bepal.android.library.operation;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;

import java.util.ArrayDeque;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.library.FolioOpenController;
import jp.co.sylalio.bepal.android.library.model.Marketplace;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.NotificationHelper;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

public class StackDownloadManager implements Application.ActivityLifecycleCallbacks, DownloadManager {
    /**
     * The injected fields are null until the constructor's graph injection runs, and nothing else
     * in the class checks them for null.
     */
    @Inject BitmapFactory _bitmapFactory;
    @Inject BackgroundExecutor _executor;
    @Inject FolioOpenController _folioOpenController;
    @Inject NotificationHelper _notificationHelper;
    @Inject FolioPreviewProvider _folioPreviewProvider;
    @Inject SettingsService _settingsService;

    /**
     * Created in monitor() or in the explicit-start branch of the state change handler. The
     * progress and done handlers use it directly, so a download reaches those handlers only after
     * one of these paths has created it.
     */
    private Notification.Builder _notificationBuilder = null;
    /**
     * The last progress value passed to sendNotification, in tenths of a percent (0 to 1000). -1
     * means nothing has been posted yet, so the first real value is never dropped as a repeat.
     * Pause and failure broadcasts also report this value.
     */
    private int _notificationProgress = -1;
    /**
     * Compared by reference to decide whether a pause or archive concerns the folio currently
     * shown in the notification.
     */
    private Folio _notificationFolio = null;
    private Resources _resources;
    private Context _context;
    private final DpsLogCategory LOG_CAT = DpsLogCategory.DOWNLOAD;
    /**
     * The head is the running download and the entries behind it wait, paused. The deque object is
     * also the monitor for the deque and the two fields above it.
     */
    private ArrayDeque<BaseFolioDownload<?>> _downloadDeque =
        new ArrayDeque<BaseFolioDownload<?>>();
    /**
     * Owner of the download most recently put at the head. Only this folio may auto-open. It is
     * cleared on every activity pause and resume and just before an open.
     */
    private OperationOwner _mostRecentlyDownloaded = null;
    private Activity _currentActivity = null;

    /**
     * Injects its own fields from the application graph and registers for lifecycle callbacks
     * before reading any state. The application context must be a MainApplication, otherwise the
     * casts fail.
     */
    @Inject
    public StackDownloadManager(Context context) {
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        ((MainApplication) context.getApplicationContext())
            .registerActivityLifecycleCallbacks(this);
        _currentActivity = MainApplication.getCurrentActivity();
        _resources = context.getResources();
        _context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {
        // Clearing _mostRecentlyDownloaded on both pause and resume means any activity change
        // cancels a pending auto-open, even if the user returns to the library.
        synchronized (_downloadDeque) {
            _currentActivity = null;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        synchronized (_downloadDeque) {
            _currentActivity = activity;
            _mostRecentlyDownloaded = null;
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityStarted(Activity activity) {}

    @Override
    public void onActivityStopped(Activity activity) {}

    private void tryOpenFolio(Folio folio) {
        // All four conditions must hold: this is the folio most recently put on top, the library
        // is the resumed activity, the controller allows an auto-open, and the folio's current
        // operation id marks a native start.
        if (folio.equals(_mostRecentlyDownloaded)
            && _currentActivity instanceof LibraryActivity
            && _folioOpenController.canAutoOpenFolio(folio)
            && isOperationStartedFromNative(folio.getCurrentStateChangingOperation())) {
            // Cleared before opening, so if the folio first turns viewable and then completes,
            // only the first event opens it.
            _mostRecentlyDownloaded = null;
            _folioOpenController.openFolio(folio);
        }
    }

    private boolean isOperationStartedFromNative(Operation<?> operation) {
        // Null-safe: a missing operation or id counts as not native.
        return operation != null && operation.getId() != null
                && operation.getId().startsWith("Native-");
    }

    /**
     * Attached to the owner folio of each download whose handlers are added. It reacts only to
     * changes of the "isViewable" property, whatever the new value, and leaves the decision to
     * tryOpenFolio.
     */
    private final Signal.Handler<List<PropertyChange<Folio>>> _changeHandler =
        new Signal.Handler<List<PropertyChange<Folio>>>() {
            @Override
            public void onDispatch(List<PropertyChange<Folio>> changes) {
                for (PropertyChange<Folio> change : changes) {
                    if (change.getPropertyName().equals("isViewable")) {
                        Folio folio = change.getChangedObject();
                        DpsLog.d(LOG_CAT, "folio %s is VIEWABLE. try to auto open it",
                            folio);
                        tryOpenFolio(folio);
                    }
                }
            }
        };

    /**
     * Marks the pause as caused by another download and removes the handlers before pausing, so
     * signals raised by the pause do not reach this manager. A null argument (an empty deque)
     * returns false.
     */
    private boolean internalPause(BaseFolioDownload<?> folioDownload) {
        boolean isStarted = false;

        if (folioDownload != null) {
            folioDownload.trackPausedByAnotherDownload();
            removeSignalHandlers(folioDownload);
            isStarted = folioDownload.pause();
        }
        return isStarted;
    }

    /**
     * Returns false for null, which ends the start loop in the done handler. A cancelled download
     * counts as not started, so the start loop pops it. Handlers are removed on
     * any failure so a rejected entry leaves no listeners behind.
     */
    private boolean internalStart(BaseFolioDownload<?> folioDownload) {
        boolean isStarted = false;

        if (folioDownload != null) {
            // Handlers are added before starting, so a download that finishes at once still
            // reaches _doneHandler.
            addSignalHandlers(folioDownload);
            if (folioDownload.isPaused()) {
                isStarted = folioDownload.resume();
            } else if (folioDownload.isCancelled()) {
                isStarted = false;
            } else {
                try {
                    folioDownload.start(_executor);
                    isStarted = true;
                } catch (Operation.DoubleStartException e) {
                    DpsLog.w(LOG_CAT, e, "Unexpected double start");
                }
            }
            if (!isStarted) {
                removeSignalHandlers(folioDownload);
            }
        }
        return isStarted;
    }

    private void addSignalHandlers(BaseFolioDownload<?> folioDownload) {
        // The done, progress and owner-change handlers are attached and detached together; the
        // owner is cast to Folio.
        folioDownload.getWorkDoneSignal().add(_doneHandler);
        folioDownload.getProgressSignal().add(_progressHandler);
        ((Folio) folioDownload.getOwner()).getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers(BaseFolioDownload<?> folioDownload) {
        folioDownload.getWorkDoneSignal().remove(_doneHandler);
        folioDownload.getProgressSignal().remove(_progressHandler);
        ((Folio) folioDownload.getOwner()).getChangedSignal().remove(_changeHandler);
    }

    private final Signal.Handler<Operation<FolioDownloadProgress>> _progressHandler =
        new Signal.Handler<Operation<FolioDownloadProgress>>() {
            // A single handler instance serves every download, so this last value is shared across
            // downloads rather than kept per download.
            private int _lastProgress = -1;

            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                FolioDownloadProgress progress = operation.getProgress();
                // Progress in tenths of a percent: 25,000,000 of 100,000,000 bytes gives 250. With
                // zero total bytes, the double division gives NaN (cast to 0) or Infinity (cast to
                // Integer.MAX_VALUE, which sendNotification later clamps to 1000).
                int currentProgress =
                    (int) (1000.0 * progress.getBytesDownloaded() / progress.getTotalBytes());

                if (currentProgress != _lastProgress) {
                    _lastProgress = currentProgress;
                    Folio folio = (Folio) operation.getOwner();

                    // Once the folio is viewable, tapping the notification opens FolioActivity for
                    // it. Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and
                    // replaces its folioId extra.
                    if (folio != null && folio.isViewable()) {
                        Intent i = new Intent(_context, FolioActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("folioId", folio.getId());
                        _notificationBuilder
                            .setTicker(_resources.getString(R.string.notification_launchOnComplete));
                        _notificationBuilder.setContentText(_resources
                            .getString(R.string.notification_launchOnComplete));
                        _notificationBuilder
                            .setContentIntent(PendingIntent.getActivity(_context, 0, i,
                                PendingIntent.FLAG_UPDATE_CURRENT));
                    } else {
                        // Until the folio is viewable, the notification is reset to the ongoing
                        // download look, with no tap action.
                        _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " "
                            + folio.getFolioNumber());
                        _notificationBuilder.setContentText(_resources
                            .getString(R.string.notification_download_content));
                        _notificationBuilder.setOngoing(true);
                        _notificationBuilder.setContentInfo(null);
                        _notificationBuilder.setTicker(null);
                        _notificationBuilder.setContentIntent(null);
                        _notificationBuilder.setSmallIcon(R.drawable.ic_note_bookmark);
                    }
                    // Integer division turns tenths into whole percent: 999 shows as "99%".
                    _notificationBuilder.setContentInfo(currentProgress / 10 + "%");
                    // The progress bar is indeterminate while the state comes before DOWNLOADING
                    // in the enum's declaration order.
                    sendNotification(
                            (Folio) operation.getOwner(),
                            currentProgress,
                            progress.getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING
                                    .ordinal());
                }
            }
        };

    /**
     * Runs once a download finishes in any state: it updates the notification or broadcast,
     * advances the deque and may auto-open the folio.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _doneHandler =
        new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @SuppressLint("NewApi")
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                OperationState state = operation.getState();
                Throwable throwable = operation.getThrowable();
                String folioName = ((BaseFolioDownload<?>) operation).getFolioName();

                if (operation.getState().equals(OperationState.COMPLETED)) {
                    Folio folio = (Folio) operation.getOwner();

                    // On marketplaces other than Samsung, the notification is replaced with a
                    // finished notification that cancels itself when tapped and opens the folio.
                    if (!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
                        Intent i = new Intent(_context, FolioActivity.class);
                        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.putExtra("folioId", folio.getId());
                        _notificationBuilder.setSmallIcon(R.drawable.ic_stat_folio);
                        _notificationBuilder.setContentText(_resources
                            .getString(R.string.notification_donwloaded));
                        _notificationBuilder.setProgress(0, 0, false);
                        _notificationBuilder.setContentInfo(null);
                        _notificationBuilder.setOngoing(false);
                        _notificationBuilder.setTicker(_resources
                            .getString(R.string.notification_donwloaded));
                        _notificationBuilder.setContentIntent(PendingIntent.getActivity(_context, 0,
                                i, PendingIntent.FLAG_UPDATE_CURRENT));
                        _notificationBuilder.setAutoCancel(true);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            _notificationHelper.managerNotify(0, _notificationBuilder.build());
                        } else {
                            _notificationHelper
                                    .managerNotify(0, _notificationBuilder.getNotification());
                        }
                    }
                    // 1000 is the full scale, so the broadcast reports 100.0.
                    sendSamsungBroadcast((BaseFolioDownload<?>) operation, 1000);
                } else {
                    // Any other end state cancels notification 0 whichever folio it shows, and
                    // broadcasts the last posted progress.
                    _notificationHelper.managerCancel(0);
                    sendSamsungBroadcast((BaseFolioDownload<?>) operation, _notificationProgress);
                }

                if (throwable == null) {
                    DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]",
                        state, folioName);
                } else {
                    DpsLog.d(LOG_CAT, throwable, "[FolioDownload - %9s] Folio=[%s]",
                            state, folioName);
                }
                synchronized (_downloadDeque) {
                    // Only the finishing head advances the deque. A finished download that is not
                    // the head leaves the deque unchanged.
                    if (operation.equals(_downloadDeque.peek())) {
                        BaseFolioDownload<?> completedDownload = _downloadDeque.poll();
                        removeSignalHandlers(completedDownload);

                        // Entries that cannot start are popped until one starts or the deque
                        // empties; an empty deque makes peek and poll return null, which ends the
                        // loop. Example: after [A, cancelled C, paused P] with A finished, A is
                        // popped, C fails and is popped, P resumes and stays as the head.
                        while (!internalStart(_downloadDeque.peek())) {
                            BaseFolioDownload<?> bogusDownload = _downloadDeque
                                    .poll();
                            if (bogusDownload == null) {
                                break;
                            }
                        }
                    }
                }

                // The auto-open check runs after the deque work and outside the lock.
                if (state.equals(OperationState.COMPLETED)) {
                    Folio folio = (Folio) operation.getOwner();
                    DpsLog.d(LOG_CAT, "folio %s download is COMPLETED. try to auto open it",
                        folio);
                    tryOpenFolio(folio);
                }
            }
        };

    /**
     * Added by monitor() to every monitored download that is not done, and removed once the
     * download is done.
     */
    private final Signal.Handler<Operation<FolioDownloadProgress>> _stateChangeHandler =
        new Signal.Handler<Operation<FolioDownloadProgress>>() {
            @Override
            public void onDispatch(Operation<FolioDownloadProgress> operation) {
                if (operation.isDone()) {
                    operation.getStateChangeSignal().remove(_stateChangeHandler);
                    return;
                }

                OperationState state = operation.getState();
                String folioName = ((BaseFolioDownload<?>) operation).getFolioName();
                if (operation.isActive()) {
                    synchronized (_downloadDeque) {
                        BaseFolioDownload<?> topDownload = _downloadDeque.peek();
                        // Already the head: only logged. Otherwise the download was started from
                        // elsewhere and takes over the head.
                        if (operation.equals(_downloadDeque.peek())) {
                            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] Folio=[%s]",
                                state, folioName);
                        } else {
                            DpsLog.d(LOG_CAT,
                                    "[FolioDownload - %9s] Folio=[%s] explicit",
                                    state, folioName);
                            // The old head is paused but stays in the deque behind the new head,
                            // so the done handler resumes it later.
                            internalPause(topDownload);
                            if (_downloadDeque.contains(operation)) {
                                // Any earlier copy is removed so the download appears in the deque
                                // only once.
                                _downloadDeque.remove(operation);
                            }

                            // The builder is kept if one exists, and _notificationProgress is not
                            // reset here.
                            if (_notificationBuilder == null) {
                                _notificationBuilder = _notificationHelper.getNewBuilder();
                                _notificationBuilder.setSmallIcon(R.drawable.ic_note_bookmark);
                            }
                            _downloadDeque.addFirst((BaseFolioDownload<?>) operation);
                            addSignalHandlers((BaseFolioDownload<?>) operation);
                            _mostRecentlyDownloaded = operation.getOwner();
                        }
                    }
                } else if (operation.isPaused()) {
                    DpsLog.d(DpsLogCategory.DOWNLOAD,
                            "[FolioDownload - %9s] Folio=[%s]", state,
                            folioName);
                    // The notification is cancelled only when the paused download belongs to the
                    // folio it shows, by reference.
                    if (_notificationFolio == operation.getOwner()) {
                        _notificationHelper.managerCancel(0);
                        sendSamsungBroadcast((BaseFolioDownload<?>) operation,
                                _notificationProgress);
                    }
                }
            }
        };

    @Override
    public void monitor(final BaseFolioDownload<?> folioDownload) {
        // Downloads that are already done are ignored. Inactive, unfinished ones get only the
        // state handler and join the deque once they turn active.
        if (!folioDownload.isDone()) {
            DpsLog.d(LOG_CAT, "[FolioDownload - %9s] start to monitor Folio=[%s]",
                folioDownload.getState(), folioDownload.getFolioName());
            folioDownload.getStateChangeSignal().add(_stateChangeHandler);
            if (folioDownload.isActive()) {
                synchronized (_downloadDeque) {
                    /* Pause the active operation, if any */
                    BaseFolioDownload<?> topDownload = _downloadDeque.peek();
                    internalPause(topDownload);

                    // initialize notification for download progress
                    _notificationProgress = -1;
                    Folio folio = folioDownload.getFolio();
                    _notificationFolio = folio;
                    // Each monitored active download gets a new builder.
                    _notificationBuilder = _notificationHelper.getNewBuilder();
                    _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " "
                        + folio.getFolioNumber());
                    _notificationBuilder.setContentText(_resources
                        .getString(R.string.notification_download_content));
                    _notificationBuilder.setOngoing(true);
                    _notificationBuilder.setContentInfo(null);
                    _notificationBuilder.setTicker(null);
                    _notificationBuilder.setContentIntent(null);
                    _notificationBuilder.setSmallIcon(R.drawable.ic_note_bookmark);
                    // Same tenths-of-a-percent formula as the progress handler.
                    int progress = (int)(1000.0 * folioDownload.getProgress().getBytesDownloaded()
                        / folioDownload.getProgress().getTotalBytes());
                    sendNotification(
                            folio,
                            progress,
                            folioDownload.getProgress().getState().ordinal() < FolioDownloadProgress.State.DOWNLOADING
                                    .ordinal());
                    // Pushed in front of the paused former head, so that one resumes when this
                    // download finishes.
                    _downloadDeque.addFirst(folioDownload);
                    addSignalHandlers(folioDownload);
                    _mostRecentlyDownloaded = folioDownload.getOwner();
                }
            }
        }
    }

    @Override
    public void informOfArchive(Folio folio) {
        // Compared by reference, so only the folio currently in the notification clears it.
        if (folio == _notificationFolio) {
            _notificationHelper.managerCancel(0);
        }
    }

    @Override
    public void clearDownloadQueueExceptTop() {
        synchronized (_downloadDeque) {
            // Removes from the tail until the head and tail are the same object, which leaves one
            // entry or none. Example: [A, B, C] removes C and then B. Removed downloads only lose
            // their handlers; their pause state is left as it is.
            while ((_downloadDeque.peekFirst() != null)
                    && (_downloadDeque.peekFirst() != _downloadDeque.peekLast())) {
                removeSignalHandlers(_downloadDeque.removeLast());
            }
        }
    }

    /**
     * Locks on the instance rather than on _downloadDeque, so calls made while holding the deque
     * lock take both locks.
     */
    @SuppressLint("NewApi")
	private synchronized void sendNotification(Folio folio, int currentProgress,
        boolean isFirstStage) {
        // Repeats of the last posted value are dropped. Every new value is recorded.
        if (currentProgress == _notificationProgress) {
            return;
        }
        // The value is stored before clamping and also on Samsung, so pause and failure broadcasts
        // repeat it.
        _notificationProgress = currentProgress;

        if(!_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {

            // Clamps to the bar's range: -5 becomes 0 and 1200 becomes 1000.
            currentProgress = Math.min(1000, Math.max(0, currentProgress));

            _notificationBuilder.setProgress(1000, currentProgress, isFirstStage);
            // The title changes only when a different folio's progress is posted.
            if (_notificationFolio != folio) {
                _notificationFolio = folio;
                _notificationBuilder.setContentTitle(folio.getMagazineTitle() + " "
                    + folio.getFolioNumber());
            }
            // The large icon is decoded from resources on every posted update.
            android.graphics.Bitmap largeIcon =
                android.graphics.BitmapFactory.decodeResource(_resources, R.drawable.ic_launcher);
            _notificationBuilder.setLargeIcon(largeIcon);

            // build() is used from Jelly Bean on, getNotification() before it.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
                _notificationHelper.managerNotify(0, _notificationBuilder.build());
            } else {
                _notificationHelper.managerNotify(0, _notificationBuilder.getNotification());
            }
        }
        // Broadcasts for the operation currently changing the shown folio's state; when that is
        // null, sendSamsungBroadcast returns without sending.
        sendSamsungBroadcast((BaseFolioDownload<?>) _notificationFolio.getCurrentStateChangingOperation(), currentProgress);
    }

    private synchronized void sendSamsungBroadcast(BaseFolioDownload<?> folioDownload,
        int currentProgress) {
        // Sends only on the Samsung marketplace, and only when a download is given.
        if (folioDownload == null
            || !_settingsService.getMarketplace().equals(Marketplace.SAMSUNG)) {
            return;
        }

        Folio folio = folioDownload.getFolio();
        Intent broadcastIntent = new Intent("com.sec.app.magazine.DOWNLOAD_PROGRESS");
        broadcastIntent.putExtra("productId", folio.getProductId());
        broadcastIntent.putExtra("state", folioDownload.getState().toString());
        // Tenths become a percent with one decimal: 1000 gives 100.0 and 255 gives 25.5, while an
        // unset value of -1 gives -0.1.
        broadcastIntent.putExtra("progress", (double)currentProgress / 10);
        MainApplication.getAppContext().sendBroadcast(broadcastIntent);
    }
}

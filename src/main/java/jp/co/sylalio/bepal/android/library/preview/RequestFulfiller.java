package jp.co.sylalio.bepal.android.library.preview;

import java.util.ArrayList;
import java.util.List;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Loads one preview for every {@link FolioPreviewProvider.RequestFuture} that asks for it: from
 * the memory cache at once, else from the disk cache on the disk scheduler, else from the remote
 * provider on the remote scheduler, under the priority of the first future.
 * <p>
 * It finishes once, when the load ends or when its last future is removed (cancelled). It then
 * refuses new futures, dispatches its {@link Result} (the bitmap, or null), and hands the bitmap
 * to every attached future. The fulfiller holds the one reference on the bitmap until all of them
 * are served: the futures' done handlers run while it is held, and a consumer that keeps the
 * bitmap retains it there (as PreviewPrefetcher and FolioPreviewProvider do).
 */
class RequestFulfiller {

    /**
     * What a finished fulfiller dispatches. The bitmap is null when no preview was found or the
     * request was cancelled; handlers that keep it must retain it.
     */
    static class Result {
        public final RequestFulfiller fulfiller;
        public final RefCountedBitmap previewBitmap;

        Result(RequestFulfiller fulfiller, RefCountedBitmap previewBitmap) {
            this.fulfiller = fulfiller;
            this.previewBitmap = previewBitmap;
        }
    }

    private final PreviewDescriptor _descriptor;
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _diskScheduler;
    private final PrioritizedTaskScheduler<PreviewLoadPriority> _remoteScheduler;
    private final SignalFactory.SignalImpl<Result> _doneSignal;

    private final List<FolioPreviewProvider.RequestFuture> _futures = new ArrayList<FolioPreviewProvider.RequestFuture>();
    private PreviewLoadPriority _priority = null;
    private boolean _started = false;
    private boolean _finished = false;
    private LoadTask _scheduledTask = null;

    RequestFulfiller(PreviewDescriptor descriptor, PreviewCache memoryCache, PreviewCache diskCache, PreviewProvider remoteProvider,
                     PrioritizedTaskScheduler<PreviewLoadPriority> diskScheduler, PrioritizedTaskScheduler<PreviewLoadPriority> remoteScheduler,
                     SignalFactory signalFactory) {
        _descriptor = descriptor;
        _memoryCache = memoryCache;
        _diskCache = diskCache;
        _remoteProvider = remoteProvider;
        _diskScheduler = diskScheduler;
        _remoteScheduler = remoteScheduler;
        _doneSignal = signalFactory.createSignal();
    }

    public PreviewDescriptor getDescriptor() {
        return _descriptor;
    }

    public Signal<Result> getDoneSignal() {
        return _doneSignal;
    }

    /**
     * Attaches the future; the first one starts the load. False once this fulfiller has finished,
     * and then the future is not attached.
     */
    public boolean addRequestFuture(FolioPreviewProvider.RequestFuture future) {
        boolean first;
        synchronized (this) {
            if (_finished) {
                return false;
            }
            _futures.add(future);
            first = !_started;
            if (first) {
                _started = true;
                _priority = future.getPriority();
            }
        }
        if (first) {
            startLoad();
        }
        return true;
    }

    /**
     * Detaches a (cancelled) future. When none is left, the load is cancelled and the fulfiller
     * finishes without a bitmap.
     */
    public void removeRequestFuture(FolioPreviewProvider.RequestFuture future) {
        LoadTask task = null;
        synchronized (this) {
            if (_finished || !_futures.remove(future) || !_futures.isEmpty()) {
                return;
            }
            task = _scheduledTask;
        }
        DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Fulfiller] [%s] Last request cancelled.", android.os.Process.myTid(), _descriptor);
        if (task != null) {
            task.scheduler.cancel(task);
        }
        finish(null);
    }

    private void startLoad() {
        RefCountedBitmap bitmap = null;
        try {
            bitmap = _memoryCache.getPreview(_descriptor);
        } catch (InterruptedException e) {
            bitmap = null;
        }
        if (bitmap != null) {
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Request Fulfiller] [%s] Memory cache hit.", android.os.Process.myTid(), _descriptor);
            // The memory cache hands out its own reference; this one is the fulfiller's.
            bitmap.retain();
            finish(bitmap);
        } else {
            schedule(new LoadTask(_diskCache, _diskScheduler));
        }
    }

    private void schedule(LoadTask task) {
        PreviewLoadPriority priority;
        synchronized (this) {
            if (_finished) {
                return;
            }
            _scheduledTask = task;
            priority = _priority;
        }
        task.scheduler.schedule(task, priority);
    }

    /**
     * Finishes with the given bitmap, whose one reference passes to this method. The result is
     * dispatched while this fulfiller is locked, so a concurrent addRequestFuture waits until the
     * provider has dropped this fulfiller, and then gets false. The futures are served after that.
     */
    private void finish(RefCountedBitmap bitmap) {
        List<FolioPreviewProvider.RequestFuture> futures;
        synchronized (this) {
            if (_finished) {
                // A load that ended after a cancellation: nobody wants it.
                if (bitmap != null) {
                    bitmap.release();
                }
                return;
            }
            _finished = true;
            _scheduledTask = null;
            futures = new ArrayList<FolioPreviewProvider.RequestFuture>(_futures);
            _futures.clear();
            _doneSignal.dispatch(new Result(this, bitmap));
        }

        // Each future runs its done handlers on this thread before setFinalResult returns.
        for (FolioPreviewProvider.RequestFuture future : futures) {
            future.setFinalResult(bitmap);
        }

        if (bitmap != null) {
            bitmap.release();
        }
    }

    /**
     * Loads from one source; a disk miss goes on to the remote provider. An interrupted load ends
     * without a result: either the fulfiller was cancelled, or the scheduler preempted the task
     * and runs it again later.
     */
    private class LoadTask implements Runnable {
        final PreviewProvider provider;
        final PrioritizedTaskScheduler<PreviewLoadPriority> scheduler;

        LoadTask(PreviewProvider provider, PrioritizedTaskScheduler<PreviewLoadPriority> scheduler) {
            this.provider = provider;
            this.scheduler = scheduler;
        }

        @Override
        public void run() {
            synchronized (RequestFulfiller.this) {
                if (_finished || _scheduledTask != this) {
                    return;
                }
            }

            RefCountedBitmap bitmap;
            try {
                bitmap = provider.getPreview(_descriptor);
            } catch (InterruptedException e) {
                return;
            } catch (RuntimeException e) {
                DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Loading the preview [%s] failed.", _descriptor);
                bitmap = null;
            }

            if (Thread.currentThread().isInterrupted()) {
                if (bitmap != null) {
                    bitmap.release();
                }
            } else if (bitmap == null && provider == _diskCache) {
                schedule(new LoadTask(_remoteProvider, _remoteScheduler));
            } else {
                finish(bitmap);
            }
        }
    }
}

/*
 * Warms the preview cache by walking a folio list, first in one orientation and then once in the
 * other, and fetching each preview that is not already cached. The work runs as a chain on the
 * background executor. start trims the cache, then a task finds the next uncached descriptor, the
 * preview provider loads it at a priority from the generator, and a cache task stores it before
 * the next search is scheduled. Only one step is in flight at a time. The chain ends by
 * dispatching the done signal when descriptors run out, when a step is cancelled or when the
 * search fails.
 */
package jp.co.sylalio.bepal.android.library.preview;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

class PreviewPrefetcher {

    PreviewPrefetcher(PreviewCache cache,
                      FolioPreviewProvider previewProvider,
                      PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator,
                      int portraitWidth,
                      int landscapeWidth,
                      List<Folio> foliosToCache,
                      Orientation initialTargetOrientation,
                      SignalFactory signalFactory,
                      BackgroundExecutor backgroundExecutor) {
        _cache = cache;
        _previewProvider = previewProvider;
        _loadPriorityGenerator = loadPriorityGenerator;
        _portraitWidth = portraitWidth;
        _landscapeWidth = landscapeWidth;
        _foliosToCache = foliosToCache;
        _currentOrientationToFetch = initialTargetOrientation;
        _doneSignal = signalFactory.createSignal();
        _executor = backgroundExecutor;
        // The other orientation is fetched at most once; switchToOtherOrientation clears this
        // flag.
        _shouldCacheOtherOrientation = true;
        // Iterates the caller's list directly, without copying it.
        _folioIterator = foliosToCache.iterator();
    }

    public synchronized void start() {
        // Once cancel has set the flag, start refuses to run.
        if (_cancelled) {
            throw new IllegalStateException("Cannot restart a stopped prefetcher!");
        }
        _executor.execute(new FutureTask<Void>(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                _cache.trimCache(_foliosToCache);
                return null;
            }
        }) {
            @Override
            protected void done() {
                // done runs whether trimCache returns or throws, since FutureTask keeps the
                // exception as its result. Only cancelling this FutureTask itself, not the
                // prefetcher's flag, ends the chain here.
                super.done();
                if (!isCancelled()) {
                    scheduleGetNextPreviewTask();
                } else {
                    _doneSignal.dispatch(null);
                }
            }
        });
    }

    /**
     * Not synchronized; the volatile write is seen by the next schedule method, while a task that
     * is already running finishes normally.
     */
    public void cancel() {
        _cancelled = true;
    }

    private synchronized boolean hasNextDescriptor() {
        // True while the current pass has folios left and its width is positive. It is also true
        // while the second pass is still allowed, the list is non-empty and the other width is
        // positive. A width of zero or less skips that orientation's pass entirely.
        return ((_folioIterator.hasNext() && getCurrentWidth() > 0) || (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0));
    }

    private synchronized PreviewDescriptor getNextDescriptor() {
        PreviewDescriptor nextDescriptor = null;

        if (_folioIterator.hasNext() && getCurrentWidth() > 0) {
            // The width check means the descriptor constructor never sees a non-positive width.
            nextDescriptor = new PreviewDescriptor(_folioIterator.next(), _currentOrientationToFetch, getCurrentWidth());
        } else if (_shouldCacheOtherOrientation && !_foliosToCache.isEmpty() && getOtherWidth() > 0) {
            // Switching resets the iterator to the start of the list, so the recursive call takes
            // the first branch and recurses at most once.
            switchToOtherOrientation();
            nextDescriptor = getNextDescriptor();
        }

        return nextDescriptor;
    }

    private synchronized void scheduleGetNextPreviewTask() {
        if (!_cancelled) {
            FutureTask<PreviewDescriptor> task = new FutureTask<PreviewDescriptor>(new Callable<PreviewDescriptor>() {

                @Override
                public PreviewDescriptor call() throws Exception {
                    PreviewDescriptor descriptor = null;
                    // Descriptors already in the cache are skipped. Thread.interrupted clears the
                    // interrupt flag and ends the search with null.
                    while (hasNextDescriptor() && !Thread.interrupted()) {
                        PreviewDescriptor potentialDescriptor = getNextDescriptor();
                        if (!_cache.isCached(potentialDescriptor)) {
                            descriptor = potentialDescriptor;
                            break;
                        }
                    }
                    return descriptor;
                }
            }) {
                @Override
                protected void done() {
                    super.done();
                    synchronized (PreviewPrefetcher.this) {
                        if (!isCancelled()) {
                            PreviewDescriptor descriptor;
                            try {
                                // The task has completed, so get returns at once. An exception
                                // thrown by call arrives here wrapped, and it is logged as the end
                                // of prefetching.
                                descriptor = this.get();
                            } catch (Exception ex) {
                                DpsLog.wtf(DpsLogCategory.PREVIEW_IMAGES, ex, "Exception while getting next descriptor! Precaching will stop prematurely.");
                                descriptor = null;
                            }
                            if (descriptor != null) {
                                scheduleLoadTask(descriptor);
                            } else {
                                _doneSignal.dispatch(null);
                            }
                        } else {
                            _doneSignal.dispatch(null);
                        }
                    }
                }
            };

            _executor.execute(task);
        }
    }

    private synchronized void scheduleLoadTask(PreviewDescriptor descriptor) {
        if (!_cancelled) {
            FolioPreviewProvider.RequestFuture requestFuture =
                    _previewProvider.getPreviewFuture(descriptor, _loadPriorityGenerator.getNext());
            // The handler is attached before submit, so it is in place before the request can run.
            requestFuture.getDoneSignal().add(_loadDoneHandler);
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Preview Prefetcher] [%s] Scheduling prefetch.", android.os.Process.myTid(), descriptor);
            _previewProvider.submit(requestFuture);
        }
    }

    private synchronized void scheduleCacheTask(final RefCountedBitmap bitmap, final PreviewDescriptor descriptor) {
        if (!_cancelled) {
            // The extra retain keeps the bitmap alive while the task waits on the executor. done
            // releases it after cachePreview has taken its own reference, if it stored one.
            bitmap.retain();
            FutureTask<Void> task = new FutureTask<Void>(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    _cache.cachePreview(bitmap, descriptor);
                    return null;
                }
            }) {
                @Override
                protected void done() {
                    super.done();
                    bitmap.release();
                    if (!isCancelled()) {
                        scheduleGetNextPreviewTask();
                    } else {
                        _doneSignal.dispatch(null);
                    }
                }
            };
            _executor.execute(task);
        }
    }

    private int getCurrentWidth() {
        // A non-positive width for either orientation makes that orientation's pass be skipped.
        return (_currentOrientationToFetch == Orientation.PORTRAIT) ? _portraitWidth : _landscapeWidth;
    }

    private int getOtherWidth() {
        return (_currentOrientationToFetch == Orientation.PORTRAIT) ? _landscapeWidth : _portraitWidth;
    }

    private void switchToOtherOrientation() {
        if (!_shouldCacheOtherOrientation) {
            throw new IllegalStateException("Should not cache other orientation!");
        }
        _currentOrientationToFetch = (_currentOrientationToFetch == Orientation.PORTRAIT) ? Orientation.LANDSCAPE : Orientation.PORTRAIT;
        // A fresh iterator restarts at the first folio for the new orientation.
        _folioIterator = _foliosToCache.iterator();
        _shouldCacheOtherOrientation = false;
    }

    private final PreviewLoadPriority.PreviewLoadPriorityGenerator _loadPriorityGenerator;
    private final Signal.Handler<FolioPreviewProvider.RequestFuture> _loadDoneHandler = new Signal.Handler<FolioPreviewProvider.RequestFuture>() {

        @Override
        public void onDispatch(FolioPreviewProvider.RequestFuture f) {
            // Removing itself first means it reacts to each request future only once.
            f.getDoneSignal().remove(this);
            if (!f.isCancelled()) {
                RefCountedBitmap bitmap;
                try {
                    bitmap = f.get();
                } catch (InterruptedException ex) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, ex, "Precaching [%s] failed due to interruption.", f.getDescriptor());
                    bitmap = null;
                } catch (ExecutionException ex) {
                    DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, ex, "Precaching [%s] failed due to an error.", f.getDescriptor());
                    bitmap = null;
                }
                // A failed or empty load skips that folio and moves on, instead of ending the
                // chain.
                if (bitmap == null) {
                    // Soft failure - continue
                    scheduleGetNextPreviewTask();
                } else {
                    // Success
                    scheduleCacheTask(bitmap, f.getDescriptor());
                }
            } else {
                // A cancelled request ends the chain.
                _doneSignal.dispatch(null);
            }
        }
    };

    BackgroundExecutor _executor;
    /**
     * Volatile because cancel writes it without holding the lock.
     */
    private volatile boolean _cancelled = false;
    private final int _landscapeWidth;
    private final int _portraitWidth;
    private final Collection<Folio> _foliosToCache;
    private final PreviewCache _cache;
    private final FolioPreviewProvider _previewProvider;
    private final SignalFactory.SignalImpl<Void> _doneSignal;
    private boolean _shouldCacheOtherOrientation;
    private Orientation _currentOrientationToFetch;
    private Iterator<Folio> _folioIterator;
}

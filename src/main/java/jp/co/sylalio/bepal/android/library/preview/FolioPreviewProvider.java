/*
 * Loads preview bitmaps and keeps a memory and a disk cache filled. submit attaches each
 * RequestFuture to the one RequestFulfiller for its PreviewDescriptor, held in a concurrent map,
 * so that concurrent requests for the same descriptor share a single load. Every fulfiller is
 * given both caches, the remote provider and the two schedulers. When a fulfiller finishes, its
 * done handler removes it from the map and queues background cache writes for matching previews.
 * The setters, synchronized on this instance, hold the widths, orientation and folio lists and
 * rebuild the prefetchers, which are handed this provider. Cancelled futures are detached from
 * their fulfiller through each future's done signal.
 */
package jp.co.sylalio.bepal.android.library.preview;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.PrioritizedTaskScheduler;

/**
 * Utility class which maintains memory, disk, and remote preview cache layers in the background, with the ability to
 * manage acquisitions and cancellations using Futures. Also contains logic for background-prefetching into the memory
 * and disk caches, which can be configured to load certain folios' previews with a preferred orientation.
 */
@Singleton
public class FolioPreviewProvider
{
    /**
     * Holds at most one in-flight fulfiller per descriptor; the done handler removes an entry with
     * remove(key, value), so a newer fulfiller stored under the same descriptor is not dropped.
     */
    private final ConcurrentHashMap<PreviewDescriptor, RequestFulfiller> _descriptorToFulfillerMap = new ConcurrentHashMap<PreviewDescriptor, RequestFulfiller>();
    
    private final PreviewCache _memoryCache;
    private final PreviewCache _diskCache;
    private final PreviewProvider _remoteProvider;
    FolioPreviewProviderDependencyFactory _dependencyFactory;
    SignalFactory _signalFactory;
    BackgroundExecutor _executor;
    
    /**
     * Created once in the constructor on the shared executor and passed to every fulfiller.
     */
    private PrioritizedTaskScheduler<PreviewLoadPriority> _remoteLoadScheduler;
    private PrioritizedTaskScheduler<PreviewLoadPriority> _diskLoadScheduler;
    
    /**
     * Null until the matching setter runs; while a list is null or lacks a folio, finished
     * previews of that folio are not written to that cache.
     */
    private List<Folio> _foliosToCacheInMemory = null;
    private List<Folio> _foliosToCacheOnDisk = null;
    private PreviewPrefetcher _memoryCachePrefetcher;
    private PreviewPrefetcher _diskCachePrefetcher;
    
    /**
     * 0 means unset. descriptorMatchesCurrentConfiguration compares descriptor widths with these,
     * and a prefetcher starts only if at least one of them is positive.
     */
    private int _portraitWidth = 0;
    private int _landscapeWidth = 0;
    /**
     * While null, neither prefetcher can start.
     */
    private Orientation _highPriorityOrientation = null;
    
    /**
     * Runs once per fulfiller when it finishes, and decides whether the result is written to
     * either cache.
     */
    private Signal.Handler<RequestFulfiller.Result> _fulfillerDoneHandler = new Signal.Handler<RequestFulfiller.Result>()
    {
        @Override
        public void onDispatch (RequestFulfiller.Result result)
        {
            final RequestFulfiller fulfiller = result.fulfiller;
            final PreviewDescriptor descriptor = fulfiller.getDescriptor();
            // The handler unregisters itself so that the finished fulfiller keeps no reference to
            // it.
            fulfiller.getDoneSignal().remove(this); // Clean up this handler.
            _descriptorToFulfillerMap.remove(descriptor, fulfiller);
            
            RefCountedBitmap previewBitmap = result.previewBitmap;
            
            if (previewBitmap != null)
            {
                previewBitmap.retain(); // Hold a reference while the caching tasks are scheduled.
                
                synchronized (FolioPreviewProvider.this)
                {
                    // Only previews at the configured width for their orientation are cached: with
                    // _portraitWidth 768, a portrait descriptor of width 1024 is skipped.
                    if (descriptorMatchesCurrentConfiguration(descriptor))
                    {
                        // A folio that is in both lists is written to both caches, each by its own
                        // background task.
                        if (_foliosToCacheInMemory != null && _foliosToCacheInMemory.contains(descriptor.folio))
                            cacheInBackgroundThread(previewBitmap, descriptor, _memoryCache);
                        
                        if (_foliosToCacheOnDisk != null && _foliosToCacheOnDisk.contains(descriptor.folio))
                            cacheInBackgroundThread(previewBitmap, descriptor, _diskCache);
                    }
                }
                
                previewBitmap.release(); // We're done with this reference. Go ahead and release.
            }
        }
    };
    
    /**
     * Fires when any submitted future completes, including by cancellation. Only cancelled futures
     * are removed from their fulfiller, and nothing happens if the descriptor no longer has a
     * fulfiller in the map.
     */
    private Signal.Handler<RequestFuture> _requestFutureCleanupHandler = new Signal.Handler<RequestFuture>()
    {
        @Override
        public void onDispatch (RequestFuture future)
        {
            if (future.isCancelled())
            {
                RequestFulfiller fulfiller = _descriptorToFulfillerMap.get(future.getDescriptor());
                
                if (fulfiller != null)
                    fulfiller.removeRequestFuture(future);
            }
        }
    };
    
    /**
     * Do not ever attempt to instantiate this manually. Use dependency injection.
     */
    @Inject
    FolioPreviewProvider (FolioPreviewProviderDependencyFactory dependencyFactory, SignalFactory signalFactory, BackgroundExecutor executor)
    {
        _dependencyFactory = dependencyFactory;
        
        _signalFactory = signalFactory;
        _executor = executor;
        
        // The caches and the remote provider are created once here and shared by every fulfiller
        // and prefetcher.
        _memoryCache = dependencyFactory.createMemoryCache();
        _diskCache = dependencyFactory.createDiskCache();
        _remoteProvider = dependencyFactory.createRemotePreviewProvider();
        
        _remoteLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
        _diskLoadScheduler = new PrioritizedTaskScheduler<PreviewLoadPriority>(_executor, 2, PrioritizedTaskScheduler.PreemptionOptions.ALLOWED);
    }
    
    /**
     * Builds a {@link RequestFuture} object without starting it. To initialize one of the {@link RequestFuture}s
     * created by this object, call {@link #submit(RequestFuture)} on it, or call
     * {@link RequestFuture#setFinalResult(RefCountedBitmap)} on it to bypass initialization through this object.
     */
    public RequestFuture getPreviewFuture (PreviewDescriptor descriptor, PreviewLoadPriority priority)
    {
        // Each future gets its own RequestCallable so that a result can be bound to it later.
        return new RequestFuture(new RequestCallable(), descriptor, priority, _signalFactory);
    }
    
    /**
     * Attaches the future to the fulfiller for its descriptor and does not wait for the load. It
     * loops because two races can happen. Another thread may publish a fulfiller first;
     * putIfAbsent then returns that one, the new one is dropped and the lookup repeats. Or the
     * fulfiller found may finish before the future is added; addRequestFuture then returns false
     * and another fulfiller is sought.
     */
    public void submit (final RequestFuture future)
    {
        // Registered before the future is added, so a cancellation at any later point reaches the
        // cleanup handler.
        future.getDoneSignal().add(_requestFutureCleanupHandler);
        final PreviewDescriptor descriptor = future.getDescriptor();
        boolean added = false;
        RequestFulfiller fulfiller = null;
        
        do
        {
            while (fulfiller == null)
            {
                fulfiller = _descriptorToFulfillerMap.get(descriptor);
                
                if (fulfiller == null)
                {
                    fulfiller = new RequestFulfiller(descriptor, _memoryCache, _diskCache, _remoteProvider, _diskLoadScheduler, _remoteLoadScheduler, _signalFactory);
                    
                    DpsLog.d(
                        DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] No fulfiller found, creating new one [%s].",
                        android.os.Process.myTid(),
                        descriptor,
                        System.identityHashCode(fulfiller)
                    );
                    
                    // The done handler is attached before the fulfiller is published, so no thread
                    // can find it in the map without the handler.
                    fulfiller.getDoneSignal().add(_fulfillerDoneHandler);
                    
                    final RequestFulfiller oldFulfiller = _descriptorToFulfillerMap.putIfAbsent(descriptor, fulfiller);
                    
                    if (oldFulfiller != null)
                    {
                        DpsLog.d(
                            DpsLogCategory.PREVIEW_IMAGES,
                            "[%s] [Preview Provider] [%s] Failed to add fulfiller since current fulfiller [%s] was found. Starting over.",
                            android.os.Process.myTid(),
                            descriptor,
                            System.identityHashCode(oldFulfiller)
                        );
                        
                        // The losing fulfiller was never published, so it is discarded; resetting
                        // to null repeats the lookup, which now finds oldFulfiller.
                        fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                        fulfiller = null;
                    }
                }
                else
                {
                    DpsLog.d(
                        DpsLogCategory.PREVIEW_IMAGES,
                        "[%s] [Preview Provider] [%s] Existing fulfiller [%s] found.",
                        android.os.Process.myTid(),
                        descriptor,
                        System.identityHashCode(fulfiller)
                    );
                }
            }
            
            // False means the fulfiller had already finished, so the outer loop repeats and finds
            // or creates another fulfiller for this descriptor.
            if (!(added = fulfiller.addRequestFuture(future)))
            {
                DpsLog.d(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Preview Provider] [%s] Failed to add future since fulfiller [%s] already finished. Starting over.",
                    android.os.Process.myTid(),
                    descriptor,
                    System.identityHashCode(fulfiller)
                );
                
                fulfiller.getDoneSignal().remove(_fulfillerDoneHandler);
                fulfiller = null;
            }
            else
            {
                DpsLog.d(
                    DpsLogCategory.PREVIEW_IMAGES,
                    "[%s] [Preview Provider] [%s] Future added to fulfiller [%s].",
                    android.os.Process.myTid(),
                    descriptor,
                    System.identityHashCode(fulfiller)
                );
            }
        }
        while (!added); // We need a fulfiller in order to dispatch this job, and we need it not to have been removed at the time the future is added.
    }
    
    /**
     * Sets which orientation of folio previews to prioritize when prefetching, and restarts both prefetchers.
     */
    public synchronized void setHighPriorityPrefetchingOrientation (Orientation orientation)
    {
        _highPriorityOrientation = orientation;
        resetBothPrefetchers();
    }
    
    /**
     * Sets the portrait preview width to prefetch; both prefetchers are restarted when the value changes.
     */
    public synchronized void setPortraitWidthToCache (int portraitWidth)
    {
        // Resets only when the value changes, or when it was still 0: setting 768 twice resets
        // once, and setting 0 while unset also resets.
        if (_portraitWidth == 0 || _portraitWidth != portraitWidth)
        {
            _portraitWidth = portraitWidth;
            resetBothPrefetchers();
        }
    }
    
    /**
     * Sets the folios whose previews should be kept in the memory cache, and restarts the memory prefetcher.
     */
    public synchronized void setFoliosToCacheInMemory (List<Folio> folios)
    {
        // Wraps rather than copies the caller's list; a null list makes synchronizedList throw
        // NullPointerException. The done handler calls contains through this wrapper.
        _foliosToCacheInMemory = Collections.synchronizedList(folios);
        resetMemoryPrefetcher();
    }
    
    /**
     * Sets the folios whose previews should be kept in the disk cache, and restarts the disk prefetcher.
     */
    public synchronized void setFoliosToCacheOnDisk (List<Folio> folios)
    {
        _foliosToCacheOnDisk = Collections.synchronizedList(folios);
        resetDiskPrefetcher();
    }
    
    /**
     * Empties the list of folios to cache in memory, cancels both prefetchers and trims the memory cache.
     */
    public synchronized void stopCachingAndClearMemoryCache ()
    {
        // Replaced with an empty list, so loads that finish from now on are not written to memory.
        // The disk list is kept, though the disk prefetcher is cancelled too.
        _foliosToCacheInMemory = Collections.synchronizedList(new ArrayList<Folio>());
        
        if (_memoryCachePrefetcher != null)
            _memoryCachePrefetcher.cancel();
        
        if (_diskCachePrefetcher != null)
            _diskCachePrefetcher.cancel();
        
        // The now-empty list is passed to trimCache, and an InterruptedException is ignored so
        // this method still returns normally.
        try { _memoryCache.trimCache(_foliosToCacheInMemory); }
        catch (InterruptedException e) {}
    }
    
    /**
     * Always cancels the current prefetcher. A new one starts only if an orientation is set, the
     * memory list is non-empty and at least one width is positive; otherwise the cancelled
     * prefetcher stays in the field.
     */
    private synchronized void resetMemoryPrefetcher ()
    {
        if (_memoryCachePrefetcher != null)
            _memoryCachePrefetcher.cancel();
        
        if (_highPriorityOrientation != null && _foliosToCacheInMemory != null && !_foliosToCacheInMemory.isEmpty() && (_portraitWidth > 0 || _landscapeWidth > 0))
        {
            // Receives this provider, the current widths and the same list object held in
            // _foliosToCacheInMemory; its priority generator is built with MEMORY_PRE_CACHE as the
            // reason.
            _memoryCachePrefetcher =_dependencyFactory.createPreviewPrefetcher(
                _memoryCache,
                this,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.MEMORY_PRE_CACHE),
                _portraitWidth,
                _landscapeWidth,
                _foliosToCacheInMemory,
                _highPriorityOrientation
            );
            
            _memoryCachePrefetcher.start();
        }
    }
    
    /**
     * Same steps as resetMemoryPrefetcher, but for the disk cache and disk list, with
     * DISK_PRE_CACHE as the reason.
     */
    private synchronized void resetDiskPrefetcher ()
    {
        if (_diskCachePrefetcher != null)
            _diskCachePrefetcher.cancel();
        
        if (_highPriorityOrientation != null && _foliosToCacheOnDisk != null && !_foliosToCacheOnDisk.isEmpty() && (_portraitWidth > 0 || _landscapeWidth > 0))
        {
            _diskCachePrefetcher =_dependencyFactory.createPreviewPrefetcher(
                _diskCache,
                this,
                new PreviewLoadPriority.PreviewLoadPriorityGenerator(PreviewLoadPriority.LoadReason.DISK_PRE_CACHE),
                _portraitWidth,
                _landscapeWidth,
                _foliosToCacheOnDisk,
                _highPriorityOrientation
            );
            
            _diskCachePrefetcher.start();
        }
    }
    
    /**
     * Memory first, then disk. The lock is reentrant and is already held by the synchronized
     * callers, so no other setter runs between the two resets.
     */
    private synchronized void resetBothPrefetchers ()
    {
        resetMemoryPrefetcher();
        resetDiskPrefetcher();
    }
    
    /**
     * Only width is compared, never height. An orientation other than PORTRAIT or LANDSCAPE never
     * matches.
     */
    private synchronized boolean descriptorMatchesCurrentConfiguration (PreviewDescriptor descriptor)
    {
        return (descriptor.orientation == Orientation.PORTRAIT && descriptor.dimensions.width == _portraitWidth)
            || (descriptor.orientation == Orientation.LANDSCAPE && descriptor.dimensions.width == _landscapeWidth);
    }
    
    /**
     * Takes its own reference before queuing, so the bitmap outlives the caller's release. done()
     * releases it whether cachePreview returned, threw or the task was cancelled.
     */
    private synchronized void cacheInBackgroundThread (final RefCountedBitmap bitmap, final PreviewDescriptor descriptor, final PreviewCache cache)
    {
        bitmap.retain();
        
        _executor.execute(new FutureTask<Void>(new Callable<Void>()
        {
            @Override
            public Void call () throws Exception
            {
                cache.cachePreview(bitmap, descriptor);
                return null;
            }
        })
        {
            @Override
            protected void done ()
            {
                bitmap.release(); // Balances the retain taken before scheduling this task.
            }
        });
    }
    
    /**
     * Simple extension of {@link FutureTask} which allows for late binding of the final return value from the
     * {@link FolioPreviewProvider} layer.
     */
    public static class RequestFuture extends FutureTask<RefCountedBitmap>
    {
        /**
         * Volatile because setFinalResult may run on a different thread from the constructor; it
         * is nulled after run.
         */
        private volatile RequestCallable _callable;
        
        private final PreviewDescriptor _descriptor;
        private final PreviewLoadPriority _priority;
        private final SignalFactory.SignalImpl<RequestFuture> _doneSignal;
        
        RequestFuture (RequestCallable callable, PreviewDescriptor descriptor, PreviewLoadPriority priority, SignalFactory signalFactory)
        {
            // The same callable is given to FutureTask and kept here, so a result set on it before
            // run() becomes the future's value.
            super(callable);
            _callable = callable;
            _descriptor = descriptor;
            _priority = priority;
            _doneSignal = signalFactory.createSignal();
        }
        
        /**
         * Sets the return value of the callable associated with the future, then executes the resulting future
         * before getting rid of the reference to the callable.
         */
        public void setFinalResult (RefCountedBitmap previewBitmap)
        {
            // The result must be set before run(), because run() stores whatever call() returns.
            // If the future was already cancelled or completed, run() does nothing and the bitmap
            // is not stored. A second call finds _callable null and throws NullPointerException.
            _callable.setFinalResult(previewBitmap);
            run();
            _callable = null;
        }
        
        public PreviewLoadPriority getPriority ()
        {
            return _priority;
        }
        
        public PreviewDescriptor getDescriptor ()
        {
            return _descriptor;
        }
        
        public Signal <RequestFuture> getDoneSignal ()
        {
            return _doneSignal;
        }
        
        /**
         * FutureTask calls done() on every completion, including cancellation, so the provider's
         * cleanup handler hears of both.
         */
        @Override
        protected void done ()
        {
            super.done();
            _doneSignal.dispatch(this);
        }
    }
    
    /**
     * Tiny callable backing {@link RequestFuture} instances, allowing for late-binding of the result value.
     */
    static class RequestCallable implements Callable<RefCountedBitmap>
    {
        /**
         * Volatile so that a value set on one thread is seen by call() on another; call() returns
         * null if it runs before setFinalResult.
         */
        private volatile RefCountedBitmap _refCountedBitmap = null;
        
        @Override
        public RefCountedBitmap call () throws Exception
        {
            return _refCountedBitmap;
        }
        
        public void setFinalResult (RefCountedBitmap previewBitmap)
        {
            _refCountedBitmap = previewBitmap;
        }
    }
}

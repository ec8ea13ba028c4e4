/*
 * Creates the collaborators FolioPreviewProvider uses: a memory cache, a disk cache kept in a
 * private app directory with records handled through ApplicationOpenHelper, a remote provider
 * backed by DistributionService, and preview prefetchers. Constructor dependencies are stored once
 * and handed to each object built. _helper is injected after construction, so createDiskCache
 * depends on that injection having run. Each create call returns a new object.
 */
package jp.co.sylalio.bepal.android.library.preview;

import android.content.Context;

import java.io.File;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

/**
 * Injectable factory for the caches, remote provider and prefetchers used by {@link FolioPreviewProvider}.
 */
@Singleton
public class FolioPreviewProviderDependencyFactory
{
    private final SignalFactory _signalFactory;
    private final BackgroundExecutor _executor;
    private final FileUtils _fileUtils;
    private final BitmapFactory _bitmapFactory;
    private final StreamFactory _streamFactory;
    private final DistributionService _distributionService;
    
    /**
     * Set by field injection after the constructor and null until then.
     */
    @Inject ApplicationOpenHelper _helper;
    
    @Inject
    public FolioPreviewProviderDependencyFactory (SignalFactory signalFactory, BackgroundExecutor executor, FileUtils fileUtils, BitmapFactory bitmapFactory, StreamFactory streamFactory, DistributionService distributionService)
    {
        _signalFactory = signalFactory;
        _executor = executor;
        _fileUtils = fileUtils;
        _bitmapFactory = bitmapFactory;
        _streamFactory = streamFactory;
        _distributionService = distributionService;
    }
    
    private static File getCacheDirectory ()
    {
        // Resolved on each call through the application context. Android's getDir creates the
        // directory if it is missing, and MODE_PRIVATE keeps it private to this app.
        return MainApplication.getAppContext().getDir("FolioPreviewProviderCache", Context.MODE_PRIVATE);
    }
    
    public PreviewCache createDiskCache ()
    {
        // The RecordManager is built from _helper at this point, so a call made before injection
        // passes it null.
        return new DiskPreviewCache(getCacheDirectory(), new DiskPreviewCache.RecordManager(_helper), _fileUtils, _streamFactory, _bitmapFactory, _executor);
    }
    
    public PreviewCache createMemoryCache ()
    {
        // Takes no dependencies; each call returns a new, separate cache.
        return new MemoryPreviewCache();
    }
    
    public PreviewProvider createRemotePreviewProvider ()
    {
        return new RemotePreviewProvider(_distributionService, _bitmapFactory);
    }
    
    public PreviewPrefetcher createPreviewPrefetcher (PreviewCache cache, FolioPreviewProvider previewProvider, PreviewLoadPriority.PreviewLoadPriorityGenerator loadPriorityGenerator, int portraitWidth, int landscapeWidth, List <Folio> prefetchableFolios, Orientation highPriorityOrientation)
    {
        // The caller supplies the cache, provider, widths, folio list and orientation; the signal
        // factory and executor come from this factory.
        return new PreviewPrefetcher(cache, previewProvider, loadPriorityGenerator, portraitWidth, landscapeWidth, prefetchableFolios, highPriorityOrientation, _signalFactory, _executor);
    }
}

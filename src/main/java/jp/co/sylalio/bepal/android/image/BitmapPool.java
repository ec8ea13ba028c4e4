package jp.co.sylalio.bepal.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory.Options;

import com.adobe.reader.ARUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.utils.BitmapUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;

/**
 * Process-wide pool of mutable bitmaps grouped by size and config. Every public method is
 * synchronized on the pool.
 */
@Singleton
public class BitmapPool {
    
    /**
     * Bitmaps that were handed back and are waiting to be reused, listed per size and config.
     */
    private Map<BitmapPoolKey, BitmapPoolList> _retainedBitmapMap = new HashMap<BitmapPoolKey, BitmapPoolList>();
    /**
     * Backed by a WeakHashMap, so an entry vanishes once its bitmap is otherwise unreachable. What
     * remains estimates the bitmaps handed out and still alive.
     */
    private final Set<Bitmap> _weakReferencedBitmapSet = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
    private int _maxMemoryUsage = 0;
    /**
     * Bytes held in _retainedBitmapMap. It is lowered when a pooled bitmap is handed out, raised
     * on return, and recomputed after trim.
     */
    private int _curMemoryRetained = 0;
    private final int _maxMemoryBeforeBitmapPoolDrain;
    
    @Inject BitmapUtils _bitmapUtils;
    @Inject DeviceUtils _deviceUtils; 
    
    
    // CTOR
    @Inject
    public BitmapPool () {
        // Injects here because the next lines need _deviceUtils. Field injection by the adapter
        // only runs after the constructor returns.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // getMaxMemory() is scaled as megabytes. For example, 64 gives 67108864 bytes, so new
        // bitmaps are refused above 53687091 bytes.
        _maxMemoryBeforeBitmapPoolDrain = (int)((_deviceUtils.getMaxMemory() * 1024 * 1024) * 0.8f);
        // Limit bitmap pool to use up at most 50% of the app's max memory
        _maxMemoryUsage = (_deviceUtils.getMaxMemory() * 1024 * 1024) / 2;
    }
    
    
    // METHODS
    public synchronized RefCountedBitmap getBitmap (Dimension inDimension, Bitmap.Config config, boolean bReuse) {
        
        // Equal width, height and config are required. A pooled bitmap is never resized to fit.
        BitmapPoolKey poolKey = new BitmapPoolKey (inDimension, config);
        
        // We first look in the retained bitmap map for a retained bitmap
        Bitmap reusableBitmap = null;
        BitmapPoolList reusableBitmapList = _retainedBitmapMap.get(poolKey);
        if (reusableBitmapList != null) 
            reusableBitmap = reusableBitmapList.getBitmap();

        RefCountedBitmap refCountedBitmap = null;
        
        if (reusableBitmap != null) {
            
            // update the referenced bitmap
            _curMemoryRetained -= reusableBitmap.getByteCount();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return existing bitmap", inDimension.width, inDimension.height, bReuse, config);
            refCountedBitmap = createRefCountedBitmap(reusableBitmap, null, false);
            
        } else {
            // The checks below only gate new allocations. A pooled bitmap is reused whatever the
            // memory use.
            if (canCreateBitmap(inDimension, config)) {
                // Create a brand new bitmap
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", inDimension.width, inDimension.height, bReuse, config);
                refCountedBitmap = createBitmap(inDimension,config);
            } else {
                // Drains the whole pool, recycling every retained bitmap, before trying again.
                drain ();
                // With bReuse set, the call returns null if memory is still over the limit after
                // the drain. Without it, the bitmap is allocated regardless.
                if (bReuse) {
                    if (canCreateBitmap(inDimension, config)) {
                        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.getBitmap((%d, %d, %b), %s) return new bitmap", inDimension.width, inDimension.height, bReuse, config);
                        refCountedBitmap = createBitmap(inDimension,config);
                    }
                } else {
                    refCountedBitmap = createBitmap(inDimension,config);
                }
            }
            
        }
        
        // May be null: over the limit, invalid dimension, or allocation failure.
        return refCountedBitmap;
    }
    
    
    /**
     * Looks only at the pool. It does not report whether a new bitmap could be allocated.
     */
    public synchronized boolean canGetBitmap (Dimension inDimension, Bitmap.Config config) {
        
        boolean bCanGet = false;
        BitmapPoolKey poolKey = new BitmapPoolKey (inDimension, config);
        
        BitmapPoolList reusableBitmapList = _retainedBitmapMap.get(poolKey);
        if (reusableBitmapList != null) {
            if (!reusableBitmapList.isEmpty()) 
                bCanGet = true;
        }
        
        return bCanGet;
    }

    
    public synchronized boolean canCreateBitmap (Dimension inDimension, Bitmap.Config config) {
        
        boolean bCanCreate = false;
        
        // We need to know if allocating a new memory chunk is possible
        int byteInUse        = _deviceUtils.getCurrentMemoryUsage();
        int byteToBeAdded    = _bitmapUtils.getEstimatedBitmapSizeInBytes(inDimension.width, inDimension.height, config);
        
        int byteTotal = byteInUse + byteToBeAdded;
        
        // Counts the whole app's memory use, not just pooled bitmaps, against the 80% threshold.
        if (byteTotal <= _maxMemoryBeforeBitmapPoolDrain)
            bCanCreate = true;
        
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.canCreateBitmap returns %b %d/%d/%d/%d", bCanCreate, byteInUse, _maxMemoryBeforeBitmapPoolDrain, getInUseBitmapByteCount(), getRetainedBitmapByteCount());
        return bCanCreate;
    }
    
    public synchronized boolean canCreateBitmap (int inWidth, int inHeight, Bitmap.Config config) {
        return canCreateBitmap (new Dimension(inWidth, inHeight), config);
    }
        
        
        
    /**
     * Creates a {@code RefCountedBitmap} with the passed-in {@code bitmap}, {@code bmOptions} and this {@code BitmapPool} instance,
     * provided the bitmap is subsampled.
     * @param bitmap the bitmap to be used by the {@code RefCountedBitmap} instance.
     * @param bmOptions which contains information about the bitmap.  It is here in case we need to retrieve it later.
     * @return a {@code RefCountedBitmap} instance with the bitmap and this {@code BitmapPool} instance, or {@code null}
     * if {@code bitmap} is null or its sample size is 1.
     */
    public synchronized RefCountedBitmap refCountBitmap(Bitmap bitmap, Options bmOptions) {
        
        RefCountedBitmap refCountedBitmap = null;
        // bmOptions is dereferenced whenever bitmap is non-null, so it must not be null then. Only
        // subsampled bitmaps are wrapped here; they are recycled rather than pooled on release.
        if ((bitmap != null) && (bmOptions.inSampleSize != 1)) {
            refCountedBitmap = createRefCountedBitmap(bitmap, bmOptions, false);
        }
        
        return refCountedBitmap;
    }
    
    public synchronized RefCountedPdfBitmap refCountPdfBitmap (Bitmap bitmap, Options bmOptions) {
        final RefCountedPdfBitmap refCountedBitmap;

        // The reverse of refCountBitmap. Only full-size bitmaps are wrapped, so they go back to
        // the pool on release.
        if ((bitmap != null) && (bmOptions.inSampleSize == 1))
            refCountedBitmap = (RefCountedPdfBitmap)createRefCountedBitmap(bitmap, bmOptions, true);
        else
            refCountedBitmap = null;

        return refCountedBitmap;
    }

    /**
     * This attempts to add the {@code bitmap} back into the {@code BitmapPool}, making it available 
     * for later requests via {@code BitmapPool#getBitmap}.  If the {@code bitmap}'s sample 
     * size is 1, the {@code bitmap} is added to the pool for future reuse; otherwise, the
     * {@code bitmap} is recycled.  
     * @param bitmap is the bitmap to be returned to {@code BitmapPool}, or to be recycled.
     * @return true if the bitmap is put back into the pool; otherwise, false.
     */
    public synchronized boolean returnBitmap(Bitmap bitmap, Options bmOptions) {
        
        boolean bReturned = false;

        if (bitmap == null || !bitmap.isMutable()) {
            throw new IllegalArgumentException("BitmapPool.returnBitmap bitmap is null or is not mutable!");
        }
        
        Dimension dimension = new Dimension(bitmap.getWidth(), bitmap.getHeight());
        
        // if the bitmap is not weak-referenced by this instance of BitmapPool, log the fact.  It shouldn't happen
        if (!removeWeakReferencedBitmap(bitmap)) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s) bitmap is NOT weak referenced by BitmapPool", dimension.width, dimension.height, bitmap.getConfig());
        }

        // bitmap is not subsampled, add the bitmap to the pool
        if ( (bmOptions != null) && (bmOptions.inSampleSize == 1)) {
            // Since the bitmap is being put back in the pool, we don't care who owns it, so we 
            // simply move it back into the pool.
            BitmapPoolKey bitmapPoolKey = new BitmapPoolKey(dimension, bitmap.getConfig());
            BitmapPoolList reusableBitMaps = (BitmapPoolList) _retainedBitmapMap.get(bitmapPoolKey);
            if (reusableBitMaps == null) {
                reusableBitMaps = new BitmapPoolList();
                _retainedBitmapMap.put(bitmapPoolKey, reusableBitMaps);
            }
            reusableBitMaps.returnBitmap(bitmap);
            _curMemoryRetained += bitmap.getByteCount();
            // Runs after the add, so the bitmap just returned can itself be evicted.
            trim();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.returnBitmap((%d, %d), %s)", dimension.width, dimension.height, bitmap.getConfig());
            bReturned = true;
        } else {
            // Recycled bitmaps must not be used again by the caller.
            bitmap.recycle();
        }
        
        return bReturned;
    }
 
    
    
    public synchronized int drain () {
        int byteDrained = 0;
        Entry<BitmapPoolKey, BitmapPoolList> entries = null;
        Iterator<Entry<BitmapPoolKey, BitmapPoolList>> iter = _retainedBitmapMap.entrySet().iterator();
        while (iter.hasNext()) {
            entries = iter.next();
            BitmapPoolKey key = entries.getKey();
            BitmapPoolList value = entries.getValue();
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain((%d, %d), %s)", key.getDimension().width, key.getDimension().height, key.getConfig());
            byteDrained += value.drain();
        }
        
        // The heap is only nudged when something was actually recycled.
        if (byteDrained > 0)
            System.gc();
        
        _retainedBitmapMap.clear();
        // Reset outright because every list was emptied and discarded.
        _curMemoryRetained = 0;
        
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.drain byteDrained=%d", byteDrained);
        return byteDrained;
    }
    
    
    public synchronized int getRetainedBitmapByteCount () {
        int totalByte = 0;
        
        for (BitmapPoolList value : _retainedBitmapMap.values())
            totalByte += value.getByteCount();
        
        return totalByte;
    }
    
    
    
    public synchronized void  releaseResources (boolean bDumpReferencedBitmaps) {
        
        int byteDrained = drain ();
        // drain() already requests a GC when it freed bytes, so one GC is requested either way.
        if (byteDrained == 0) {
            System.gc();
        }
        
        int referencedByteCount = 0;
        // Only bitmaps still reachable elsewhere remain in the weak set at this point.
        for (Bitmap btm : _weakReferencedBitmapSet)
            referencedByteCount += btm.getByteCount();
        
        DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.ReleaseResource drained=%d, weakReferencedBytes=%d", byteDrained, referencedByteCount);
        
        if (bDumpReferencedBitmaps) {
            dumpWeakReferencedBitmaps();
        }
        
    }
    
    
    
    private synchronized RefCountedBitmap createRefCountedBitmap (Bitmap bitmap, Options bmOptions, boolean isPdf) {
        
        // Without caller options, generated options built with 1 are attached. Bitmaps the pool
        // allocated therefore carry options rather than null when released.
        RefCountedBitmap refCountedBitmap = (isPdf ? new RefCountedPdfBitmap(bitmap, bmOptions == null ? _bitmapUtils.createOptionsToRecycle(bitmap , 1) : bmOptions, this) : 
                                                     new RefCountedBitmap(bitmap, bmOptions == null ? _bitmapUtils.createOptionsToRecycle(bitmap , 1) : bmOptions, this));

        // We keep a weak reference on the bitmap so we can monitor how many bitmap objects are still in the heap and referenced
        // only by us
        _weakReferencedBitmapSet.add(bitmap);
        
        return refCountedBitmap;
    }
    
    
    
    private synchronized boolean removeWeakReferencedBitmap(Bitmap bitmap) {
        return _weakReferencedBitmapSet.remove(bitmap);
    }
    
    
    private synchronized RefCountedBitmap createBitmap (Dimension inDimension, Bitmap.Config config) {
        
        RefCountedBitmap referencedBitmap = null;

        // Invalid dimensions are logged and yield null rather than an exception from
        // Bitmap.createBitmap.
        if (!inDimension.isValid()) {
            DpsLog.w(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", inDimension.width, inDimension.height, config); 
        } else {
            Bitmap bitmap = Bitmap.createBitmap(inDimension.width, inDimension.height, config);
            if (bitmap != null) {
                DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return bitmap", inDimension.width, inDimension.height, config);
                referencedBitmap = createRefCountedBitmap(bitmap, null, false);
            } else {
                DpsLog.e(DpsLogCategory.BITMAP_POOLING, "BitmapPool.createBitmap((%d, %d), %s) return null", inDimension.width, inDimension.height, config);
            }
        }
        
        return referencedBitmap;
    }
    
    
    private synchronized void trim() {
        // Trimming starts only once retained bytes reach half the max memory.
        if (_curMemoryRetained >= _maxMemoryUsage) {
            DpsLog.v(DpsLogCategory.BITMAP_POOLING, "BitmapPool.trim _curMemoryRetained=%d _maxMemoryUsage=%d)", _curMemoryRetained, _maxMemoryUsage);
            
            do {
                
                // Evicts from the least recently accessed non-empty list, and again from the next
                // one if that list runs out.
                BitmapPoolList bitmapListToBeTrimmed = getBitmapListToBeTrimmed ();
                if (bitmapListToBeTrimmed != null) {
                    // For example, a limit of 32 MB and 34 MB retained asks for 2 MB. A list of 4
                    // MB bitmaps then loses one bitmap, leaving 30 MB.
                    int byteToEvict = _curMemoryRetained - _maxMemoryUsage; 
                    int byteEvicted = bitmapListToBeTrimmed.trim(byteToEvict);
                    _curMemoryRetained -= byteEvicted;
                } else {
                    break;
                }
                
            } while ( _curMemoryRetained  > _maxMemoryUsage);
            
            // Recomputed from the lists so the counter matches what is actually held.
            _curMemoryRetained = getRetainedBitmapByteCount();
            
        }
    }
    
    
    /**
     * Returns null when every list is empty, which ends the trim loop.
     */
    private synchronized BitmapPoolList getBitmapListToBeTrimmed () {
        BitmapPoolList bitmapListToBeTrimmed = null;
        for (BitmapPoolList bitmapPoolList : _retainedBitmapMap.values()) {
            if (bitmapListToBeTrimmed == null && !bitmapPoolList.isEmpty())
                bitmapListToBeTrimmed = bitmapPoolList;
            else { // find the bitmap list that has the earliest access time
                if (!bitmapPoolList.isEmpty() && bitmapPoolList.getLastAccessTime().before(bitmapListToBeTrimmed.getLastAccessTime()))
                    bitmapListToBeTrimmed = bitmapPoolList;
            }
        }
        return bitmapListToBeTrimmed;
    }
    
    
    private synchronized int getInUseBitmapByteCount () {
        int totalByte = 0;
        
        for (Bitmap btm : _weakReferencedBitmapSet)
            totalByte += btm.getByteCount();
        
        return totalByte;
    }
    
    
    private synchronized void dumpWeakReferencedBitmaps () {
        int i = 0;
        for (Bitmap btm : _weakReferencedBitmapSet) {
            ARUtils.saveBitmapToSdCard(i, btm);
            i++;
        }
    }
    
    
    
}

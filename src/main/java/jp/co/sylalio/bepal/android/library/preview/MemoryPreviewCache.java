/*
 * Keeps decoded previews in memory, grouped by folio id into small lists of entries. Each entry is
 * keyed by orientation, width, height and the folio's preview version for that orientation.
 * cachePreview retains a bitmap once when it adds an entry, and getPreview and isCached scan that
 * folio's list for an exact match. trimCache releases every entry of each folio not in the keep
 * set and drops its list. All public methods lock the same instance, and the private helper
 * reenters that lock from trimCache.
 */
package jp.co.sylalio.bepal.android.library.preview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;

class MemoryPreviewCache implements PreviewCache {

    /**
     * Returns the cache's own reference without retaining it, or null when the folio has no list
     * or no entry matches all four keys. The version is picked by orientation, so raising a
     * folio's portrait version makes its portrait entries miss while its landscape entries still
     * hit.
     */
    @Override
    public synchronized RefCountedBitmap getPreview(PreviewDescriptor descriptor) {
        RefCountedBitmap preview = null;

        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        int version = descriptor.orientation == Orientation.PORTRAIT
            ? descriptor.folio.getPortraitPreviewVersion()
            : descriptor.folio.getLandscapePreviewVersion();

        List<CacheEntry> entries = _folioIdToCacheEntries.get(folio.getId());
        if (null != entries) {
            for (CacheEntry entry : entries) {
                if (entry.width ==  width && entry.height == height && entry.orientation == orientation && entry.version == version) {
                    preview = entry.bitmapRefCounter;
                    break;
                }
            }
        }

        return preview;
    }

    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        // Always returns true, whether or not a new entry was added.
        boolean storedSuccessfully = true;

        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;
        int version = descriptor.orientation == Orientation.PORTRAIT
                ? descriptor.folio.getPortraitPreviewVersion()
                : descriptor.folio.getLandscapePreviewVersion();

        String folioId = folio.getId();
        List<CacheEntry> entries = _folioIdToCacheEntries.get(folioId);
        boolean alreadyStored = false;
        if (null != entries) {
            // A match on the same four keys that getPreview uses stores nothing and skips the
            // retain, so repeated calls for one descriptor hold only one reference.
            for (CacheEntry entry : entries) {
                alreadyStored = (height == entry.height && width == entry.width && orientation == entry.orientation && version == entry.version);
                if (alreadyStored) {
                    break;
                }
            }
        } else {
            // The new list is put in the map before the add below, so the folio's first preview
            // lands in it.
            entries = new ArrayList<CacheEntry>(2);
            _folioIdToCacheEntries.put(folioId, entries);
        }

        if (!alreadyStored) {
            bitmap.retain();
            entries.add(new CacheEntry(bitmap, orientation, width, height, version));
        }

        return storedSuccessfully;
    }

    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor) {
        // Reenters the same lock through getPreview; a cached bitmap counts as present without
        // being retained.
        return (null != getPreview(descriptor));
    }

    @Override
    public synchronized void trimCache(Collection<Folio> assetsToKeep) {
        // Manifest folio ids
        Set<String> idsToKeep = new HashSet<String>(assetsToKeep.size());
        for (Folio folio : assetsToKeep) {
            idsToKeep.add(folio.getId());
        }

        // Build list of keys to discard (folio ids to discard)
        List<String> keysToDiscard = new ArrayList<String>();
        // Ids are gathered first and removed in a second loop, because removing from the map while
        // iterating its key set would break the iteration.
        for (String cachedFolioId : _folioIdToCacheEntries.keySet()) {
            if (!idsToKeep.contains(cachedFolioId)) {
                keysToDiscard.add(cachedFolioId);
            }
        }

        // Free memory
        for (String folioId : keysToDiscard) {
            uncachePreviewsByFolioId(folioId);
        }
    }

    /**
     * Removing the list before releasing makes an id with no list a no-op. Each entry's single
     * retain from cachePreview is balanced by the single release here.
     */
    private synchronized void uncachePreviewsByFolioId(String id) {
        List<CacheEntry> entries = _folioIdToCacheEntries.remove(id);
        if (null != entries) {
            for (CacheEntry entry : entries) {
                entry.bitmapRefCounter.release();
            }
        }
    }

    private final HashMap<String, List<CacheEntry>> _folioIdToCacheEntries = new HashMap<String, List<CacheEntry>>();
    private static class CacheEntry {
        public final RefCountedBitmap bitmapRefCounter;
        public final Orientation orientation;
        public final int width;
        public final int height;
        public final int version;
        CacheEntry(RefCountedBitmap bitmapRefCounter, Orientation orientation, int width, int height, int version) {
            this.bitmapRefCounter = bitmapRefCounter;
            this.orientation = orientation;
            this.width = width;
            this.height = height;
            this.version = version;
        }
    }
}

/*
 * Extends preview lookup with storing a bitmap under a descriptor, checking whether one is stored,
 * and trimming entries to a given folio collection.
 */
package jp.co.sylalio.bepal.android.library.preview;

import java.util.Collection;

import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.model.Folio;

public interface PreviewCache extends PreviewProvider {
    boolean cachePreview(RefCountedBitmap b, PreviewDescriptor d);
    boolean isCached(PreviewDescriptor descriptor);
    void trimCache(Collection<Folio> assetsToKeep) throws InterruptedException;
}

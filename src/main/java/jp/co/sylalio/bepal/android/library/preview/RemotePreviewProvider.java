/*
 * Fetches a folio's preview for one orientation from the distribution service and scales it to the
 * descriptor's derived width and height. Each download's start and outcome are logged with the
 * calling thread's id. When the service returns nothing, null is returned.
 */
package jp.co.sylalio.bepal.android.library.preview;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;

class RemotePreviewProvider implements PreviewProvider {

    public RemotePreviewProvider(DistributionService distributionService, BitmapFactory bitmapFactory) {
        _distributionService = distributionService;
        _bitmapFactory = bitmapFactory;
    }

    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        Folio folio = descriptor.folio;
        Orientation orientation = descriptor.orientation;
        int width = descriptor.dimensions.width;
        int height = descriptor.dimensions.height;

        DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Starting download.", android.os.Process.myTid(), descriptor);

        // Download & scale
        RefCountedBitmap bitmapRefCounter = _distributionService.getLibraryPreview(folio, orientation);
        if (null != bitmapRefCounter) {
            RefCountedBitmap scaledBitmapRefCounter = _bitmapFactory.createScaledBitmap(bitmapRefCounter, width, height);
            // When the factory returns a new bitmap, the downloaded one is released and the scaled
            // one is returned. When it returns the same object, nothing is released and the
            // service's reference is returned as is.
            if (scaledBitmapRefCounter != bitmapRefCounter) {
                bitmapRefCounter.release();
                bitmapRefCounter = scaledBitmapRefCounter;
            }
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Successfully downloaded.", android.os.Process.myTid(), descriptor);
        } else {
            DpsLog.i(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Remote Preview Provider] [%s] Download failed.", android.os.Process.myTid(), descriptor);
        }

        // Null here means the download failed.
        return bitmapRefCounter;
    }

    private final DistributionService _distributionService;
    private final BitmapFactory _bitmapFactory;
}

/*
 * Creates renderers for folio assets and owns the schedulers they run on: one shared by every PDF
 * renderer and one shared by every raster renderer. rendererForAsset picks the renderer type from
 * the asset's class. rendererForPdfAsset lets the caller ask for a viewport-scalable PDF renderer.
 * releaseResources cancels queued work and then queues a release of the PDF library's resources on
 * the PDF scheduler.
 */
package jp.co.sylalio.bepal.android.content;

import com.adobe.reader.PdfLibrary;
import com.google.common.util.concurrent.ListenableFutureTask;

import java.util.concurrent.Callable;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.PdfAsset;
import jp.co.sylalio.bepal.android.foliomodel.RasterAsset;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.pdf.PdfManager;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.PrioritizedTaskScheduler;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

@Singleton
public class RendererFactory {

  /**
   * Filled by injection after the constructor returns, so they must not be used from the
   * constructor.
   */
  @Inject BitmapFactory _bitmapFactory;
  @Inject FolioViewUtils _folioViewUtils;
  @Inject PdfManager _pdfManager;
  @Inject ThreadUtils _threadUtils;
  @Inject FileUtils _fileUtils;

  private final PrioritizedTaskScheduler<LoadPriority> _pdfScheduler;
  private final PrioritizedTaskScheduler<LoadPriority> _rasterScheduler;
  private final BackgroundExecutor _executor;

  @Inject
  public RendererFactory(BackgroundExecutor executor) {
    _executor = executor;
    // PDF and raster work are queued on separate schedulers over the same executor, so cancelling
    // one kind leaves the other's queue untouched.
    _pdfScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
    _rasterScheduler = new PrioritizedTaskScheduler<LoadPriority>(_executor, 1);
  }

  public AbstractRenderer rendererForAsset(Article article, Asset asset) {
    AbstractRenderer renderer;
    // Dispatch is by runtime class; any asset that is neither a PdfAsset nor a RasterAsset throws
    // below.
    if (asset instanceof PdfAsset) {
      // Renderers made here are never viewport scalable, so they always draw the whole page and
      // reject setViewport.
      renderer = new PdfAssetRenderer(
          article,
          (PdfAsset) asset,
          _pdfScheduler,
          _pdfManager,
          false,
          _folioViewUtils,
          _threadUtils,
          _bitmapFactory,
          _fileUtils);
      // PDF renderers get the asset's size as their declared size; raster renderers get none.
      renderer.setContentDeclaredSize(asset.size);
    } else if (asset instanceof RasterAsset) {
      renderer = new RasterAssetRenderer((RasterAsset) asset, _rasterScheduler,
          _bitmapFactory);
    } else {
      throw new IllegalArgumentException("Invalid asset type: " + asset.getClass().getName());
    }
    return renderer;
  }

  /**
   * Provides a new renderer for pdf assets with the option of creating a
   * viewport scalable renderer or a non-viewport-scalable renderer.
   *
   * @param article
   *            the article containing the asset being rendered.
   * @param asset
   *            the pdf asset
   * @param firstPage
   *            whether this pdf asset is the first page within the article
   * @param viewportScalable
   *            if true, provides a zoomable and pannable renderer.
   * @return a newly constructed renderer.
   */
  public AbstractRenderer rendererForPdfAsset(Article article,
      PdfAsset asset, boolean firstPage, boolean viewportScalable) {
    // The returned renderer always has the content declared size set.
    AbstractRenderer newRenderer;
    // The caller's viewportScalable flag decides whether the renderer accepts viewports and keeps
    // separate anchor and viewport factors.
    newRenderer = new PdfAssetRenderer(
        article,
        asset,
        _pdfScheduler,
        _pdfManager,
        viewportScalable,
        _folioViewUtils,
        _threadUtils,
        _bitmapFactory,
        _fileUtils);
    newRenderer.setContentDeclaredSize(asset.size);

    return newRenderer;
  }
  
  public void releaseResources() {
    // Pending PDF and raster tasks are cancelled before the release task is queued.
    _pdfScheduler.cancelAll();
    _rasterScheduler.cancelAll();

    ListenableFutureTask<Boolean> pdfLibReleaseTask = 
        ListenableFutureTask.create(newPDFLibraryReleaseResourceCallable(_pdfManager.getPdfLibrary()));
    // Queued on the PDF scheduler, so the release runs in that scheduler's order with PDF renders
    // rather than on the calling thread.
    _pdfScheduler.schedule(pdfLibReleaseTask, null);
  }

  /**
   * Static, so the task holds only the library and not the factory.
   */
  private static Callable<Boolean> newPDFLibraryReleaseResourceCallable(final PdfLibrary pdfLib) {
    return new Callable<Boolean>() {

      @Override
      public Boolean call() throws Exception {
        pdfLib.releaseResources();
        return true;
      }
    };
  }
}

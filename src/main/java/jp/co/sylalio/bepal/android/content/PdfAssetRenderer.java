/*
 * Renders one page of a PDF asset into a ref-counted bitmap, and refuses to run on the main
 * thread. Callers first set the scaling factors, viewport, window size, justification and scaling
 * behavior. Then they call render, which packs that state and a source rect from calculateSrcRect
 * into a PdfPageBitmapRequest and passes it to getPageBitmap. getPageBitmap opens the PdfDocument
 * once, attaches a fresh PdfDocumentAdviseSink, starts the library request and blocks on a
 * per-call lock until the sink reports a status, the timeout passes or the thread is interrupted.
 * render turns that status into a bitmap or an exception, and unload releases the shared document.
 */
package jp.co.sylalio.bepal.android.content;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.adobe.reader.IPdfDocumentAdviseSink;
import com.adobe.reader.PdfDocument;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.HorizontalJustification;
import jp.co.sylalio.bepal.android.foliomodel.PdfAsset;
import jp.co.sylalio.bepal.android.foliomodel.ScalingBehavior;
import jp.co.sylalio.bepal.android.foliomodel.VerticalJustification;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.image.RefCountedPdfBitmap;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.pdf.PdfManager;
import jp.co.sylalio.bepal.android.pdf.PdfPageBitmapRequest;
import jp.co.sylalio.bepal.android.pdf.PdfPageBitmapResponse;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.PdfUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.PrioritizedTaskScheduler;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public class PdfAssetRenderer extends AbstractRenderer {
  /**
   * Any call to setScalingBehavior sets this to true, and it then switches calculateSrcRect to the
   * overlay computation.
   */
  private boolean _isOverlay =  false;
  private boolean _isViewportScalable = false;

  private float _scalingFactor = 1.0f;
  private float _anchorScalingFactor = 1.0f;
  /**
   * Holds the viewport of the last render and is empty before the first one; render uses it to
   * reject a changed viewport on a non-scalable renderer.
   */
  private Rect _prevViewportRect = new Rect();
  private Rect _viewportRect = new Rect();

  private Dimension _contentDeclaredSize = null;
  private Dimension _windowSize = null;
  private HorizontalJustification _horizontalJustification = HorizontalJustification.LEFT;
  private VerticalJustification _verticalJustification = VerticalJustification.TOP;
  private ScalingBehavior _scalingBehavior = null;
  /**
   * Upper bound for the anchor factor of a non-scalable renderer, taken from the asset once at
   * construction.
   */
  private final float _maxAnchorScalingFactor;
  
  private PdfManager _pdfManager;
  private final PdfAsset _asset;
  /**
   * Callback for the request in flight; getPageBitmap sets it, detaches it and then clears it to
   * null, and unload detaches whatever it holds.
   */
  private PdfDocumentAdviseSink _sink = null;
  /**
   * Created on the first render and reused by later renders until unload releases it and sets it
   * back to null.
   */
  private PdfDocument _pdfDoc = null;
  ThreadUtils _threadUtils;
  BitmapFactory _bitmapFactory;
  final FileUtils _fileUtils;

  /**
   * Creates a PdfAssetRenderer. For a non-viewport-scalable renderer the
   * anchor scaling factor is capped by a maximum computed from the asset.
   *
   * @param article
   *            the containing article.
   * @param asset
   *            the container asset.
   * @param scheduler
   *            the scheduler that is running all the pages.
   * @param pdfManager
   *            the pdfManager that will be providing the PDFLibrary.
   * @param isViewportScalable
   *            whether or not the viewport should be scalable.
   */
  public PdfAssetRenderer(
      Article article,
      PdfAsset asset,
      PrioritizedTaskScheduler<LoadPriority> scheduler,
      PdfManager pdfManager,
      boolean isViewportScalable,
      FolioViewUtils folioViewUtils,
      ThreadUtils threadUtils,
      BitmapFactory bitmapFactory,
      FileUtils fileUtils) {

    super(scheduler);
    // The article is only checked here and is not kept by the renderer.
    if (article == null || article.getFolio() == null) {
      throw new IllegalArgumentException("Article/Folio is NULL.");
    }

    _isViewportScalable = isViewportScalable;
    _asset = asset;
    _pdfManager = pdfManager;
    _threadUtils = threadUtils;
    _bitmapFactory = bitmapFactory;
    _fileUtils = fileUtils;

    _maxAnchorScalingFactor = PdfUtils.calculateMaxAnchorScalingFactor(asset);
  }

  /**
   * Return the rendering result, using the factors passed in
   * setScalingFactor().
   *
   * @return the rendering result(bitmap) of the pdf rendering.
   */
  @Override
  public RefCountedBitmap render()
      throws InterruptedException, ExecutionException {
    // We must not be rendering on the UI thread.
    if (_threadUtils.isMainThread()) {
      // getPageBitmap blocks for up to the sink timeout while waiting on the library callback.
      throw new IllegalStateException(
          "Should never render a PDF on the main thread!");
    }

    // A non viewport scalable renderer must not render with a viewport that
    // differs from the previously rendered one.
    if (!_prevViewportRect.isEmpty() &&
        !_prevViewportRect.equals(_viewportRect) &&
        !_isViewportScalable) {
      throw new IllegalStateException(
          "Should not render with a diff viewport " +
              "on a non-Scalable render.");
    }

    // Recorded before the request is sent, so the next render compares against this viewport even
    // if this one throws.
    _prevViewportRect.set(_viewportRect);

    String pdfFilePath =
        _fileUtils.normalizeUnicodeInFilePath(_asset.uri.getPath());
    // The asset's page index is one-based and the library's is zero-based: pageIndex 3 becomes 2,
    // and 0 or 1 both become 0.
    int pageNum = Math.max(_asset.pageIndex - 1, 0);

    // Construct PdfPageBitmapRequest.
    PdfPageBitmapRequest pdfPageBitmapRequest = new PdfPageBitmapRequest();
    pdfPageBitmapRequest.filePath = pdfFilePath;
    pdfPageBitmapRequest.pageNum = pageNum;
    pdfPageBitmapRequest.zoomLevel = _scalingFactor;
    // For a non-scalable renderer setScalingFactor makes both zoom levels equal.
    pdfPageBitmapRequest.anchorZoomLevel = _anchorScalingFactor;
    pdfPageBitmapRequest.scalingBehavior = _scalingBehavior;
    // The source rect is computed from the current scaling factor, so setScalingFactor must be
    // called before render for the size to match.
    pdfPageBitmapRequest.srcRect = calculateSrcRect();
    pdfPageBitmapRequest.declaredSize = _contentDeclaredSize;
    pdfPageBitmapRequest.viewportRect = _viewportRect;
    pdfPageBitmapRequest.windowSize = _windowSize;
    pdfPageBitmapRequest.horizontalJustification =
      _horizontalJustification;
    pdfPageBitmapRequest.verticalJustification =
      _verticalJustification;
    pdfPageBitmapRequest.isOverlay = _isOverlay;

    // Get pdf page bitmap from PdfDocument.
    RefCountedPdfBitmap refCountedPdfBitmap = null;
    // The response always reflects a finished wait: done, failed, out of memory, timed out or
    // interrupted.
    PdfPageBitmapResponse pdfPageBitmapResponse =
        getPageBitmap(pdfPageBitmapRequest);
    if (pdfPageBitmapResponse != null) {
      // Response error handling.
      if (pdfPageBitmapResponse.status
          == PdfDocumentAdviseSink.ERROR_OUT_OF_MEMORY) {
        // An out-of-memory status, whether from the library or from copying the bitmap, is
        // rethrown as an Error to the caller of render.
        throw new OutOfMemoryError(
            "getPageBitmap failed due to out of memory");
      }
      if (pdfPageBitmapResponse.status
          == PdfDocumentAdviseSink.EVENT_INTERRUPTED ||
          pdfPageBitmapResponse.status
          == PdfDocumentAdviseSink.ERROR_TIME_OUT) {
        // Both an interrupt and a timeout surface as cancellation, so callers treat them the same
        // as a cancelled task.
        throw new CancellationException("getPageBitmap is canceled.");
      }
      if (pdfPageBitmapResponse.status == PdfDocumentAdviseSink.EVENT_DONE &&
          pdfPageBitmapResponse.refPdfBitmap != null) {
        if (pdfPageBitmapResponse.refPdfBitmap != null) {
          // The bitmap records the region, scale and crop box it covers, so consumers can place it
          // without the request.
          pdfPageBitmapResponse.refPdfBitmap.
              setViewport(pdfPageBitmapRequest.srcRect);
          pdfPageBitmapResponse.refPdfBitmap.setScalingFactor(_scalingFactor);
          pdfPageBitmapResponse.refPdfBitmap.
              setCropBox(pdfPageBitmapResponse.cropBox);
          refCountedPdfBitmap = pdfPageBitmapResponse.refPdfBitmap;
        }
      } else {
        // Reached for ERROR_FAIL, for any status not handled above, and for EVENT_DONE without a
        // bitmap.
        throw new IllegalStateException("getPageBitmap failed");
      }
    }

    // Null only if no response came back; every status path above either sets the bitmap or
    // throws.
    return refCountedPdfBitmap;
  }

  /**
   * Call PdfDocument::getPageBitmap and return the response.
   *
   * @param request to do getPageBitmap.
   *
   * @return the response of getPageBitmap.
   */
  private PdfPageBitmapResponse getPageBitmap(PdfPageBitmapRequest request) {
    PdfPageBitmapResponse pdfPageBitmapResponse =
        new PdfPageBitmapResponse();

    // The document is opened lazily from the first request's file path and then reused for every
    // later page request of this renderer.
    if (_pdfDoc == null) {
      _pdfDoc = _pdfManager.getPdfLibrary().newPdfDocument(request.filePath);
      if (_pdfDoc == null) {
        throw new IllegalArgumentException("Failed to create PdfDocument.");
      }
    }

    // Lock for getPageBitmap attempt.
    final Object pdfCondLock = new Object();

    // Construct PdfDocumentAdviseSink for getPageBitmap callback.
    _sink = new PdfDocumentAdviseSink(pdfCondLock);
    // A new sink and lock are made for each call, so a late callback from an earlier request
    // cannot wake this waiter.
    _pdfDoc.attachSink(_sink);
    
    // Open PdfDocument file to do getPageBitmap.
    if (!_pdfDoc.isOpened()) {
      // open is attempted only when the document is not already open, which happens on first use
      // and again after a timeout or out-of-memory unload.
      if (!_pdfDoc.open()) {
        DpsLog.e(DpsLogCategory.PDF,
            "Failed to open: %s, page %d",
            request.filePath,
            request.pageNum);
        throw new IllegalStateException("Failed to open PDF file.");
      }
    }

    // Start time shared by the timeout check and the log messages below.
    long pdfRequestTime = System.currentTimeMillis();

    // Call getPageBitmap on the calling thread and wait until getPageBitmap
    // completes.
    _pdfDoc.getPageBitmap(request);
    // The status is read under the same lock the callback writes under, so the waiter sees the
    // status, page, crop box and bitmap together.
    synchronized (pdfCondLock) {
      // Looping handles a wait that returns without a callback, such as a spurious wakeup, by
      // waiting again until the status changes or the time runs out.
      while (_sink._status == PdfDocumentAdviseSink.EVENT_IN_PROGRESS) {
        try {
          // Each wait is bounded by the timeout, so the elapsed-time check below runs at least
          // once per timeout period.
          pdfCondLock.wait(PdfDocumentAdviseSink.DEFAULT_PDFLIB_TIMEOUT);
        } catch (InterruptedException ie) {
          // Interrupted. Operation will be canceled.
          DpsLog.d(DpsLogCategory.PDF,
              "getPageBitmap is interrupted: %s, page %d, time %d",
              request.filePath,
              request.pageNum,
              System.currentTimeMillis() - pdfRequestTime);
          // The library request is cancelled before marking the status, so the library stops
          // working on a result no one will read; catching the exception leaves the thread's
          // interrupt flag cleared.
          _pdfDoc.cancelGetPageBitmap();
          _sink._status = PdfDocumentAdviseSink.EVENT_INTERRUPTED;
          break;
        }

        // Check timeout.
        long waitTime = System.currentTimeMillis() - pdfRequestTime;
        // Example: a wait that returns after 15000 ms without a callback gives waitTime 15000,
        // which meets the limit and marks a timeout.
        if (waitTime >= PdfDocumentAdviseSink.DEFAULT_PDFLIB_TIMEOUT) {
          DpsLog.w(DpsLogCategory.PDF,
              "getPageBitmap is timed out: %s, page %d, time %d",
              request.filePath,
              request.pageNum,
              waitTime);
          _sink._status = PdfDocumentAdviseSink.ERROR_TIME_OUT;
        }

        // After a timeout or a library out-of-memory, the document is closed and released, so the
        // next render opens a fresh one.
        if (_sink._status == PdfDocumentAdviseSink.ERROR_TIME_OUT ||
            _sink._status == PdfDocumentAdviseSink.ERROR_OUT_OF_MEMORY) {
          // Unload resource.
          _pdfDoc.close();
          // unload detaches the sink and sets _pdfDoc to null, which the check after the loop
          // relies on.
          unload();
          break;
        }
      }
    }

    // Skipped when unload already released the document and detached the sink.
    if (_pdfDoc != null) {
      _pdfDoc.detachSink(_sink);
    }

    pdfPageBitmapResponse.status = _sink._status;
    if (pdfPageBitmapResponse.status == PdfDocumentAdviseSink.EVENT_DONE) {
      // A callback for a different page than requested is treated as a failure rather than
      // returning the wrong page.
      if (request.pageNum == _sink._pageNum) {
        pdfPageBitmapResponse.pageNum = _sink._pageNum;

        if (_sink._bitmap != null) {
          try {
            // The library's bitmap is copied into a ref-counted bitmap; if that copy runs out of
            // memory the status becomes ERROR_OUT_OF_MEMORY, which render rethrows.
            pdfPageBitmapResponse.refPdfBitmap =
                _bitmapFactory.copyAndCreateRefCountedPdfBitmap(_sink._bitmap);
            pdfPageBitmapResponse.cropBox = _sink._cropBox;
          } catch (OutOfMemoryError error) {
            // Handle out of memory.
            DpsLog.w(DpsLogCategory.PDF, "getPageBitmap is out of memory");
            pdfPageBitmapResponse.refPdfBitmap = null;
            pdfPageBitmapResponse.status =
                PdfDocumentAdviseSink.ERROR_OUT_OF_MEMORY;
          }
        }
      } else {
        // Status error if pageNum is invalid.
        DpsLog.e(DpsLogCategory.PDF,
            "getPageBitmap returns invalid pageNum: %s, page %d, time %d",
            request.filePath,
            request.pageNum,
            System.currentTimeMillis() - pdfRequestTime);
        pdfPageBitmapResponse.status = PdfDocumentAdviseSink.ERROR_FAIL;
      }
    }

    // Cleared so that an unload between requests detaches nothing stale.
    _sink = null;

    return pdfPageBitmapResponse;
  }

  @Override
  public boolean isViewportScalable() {
    return _isViewportScalable;
  }

  @Override
  public void setScalingFactor(float anchorFactor, float viewportFactor) {
    // A non-scalable renderer ignores viewportFactor and caps the anchor: with a maximum of 2.0
    // and an anchor of 3.0, both factors become 2.0.
    if (!_isViewportScalable) {
      _anchorScalingFactor = Math.min(_maxAnchorScalingFactor, anchorFactor);
      _scalingFactor = _anchorScalingFactor;
    } else {
      _anchorScalingFactor = anchorFactor;
      _scalingFactor = viewportFactor;
    }
  }

  @Override
  public void setViewport(Rect viewportRect) {
    if (!_isViewportScalable) {
      // Non-scalable renderers always draw the whole page, so accepting a viewport here would
      // break render's check against a changed viewport.
      throw new IllegalStateException("Only viewport scalable renderers take " +
          "viewports. Non-viewport scalable renderers will render the entire " +
          "pdf");
    }

    // A null or empty rect is ignored and the previous viewport is kept.
    if (viewportRect != null && !viewportRect.isEmpty()) {
      _viewportRect.set(viewportRect);
    }
  }

  @Override
  public Rect getViewport() {
    // Returns the renderer's own Rect, so any change the caller makes to it alters the viewport of
    // the next render.
    return _viewportRect;
  }

  @Override
  public void setContentDeclaredSize(Dimension contentDeclaredSize) {
    _contentDeclaredSize = contentDeclaredSize;
  }

  @Override
  public void setScalingBehavior(ScalingBehavior scalingBehavior) {
    // The overlay flag is set even when scalingBehavior is null, so any call switches to overlay
    // source rects.
    _isOverlay = true;
    _scalingBehavior = scalingBehavior;
  }

  @Override
  public void setWindowSize(Dimension windowSize) {
    _windowSize = windowSize;
  }

  @Override
  public void setHorizontalJustification(
      HorizontalJustification horizontalJustification
      ) {
    _horizontalJustification = horizontalJustification;
  }

  @Override
  public void setVerticalJustification(
      VerticalJustification verticalJustification
      ) {
    _verticalJustification = verticalJustification;
  }

  @Override
  public void unload() {
    // Does nothing when no document is open; otherwise the document is released and the next
    // request creates a new one.
    if (_pdfDoc != null) {
      _pdfDoc.detachSink(_sink);
      _pdfManager.getPdfLibrary().releasePdfDocument(_pdfDoc);
      _pdfDoc = null;
    }
  }

  /**
   * Compute the viewport source rect that will be used to perform the render.
   *
   * @return the source rect.
   */
  private Rect calculateSrcRect() {
    // Overlays compute their source rect from the window and viewport.
    int width = Math.round(_asset.size.width * _scalingFactor);
    // Full scaled page size: a 600x800 asset at factor 1.5 gives a rect of (0, 0, 900, 1200).
    int height = Math.round(_asset.size.height * _scalingFactor);
    Rect srcRect = new Rect(0, 0, width, height);
    if (_isOverlay) {
      // Overlays replace the full-page rect with one derived from the window size, justification
      // and scaling behavior, clipped to the viewport.
      srcRect = PdfUtils.calculateOverlaySrcRectClippedToViewport(
          _windowSize,
          _asset.size,
          _viewportRect,
          _scalingBehavior,
          _scalingFactor,
          _verticalJustification,
          _horizontalJustification);
    } else if (_viewportRect != null &&
        !_viewportRect.isEmpty()) {
      // Clips to the viewport: (0, 0, 900, 1200) with viewport (800, 0, 1000, 300) becomes (800,
      // 0, 900, 300); Rect.intersect leaves the full rect unchanged when they do not overlap.
      srcRect.intersect(_viewportRect);
    }

    DpsLog.v(DpsLogCategory.PDF,
        "PdfAssetRenderer.calculateSrcRect " +
        "srcRect(%d, %d, %d, %d) _windowSize(%d, %d), viewportRect(%d, %d, %d, %d)",
        srcRect.left,
        srcRect.top,
        srcRect.right,
        srcRect.bottom,
        (_windowSize != null ? _windowSize.width : 0),
        (_windowSize != null ? _windowSize.height : 0),
        (_viewportRect != null ? _viewportRect.left : 0),
        (_viewportRect != null ? _viewportRect.top : 0),
        (_viewportRect != null ? _viewportRect.right : 0),
        (_viewportRect != null ? _viewportRect.bottom : 0)
        );

    return srcRect;
  }

  /**
   * The callback class for PdfDocument::getPageBitmap.
   */
  class PdfDocumentAdviseSink implements IPdfDocumentAdviseSink {
    // Status definitions.
    public static final int EVENT_DONE = 0;
    /**
     * Initial status; getPageBitmap keeps waiting while the sink still holds this value.
     */
    public static final int EVENT_IN_PROGRESS = -1;
    public static final int EVENT_INTERRUPTED = 6;
    public static final int ERROR_FAIL = 1;
    public static final int ERROR_TIME_OUT = 5;
    public static final int ERROR_OUT_OF_MEMORY = 7;

    /**
     * Used both as the length of each wait and as the total time allowed for one request.
     */
    public static final long DEFAULT_PDFLIB_TIMEOUT = 15000; // msec
    
    /**
     * Written by the callback under the shared lock and read by getPageBitmap's waiter after it
     * wakes.
     */
    public int _status = EVENT_IN_PROGRESS;
    public int _pageNum = -1;
    public Bitmap _bitmap = null;
    public Rect _cropBox = null;

    /**
     * The same object getPageBitmap waits on, so notify here wakes that waiter.
     */
    private final Object _responseReadySignal;

    public PdfDocumentAdviseSink(Object responseReadySignal) {
      _responseReadySignal = responseReadySignal;
    }

    @Override
    public void onPageBitmapReady(
        int status, int requestedPageNum, Bitmap bitmap, Rect pdfCropBox) {
      // The results are stored under the waiter's lock, so a waiter that sees the new status also
      // sees the page, crop box and bitmap.
      synchronized(_responseReadySignal) {
        _status = status;
        _pageNum = requestedPageNum;
        _cropBox = pdfCropBox;
        _bitmap = bitmap;
        // One waiter per lock, since each getPageBitmap call makes its own lock, so notify is
        // enough.
        _responseReadySignal.notify();
      }
    }
  }

  @Override
  public String toString() {
    // Identifies the renderer by its asset's URI in log output.
    return getClass().getSimpleName() + ", uri:"+_asset.uri;
  }

}

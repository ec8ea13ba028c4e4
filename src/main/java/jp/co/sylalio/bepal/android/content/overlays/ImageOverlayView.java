/*
 * Draws an image overlay from a raster or PDF asset inside an article. With asset scaling on, it
 * defers to AssetView for sizing and drawing. Otherwise the constructor derives a screen rect,
 * crop box and dimensions from the overlay's bounds for the given orientation and configures the
 * renderer. onSizeChanged keeps the screen rect and the renderer window in step with the real view
 * size. onDraw swaps in the latest posted bitmap, places it through updateRects, and fills the
 * margins around the content with paintBackgroundColor.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Region;

import jp.co.sylalio.bepal.android.content.AbstractRenderer;
import jp.co.sylalio.bepal.android.content.AssetView;
import jp.co.sylalio.bepal.android.content.LoadPriority;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.ImageOverlay;
import jp.co.sylalio.bepal.android.foliomodel.PdfAsset;
import jp.co.sylalio.bepal.android.foliomodel.RasterAsset;
import jp.co.sylalio.bepal.android.foliomodel.ScalingBehavior;
import jp.co.sylalio.bepal.android.image.RefCountedPdfBitmap;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.PdfUtils;

public class ImageOverlayView extends AssetView implements IOverlayView {

  private final Article _article;
  private final ImageOverlay _overlay;
  /**
   * These five fields are null when _useAssetScaling is true; every use sits inside the branches
   * taken only when it is false.
   */
  private final Rect _screenRect;

  /**
   * Starts at the asset's size and is replaced in updateRects by a rendered PDF bitmap's crop box
   * when that box is non-empty.
   */
  private final Rect _cropBox;
  /**
   * Area the content occupies in view coordinates; everything outside it gets the overlay
   * background color.
   */
  private final Rect _overlayRect;

  private final Dimension _overlayDimensions;
  private final Dimension _assetDimensions;

  private final boolean _useAssetScaling;

  /**
   * Reused on every draw instead of allocating rects and a paint per frame.
   */
  private final Background _background = new Background();

  public ImageOverlayView(
          Context context,
          Article article,
          ImageOverlay overlay,
          Asset asset,
          Orientation orientation,
          AbstractRenderer renderer,
          LoadPriority.ContentType contentType,
          SignalFactory signalFactory,
          boolean useAssetScaling) {
    super(context, asset, renderer, contentType, signalFactory);

    // The null checks come after super because the superclass constructor call must be first.
    if (article == null) {
      throw new IllegalArgumentException("Article is null");
    }
    if (overlay == null) {
      throw new IllegalArgumentException("Overlay is null");
    }
    _article = article;
    _overlay = overlay;
    _useAssetScaling = useAssetScaling;
    if (_useAssetScaling) {
      _screenRect = null;
      _cropBox = null;
      _overlayRect = null;
      _overlayDimensions = null;
      _assetDimensions = null;
    }
    else {
      _screenRect = new Rect();
      _cropBox = new Rect();
      _overlayRect = new Rect();

      if (orientation == Orientation.PORTRAIT) {
        _screenRect.set(0, 0, _overlay.portraitBounds.width(), _overlay.portraitBounds.height());
        _overlayDimensions = new Dimension(_overlay.portraitBounds.width(), _overlay.portraitBounds.height());
      }
      else {
        _screenRect.set(0, 0, _overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
        _overlayDimensions = new Dimension(_overlay.landscapeBounds.width(), _overlay.landscapeBounds.height());
      }

      // For a raster asset the crop box takes the size of the overlay's asset for this
      // orientation, not the raster's own size; that asset must have a size or construction
      // throws.
      if (_asset instanceof RasterAsset) {
        Asset pdfAsset;
        if (orientation == Orientation.PORTRAIT) {
          pdfAsset = overlay.portraitAsset;
        }
        else {
          pdfAsset = overlay.landscapeAsset;
        }
        if (pdfAsset.size == null) {
          throw new IllegalArgumentException("pdfAsset size is null");
        }
        _cropBox.set(0, 0, pdfAsset.size.width, pdfAsset.size.height);
        _assetDimensions = new Dimension(pdfAsset.size.width, pdfAsset.size.height);
      }
      else {
        _cropBox.set(0, 0, _asset.size.width, _asset.size.height);
        _assetDimensions = new Dimension(_asset.size.width, _asset.size.height);
      }

      // Fit factor is the smaller axis ratio: overlay 400x300 with asset 800x400 gives min(0.5,
      // 0.75) = 0.5, so the asset fits both ways. With NONE the inherited factor stays unchanged.
      if (_overlay.scalingBehavior != ScalingBehavior.NONE) {
        _scalingFactorAdjuster = Math.min((float)_overlayDimensions.width / (float)_assetDimensions.width,
                (float)_overlayDimensions.height / (float)_assetDimensions.height);
      }

      _renderer.setScalingBehavior(_overlay.scalingBehavior);
      _renderer.setContentDeclaredSize(_assetDimensions);
      _renderer.setWindowSize(_overlayDimensions);
      _renderer.setHorizontalJustification(_overlay.horizontalJustification);
      _renderer.setVerticalJustification(_overlay.verticalJustification);
    }
  }

  @Override
  public void onSizeChanged(int w, int h, int oldw, int oldh) {
    if (_useAssetScaling) {
      super.onSizeChanged(w, h, oldw, oldh);
    }
    else {
      // Compute the "screen rect" from the actual view bounds.
      _screenRect.set(0, 0, w, h);
      // The renderer window now follows the actual view size, replacing the overlay bounds set in
      // the constructor.
      _renderer.setWindowSize(new Dimension(w, h));
      DpsLog.v(DpsLogCategory.PDF, "ImageOverlayView.onSizeChanged(overlay=%b) _screenRect(%d, %d, %d, %d)", true, _screenRect.left, _screenRect.top, _screenRect.right, _screenRect.bottom);
    }
  }

  @Override
  public void onDraw(Canvas canvas) {
    if (_useAssetScaling) {
      super.onDraw(canvas);
    }
    else {
      // Hand-over of the newest rendered bitmap; the previous canvas bitmap is released before the
      // swap.
      if (_postedBitmap != null) {
        if (_canvasBitmap != null) {
          _canvasBitmap.release();
          _canvasBitmap = null;
        }

        _canvasBitmap = _postedBitmap;
        _postedBitmap = null;
      }

      // With a scalable viewport the bitmap is drawn only if it has a non-empty viewport, the
      // current factor differs from the anchor factor, and the bitmap was rendered at the current
      // factor; otherwise the view is cleared to transparent.
      if (_renderer.isViewportScalable()) {
        if (_canvasBitmap != null && _canvasBitmap.getViewport() != null && !_canvasBitmap.getViewport().isEmpty()
                && _scalingFactor != _anchorScalingFactor
                && _canvasBitmap.getScalingFactor() == _scalingFactor
                ) {
          updateRects(_canvasBitmap.getViewport());
          canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
        }
        else {
          canvas.drawColor(Color.TRANSPARENT);
        }
      }
      else {
        // Falls back to the current viewport before any bitmap exists, so the margins are still
        // laid out.
        Rect viewport = _canvasBitmap == null ? _currentViewport : _canvasBitmap.getViewport();
        updateRects(viewport);

        // Margins are painted before the content.
        paintBackgroundColor(canvas, _overlayRect, _overlay.backgroundColor);
        if (_canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
          canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmapRect, null);
        }
        else {
          // Without a bitmap, the clip limits drawColor to the content area, which shows the PDF
          // background color.
          canvas.clipRect(_canvasBitmapRect, Region.Op.INTERSECT);
          canvas.drawColor(_overlay.pdfBackgroundColor);
        }
      }
    }
  }

  /**
   * Splits the canvas into four strips around overlayRect. Example: canvas 1000x800 and
   * overlayRect (100,50,900,750) give above (0,0,1000,50), bottom (0,750,1000,800), left
   * (0,50,100,750) and right (900,50,1000,750). Empty strips, as when the content touches an edge,
   * are skipped.
   */
  private void paintBackgroundColor(Canvas canvas, Rect overlayRect, int color) {
    _background.above.set(0, 0, canvas.getWidth(), overlayRect.top);
    _background.bottom.set(0, overlayRect.bottom, canvas.getWidth(), canvas.getHeight());
    _background.left.set(0, overlayRect.top, overlayRect.left, overlayRect.bottom);
    _background.right.set(overlayRect.right, overlayRect.top, canvas.getWidth(), overlayRect.bottom);

    _background.paint.setColor(color);
    if (!_background.above.isEmpty()) {
      canvas.drawRect(_background.above, _background.paint);
    }
    if (!_background.left.isEmpty()) {
      canvas.drawRect(_background.left, _background.paint);
    }
    if (!_background.right.isEmpty()) {
      canvas.drawRect(_background.right, _background.paint);
    }
    if (!_background.bottom.isEmpty()) {
      canvas.drawRect(_background.bottom, _background.paint);
    }
  }

  private class Background {
    public final Rect above = new Rect();
    public final Rect bottom = new Rect();
    public final Rect left = new Rect();
    public final Rect right = new Rect();
    public final Paint paint = new Paint();
  }

  /**
   * Order matters: the crop box is settled first, then the overlay rect computed from it, then the
   * bitmap rect, then edge snapping.
   */
  private void updateRects(Rect viewport) {
    Rect cropBox = null;
    // Only a PDF bitmap that holds an actual bitmap supplies a crop box.
    if (_canvasBitmap instanceof RefCountedPdfBitmap && _canvasBitmap.getBitmap() != null) {
      cropBox = ((RefCountedPdfBitmap)_canvasBitmap).getCropBox();
    }
    if (cropBox != null && !cropBox.isEmpty()) {
      _cropBox.set(cropBox);
    }

    Rect overlayRect = PdfUtils.calculateOverlayRect(
            new Dimension(_screenRect.width(), _screenRect.height()),
            new Dimension(_cropBox.width(), _cropBox.height()),
            _overlay.scalingBehavior,
            _scalingFactor, _overlay.verticalJustification, _overlay.horizontalJustification);
    // An empty size gives no rect.
    _overlayRect.set(overlayRect != null ? overlayRect : new Rect());

    int left = _overlayRect.left;
    int top = _overlayRect.top;
    // A non-empty viewport can only push the top-left corner further right or down, never left or
    // up.
    if (viewport != null && !viewport.isEmpty()) {
      left = Math.max(left, viewport.left);
      top = Math.max(top, viewport.top);
    }
    // A scalable PDF bitmap is drawn at its own pixel size; in every other case the bitmap is
    // stretched to the overlay rect's size.
    if (_asset instanceof PdfAsset && _renderer.isViewportScalable() && _canvasBitmap != null && _canvasBitmap.getBitmap() != null) {
      _canvasBitmapRect.set(left, top,
              left +_canvasBitmap.getBitmap().getWidth(), top + _canvasBitmap.getBitmap().getHeight());
    }
    else {
      _canvasBitmapRect.set(left, top, left + _overlayRect.width(), top + _overlayRect.height());
    }

    // When scaling is isomorphic, the overlay equals the asset size, and the crop box is within 2
    // px of it, each edge within 2 px of the view edge snaps to it. Example: left 1 with screen
    // left 0 becomes 0, while left 3 stays.
    if (_overlay.scalingBehavior == ScalingBehavior.ISOMORPHIC && _overlayDimensions.equals(_assetDimensions)) {
      if (Math.abs(_assetDimensions.width - _cropBox.width()) < 3
              && Math.abs(_assetDimensions.height - _cropBox.height()) < 3) {
        _canvasBitmapRect.left = Math.abs(_canvasBitmapRect.left - _screenRect.left) < 3 ? _screenRect.left : _canvasBitmapRect.left;
        _canvasBitmapRect.top = Math.abs(_canvasBitmapRect.top - _screenRect.top) < 3 ? _screenRect.top : _canvasBitmapRect.top;
        _canvasBitmapRect.right = Math.abs(_canvasBitmapRect.right - _screenRect.right) < 3 ? _screenRect.right : _canvasBitmapRect.right;
        _canvasBitmapRect.bottom = Math.abs(_canvasBitmapRect.bottom - _screenRect.bottom) < 3 ? _screenRect.bottom : _canvasBitmapRect.bottom;
        // The overlay rect takes the snapped bounds so the painted margins line up with the
        // content.
        _overlayRect.set(_canvasBitmapRect);
      }
    }
  }

  @Override
  public ImageOverlay getData() {
    return _overlay;
  }

  @Override
  public Article getArticle() {
    return _article;
  }
}

package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.AssetView;
import jp.co.sylalio.bepal.android.content.CrossfadeView;
import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.content.LoadPriority;
import jp.co.sylalio.bepal.android.content.RendererFactory;
import jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegate;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.ImagePanOverlay;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.PdfAsset;
import jp.co.sylalio.bepal.android.foliomodel.RasterAsset;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.folioview.view.ScrollView2D;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.factories.ViewFactory;

/**
 * An overlay view that renders an image that can be zoomed and panned.
 */
public class ImagePanOverlayView implements IOverlayView {

    /**
     * These three fields are filled by the inject call in the constructor. It must run before the
     * renderer factory, view factory and view utils are first used further down.
     */
    @Inject
    ViewFactory _viewFactory;

    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    RendererFactory _rendererFactory;

    private final Article _article;

    private final ImagePanOverlay _overlay;

    private final ScrollView2D _scrollView;

    private final IContent _contentView;

    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Cache {@link ScrollView2D#setScalingEnabled(boolean)} flag here so we can restore it when
     * re-enabling the overlay after disabling it.
     */
    private final boolean _scalingEnabled;

    /**
     * Cached initial scroll positions computed from the initial viewport of the current orientation.
     * These are used for resetting scroll position.
     */
    private final int _initialScrollX, _initialScrollY;

    /**
     * Construct an ImagePanOverlayView.
     *
     * @param context The context.
     *
     * @param article The article the overlay is in.
     *
     * @param overlay The overlay to render.
     *
     * @param orientation The current orientation.
     *
     * @param signalFactory A {@link SignalFactory} to use for constructing signals used internally.
     *
     * @throws IllegalArgumentException If any of context, article, overlay, or orientation
     * are null.
     */
    public ImagePanOverlayView(Context context, Article article, ImagePanOverlay overlay,
            Orientation orientation, SignalFactory signalFactory) {
        // Validate constructor args.
        if (context == null || article == null || overlay == null || orientation == null) {
            throw new IllegalArgumentException("Context, article, overlay, and orientation must not be null");
        }

        // Bind injector.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        // Get our article and overlay objects.
        _article = article;
        _overlay = overlay;

        // Get the appropriate asset for the orientation.
        Asset layerAsset;
        Rect initialViewport;
        // Each orientation has its own asset and initial viewport. If no viewport is given, it
        // falls back to the whole asset at origin 0,0.
        if (orientation == Orientation.LANDSCAPE) {
            layerAsset = _overlay.landscapeAsset;
            initialViewport = _overlay.landscapeInitialViewport != null ?
                    _overlay.landscapeInitialViewport :
                    new Rect(0, 0, layerAsset.size.width, layerAsset.size.height);
        } else if (orientation == Orientation.PORTRAIT) {
            layerAsset = _overlay.portraitAsset;
            initialViewport = _overlay.portraitInitialViewport != null ?
                    _overlay.portraitInitialViewport :
                    new Rect(0, 0, layerAsset.size.width, layerAsset.size.height);
        } else {
            // Only landscape and portrait are supported. Any other orientation value fails
            // construction.
            throw new IllegalArgumentException("Unexpected orientation: " + orientation);
        }

        // Create the appropriate view type for the given asset.
        if (layerAsset instanceof RasterAsset) {
            // For raster assets, create a plain AssetView.
            _contentView = new AssetView(context, layerAsset,
                    _rendererFactory.rendererForAsset(article, layerAsset),
                    LoadPriority.ContentType.OVERLAY, signalFactory
            );
        } else if (layerAsset instanceof PdfAsset) {
            // For PDF assets, create a CrossfadeView that displays a full version of the asset at low resolution and
            // a viewport version at high resolution.

            // Create a view to display a full version of the asset at low resolution.
            AssetView baseView = new AssetView(context, layerAsset,
                    _rendererFactory.rendererForAsset(article, layerAsset),
                    LoadPriority.ContentType.OVERLAY, signalFactory);

            // Create another view to display a viewport-sized version of the asset at high resolution.
            AssetView overlayView = new AssetView(context, layerAsset,
                    _rendererFactory.rendererForPdfAsset(article, (PdfAsset) layerAsset, true, true),
                    LoadPriority.ContentType.OVERLAY_VIEWPORT, signalFactory);

            // This wrapper shows the low-resolution full asset and the high-resolution viewport
            // render as one view. It is tagged OVERLAY; the inner viewport view is tagged
            // OVERLAY_VIEWPORT.
            _contentView = new CrossfadeView(context, LoadPriority.ContentType.OVERLAY, null, baseView, overlayView, signalFactory, 200);
        } else {
            throw new IllegalArgumentException("Unhandled asset type " + layerAsset);
        }

        // Each visibility event is passed to the content view after super, so the content loads
        // and unloads with the overlay. Focus is not forwarded.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, null, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();
                _contentView.getLifecycleDelegate().onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                _contentView.getLifecycleDelegate().onNear(subPriority, location);
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                _contentView.getLifecycleDelegate().onFar(subPriority, location);
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _contentView.getLifecycleDelegate().onOutside();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _contentView.getLifecycleDelegate().onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                // Losing focus hides the image and resets its scale and scroll position.
                setOverlayEnabled(false);
            }

            @Override
            public IContentLifecycle.ReadyState getReadyState() {
                // The overlay always reports FULL, whatever the content view has loaded.
                return IContentLifecycle.ReadyState.FULL;
            }
        };

        // Create the scroll view.
        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);

        // Calculate zoom bounds.
        Rect currentBounds = _folioViewUtils.getCurrentOverlayBounds(_overlay, orientation);
        // Float sizes make the ratios below float divisions. For example, a 2000x1500 asset in a
        // 500x500 overlay gives widthRatio 4 and heightRatio 3.
        float overlayWidth = currentBounds.width();
        float overlayHeight = currentBounds.height();
        float widthRatio = layerAsset.size.width / overlayWidth;
        float heightRatio = layerAsset.size.height / overlayHeight;
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
                currentBounds.width(), widthRatio,
                currentBounds.height(), heightRatio);

        // Minimum scale is the scale at which the asset covers the whole overlay area.
        float minimumScale = Math.min(Math.max(overlayWidth / layerAsset.size.width, overlayHeight / layerAsset.size.height),
                1.0f); // cap minimum scale at actual scale (no zoom up)

        // Scale at which the initial viewport fills the overlay area, never below the minimum scale.
        float maximumScale = Math.min(
                Math.max(
                        Math.max(
                                overlayWidth / initialViewport.width(),
                                overlayHeight / initialViewport.height()
                        ), minimumScale
                ),
                1.0f); // cap maximum scale at actual scale (no zoom up)

        // Add the image view to the scroll view.
        _scrollView.addView(_contentView.getView(), 0,
                new RelativeLayout.LayoutParams(layerAsset.size.width, layerAsset.size.height));

        // Scaling is only possible when the asset is larger than the overlay area.
        _scalingEnabled = minimumScale != 1.0f;
        _scrollView.setScalingEnabled(_scalingEnabled);
        // The computation guarantees minimumScale <= maximumScale <= 1.0f. With a 1000x1000
        // initial viewport in the example above, minimumScale = max(0.25, 0.333) = 0.333 and
        // maximumScale = max(0.5, 0.5) = 0.5. An asset no larger than the overlay on some axis
        // gives minimumScale 1.0f, which turns scaling off.
        _scrollView.setScalingLimits(minimumScale, 1.0f, maximumScale, true);
        // The gesture listener below uses double tap to hide the image.
        _scrollView.setDoubletapEnabled(false);

        // Cache computed initial scroll position.
        _initialScrollX = (int) (initialViewport.left + (overlayWidth * _overlay.anchorPoint.x * (maximumScale - 1f)));
        _initialScrollY = (int) (initialViewport.top + (_overlay.anchorPoint.y * overlayHeight * (maximumScale - 1f)));

        // Hide the scrollbars.
        _scrollView.setVerticalScrollBarEnabled(false);
        _scrollView.setHorizontalScrollBarEnabled(false);

        // Add a tap and double tap handlers.
        _scrollView.setGestureListener(new ScrollView2D.ScrollView2DGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A single tap only reveals a hidden image. Taps on a visible image go to other
                // handlers.
                if (_scrollView.getContentView().getVisibility() == View.INVISIBLE) {
                    // Show the image.
                    setOverlayEnabled(true);
                    return true;
                }
                return false;  // not handled here
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // A double tap only acts on a visible image.
                if (_scrollView.getContentView().getVisibility() == View.VISIBLE) {
                    // Hide the image and reset its scale and position.
                    setOverlayEnabled(false);
                    return true;
                }
                return false;  // not handled here
            }
        });

        // Always start with the overlay disabled (set content to invisible etc.)
        setOverlayEnabled(false);
    }

    /**
     * Set the overlay enabled or disabled.  When disabled, the overlay is invisible and does not respond to
     * user input.
     *
     * @param enabled Whether the overlay should be enabled.
     */
    private void setOverlayEnabled(boolean enabled) {
        // Enabling restores the cached scaling flag, so an asset that fits the overlay stays
        // unscalable.
        if (enabled) {
            _scrollView.getContentView().setVisibility(View.VISIBLE);
            _scrollView.setScrollingEnabled(true);
            _scrollView.setScalingEnabled(_scalingEnabled);
        } else {
            _scrollView.getContentView().setVisibility(View.INVISIBLE);
            // The scale is reset and any running animation finished before the scroll. That way
            // the cached initial position is the last one applied.
            _scrollView.setScrollingEnabled(false);
            _scrollView.setScalingEnabled(false);
            _scrollView.setScaleToDefault();
            _scrollView.finishAnimation();
            _scrollView.scrollToScaledPosition(_initialScrollX, _initialScrollY);
        }
    }


    // ****************
    // IOverlayView
    // ****************

    @Override
    public View getView() {
        // Callers get the scroll view, not the content view inside it.
        return _scrollView;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // The layer type and memory estimate come entirely from the content view.
        return _contentView.setLayerType(layerType);
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        return _contentView.getMemoryEstimate(state);
    }

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }
}

/*
 * Android view that shows one asset as a bitmap produced by an AbstractRenderer, loading and
 * unloading that bitmap as a lifecycle delegate moves the content between in-view, near, far,
 * outside and exit-far states. Renders run either asynchronously through renderAsync or
 * synchronously on the main thread, and both routes deliver their result to postBitmap. postBitmap
 * hops to the UI thread, stores the result as the posted bitmap and invalidates the view. onDraw
 * then takes over that bitmap as the canvas bitmap and draws it. Zoom and pan calls update the
 * renderer's scale and viewport and schedule re-renders through one shared runnable. The view
 * stays blocked from visibility until a bitmap reaches the FULL ready state, and most mutable
 * state is meant to be touched only on the main thread.
 */
package jp.co.sylalio.bepal.android.content;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.View;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.LoadPriority.ContentType;
import jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegate;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle.LifecycleState;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle.ReadyState;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.PdfAsset;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.BitmapUtils;
import jp.co.sylalio.bepal.android.utils.UiUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.CalledFromWrongThreadException;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public class AssetView extends View implements IContent, IScalableContent, OnImmediateScreenChangeListener {
    /**
     * MAIN renders synchronously with render(); BACKGROUND starts renderAsync and does nothing
     * while an earlier async render is still pending.
     */
    public enum ThreadPreference { MAIN, BACKGROUND }

    /**
     * Latest viewport relative to this view, kept empty when a null viewport is given; postBitmap
     * compares it with the viewport a finished bitmap was rendered for.
     */
    protected final Rect _currentViewport = new Rect();
    /**
     * Pending async render, or null when none; cleared in postBitmap and cancelAndReset.
     */
    private ListenableFuture<RefCountedBitmap> _future = null;
    /**
     * Bitmap delivered by postBitmap but not yet drawn; onDraw moves it into _canvasBitmap, and
     * each one is released when it is replaced or reset.
     */
    protected RefCountedBitmap _postedBitmap = null;
    protected RefCountedBitmap _canvasBitmap = null;
    /**
     * Actual scale times _scalingFactorAdjuster; when it equals _anchorScalingFactor on a
     * viewport-scalable renderer, loadContent skips rendering.
     */
    protected float _scalingFactor = 1f;
    protected float _scalingFactorAdjuster = 1f;
	protected float _anchorScalingFactor = 1f;
    /**
     * True between non-final scale events; setViewportWhenScaled then cancels instead of
     * scheduling a render.
     */
    private boolean _scaleActive = false;
    /**
     * Set by postBitmap and cleared whenever a render is scheduled or state is reset; loadContent
     * does nothing while it is true.
     */
    protected boolean _isBitmapRendered = false;

    /**
     * Reused destination rect for full-view draws, so onDraw does not allocate one.
     */
    protected final Rect _canvasBitmapRect = new Rect();
    /**
     * Filled by the application graph in the constructor; package-visible so the injector can
     * assign them.
     */
    @Inject
    ThreadUtils _threadUtils;
    @Inject
    MemoryManager _memoryManager;
    @Inject
    BitmapUtils _bitmapUtils;
    @Inject
    FolioViewModel _folioViewModel;

    /**
     * Set by the lifecycle callbacks and read only when the shared runnable runs, so the runnable
     * loads or cancels according to the latest state.
     */
    private boolean _shouldRenderAsset = false;
    /**
     * False while the runnable is posted and has not finished; delayed requests are skipped
     * meanwhile, which merges bursts into one run.
     */
    private boolean _loadRunnableCompleted = true;
    /**
     * A single instance lets every lifecycle callback remove a pending post with
     * removeUiThreadRunnable before acting.
     */
    private final Runnable _loadAndUnloadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (_shouldRenderAsset) {
                    loadContent(ThreadPreference.BACKGROUND);
                } else {
                    cancelAndReset();
                }
            } finally {
                // Reset in finally so an exception during load cannot leave delayed renders
                // blocked forever.
                _loadRunnableCompleted = true;
            }
        }
    };

    protected final Asset _asset;
    protected final AbstractRenderer _renderer;
    protected final ContentType _contentType;
    private final int _memoryEstimate;
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    public AssetView(Context context, Asset asset, AbstractRenderer renderer, final ContentType contentType, SignalFactory signalFactory) {
        // Injection must come right after super, because _folioViewModel and _bitmapUtils are used
        // further down in this constructor.
        super(context);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);
        // A null renderer, asset or asset size throws IllegalArgumentException; the size is needed
        // for the memory estimate below.
        if (renderer == null) {
            throw new IllegalArgumentException("Renderer is null");
        }
        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _renderer = renderer;
        _contentType = contentType;

        // Only PDF assets are scaled by the folio anchor scale; for every other asset the estimate
        // uses the plain size.
        float anchorScale = 1f;
        if (_asset instanceof PdfAsset) {
            anchorScale = _folioViewModel.getCurrentFolioAnchorScale();
        }

        //Pdf foreground assets use less memory
        Bitmap.Config bitmapConfig = Bitmap.Config.ARGB_8888;
        // RGB_565 uses 2 bytes per pixel against 4 for ARGB_8888, and only PDF foreground tiles
        // get it.
        if (_asset instanceof PdfAsset && contentType == ContentType.TILE_FOREGROUND) {
            bitmapConfig = Bitmap.Config.RGB_565;
        }

        // Computed once. For example, a 1000x800 PDF asset with anchor scale 1.5 is estimated as a
        // 1500x1200 bitmap in the chosen config.
        _memoryEstimate = _bitmapUtils.getEstimatedBitmapSizeInBytes(Math.round(_asset.size.width * anchorScale), Math.round(_asset.size.height * anchorScale), bitmapConfig);

        // Each callback first removes any pending runnable so that a stale scheduled load or
        // unload cannot undo the new state.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                super.onNear(subPriority, windowLocation);
                // The priority combines the content type, the new state and the sub-priority given
                // by the delegate.
                _renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.NEAR, subPriority));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onInView() {
                super.onInView();
                _renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.IN_VIEW, 0));
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = true;
                loadContent(ThreadPreference.BACKGROUND);
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                super.onFar(subPriority, windowLocation);

                // Only background types keep loading when far, which matches the non-zero FAR
                // estimate in getMemoryEstimate.
                switch (contentType) {
                    case OVERLAY_BACKGROUND:
                    case TILE_BACKGROUND:
                        _renderer.setLoadPriority(new LoadPriority(contentType, LifecycleState.FAR, subPriority));
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _shouldRenderAsset = true;
                        loadContent(ThreadPreference.BACKGROUND);
                        break;
                    default:
                        _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                        _shouldRenderAsset = false;
                        unloadInternal();
                        break;
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = false;
                unloadInternal();
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                _threadUtils.removeUiThreadRunnable(_loadAndUnloadRunnable);
                _shouldRenderAsset = false;
                unloadInternal();
            }
        };

        // The view starts blocked; only setReadyState(FULL) removes this blocker.
        _lifecycleDelegate.addVisibilityBlocker(this);
    }

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // Background types render synchronously so a bitmap exists at once; the other types wait
        // for their lifecycle callbacks.
        switch (_contentType) {
            case OVERLAY_BACKGROUND:
            case TILE_BACKGROUND:
                loadContent(ThreadPreference.MAIN);
                break;
            case OVERLAY:
            case OVERLAY_VIEWPORT:
            case TILE_FOREGROUND:
            case TILE_VIEWPORT:
                break;
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    //Schedule a render on the UI thread, right away or after a delay
    private void postLoadContent(final boolean immediate) {
        // Throws CalledFromWrongThreadException off the main thread, because the flags and _future
        // are not synchronized.
        if (!_threadUtils.isMainThread()) {
            throw new CalledFromWrongThreadException("Must call on main thread. Variables not protected");
        }
        // An immediate request cancels any in-flight render and posts with no delay even if a run
        // is pending. A delayed request waits 500 ms and is dropped while a run is already
        // pending. Both clear _isBitmapRendered so that loadContent will render.
        if (immediate) {
            _isBitmapRendered = false;
            _loadRunnableCompleted = false;
            if (_future != null) {
                _future.cancel(true);
            }
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 0, true);
        } else if (_loadRunnableCompleted) {
            _loadRunnableCompleted = false;
            _isBitmapRendered = false;
            _threadUtils.postOnUiThread(_loadAndUnloadRunnable, 500, true);
        }
    }

    private void loadContent(final ThreadPreference thread) {
        //Render or re-render if we need at best fidelity
        if (!_isBitmapRendered && (!_renderer.isViewportScalable() || _scalingFactor != _anchorScalingFactor)) {
            if (thread == ThreadPreference.MAIN) {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent render()", SystemClock.uptimeMillis(), hashCode());

                // Any pending async render is cancelled before rendering synchronously.
                if (_future != null) {
                    _future.cancel(true);
                }
                try {
                    DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rendering on ui thread: %s : %d : %s  : %s", getClass().getSimpleName(), hashCode(), _contentType, _asset.uri);
                    postBitmap(_renderer.render());
                } catch (InterruptedException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Interrupted while synchronously displaying poster!");
                    cancelAndReset();
                } catch (ExecutionException e) {
                    DpsLog.e(DpsLogCategory.FOLIO_VIEW, e, "Exception thrown while synchronously displaying poster!");
                    cancelAndReset();
                } catch (OutOfMemoryError error) {
                    DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                    cancelAndReset();
                    _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                }
            } else {
                DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.loadContent renderAsync() %s", SystemClock.uptimeMillis(), hashCode(), _asset.uri);
                // An async render starts only when none is pending and the content is not OUTSIDE;
                // otherwise the running render is left to finish.
                if ((_future == null || _future.isDone()) && _lifecycleDelegate.getLifecycleState() != LifecycleState.OUTSIDE) {
                    _future = _renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
                        @Override
                        public void onFailure(Throwable t) {
                            // Cancellations are ignored silently, an OutOfMemoryError goes to the
                            // memory manager, and any other failure is logged with no retry.
                            if (t instanceof OutOfMemoryError) {
                                DpsLog.w(DpsLogCategory.MEMORY, "OutOfMemoryError - thread: %s, lifecycle state: %s, Asset: %s", thread, _lifecycleDelegate.getLifecycleState(), _asset.uri);
                                _memoryManager.onOutOfMemory(_asset, _lifecycleDelegate.getLifecycleState());
                            } else if (!(t instanceof CancellationException)) {
                                DpsLog.w(DpsLogCategory.FOLIO_VIEW, t, "Failed to render Asset, lifecycle state: %s, Asset: %s", _lifecycleDelegate.getLifecycleState(), _asset.uri);
                            }
                        }

                        @Override
                        public void onSuccess(RefCountedBitmap result) {
                            // May run off the main thread; postBitmap moves the work to the UI
                            // thread itself.
                            postBitmap(result);
                        }
                    });
                }
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Reports false and leaves the layer type unchanged.
        return false;
    }

    @Override
    public int getMemoryEstimate(LifecycleState state) {
        // Memory expected for each state. For example, a TILE_BACKGROUND in FAR counts the full
        // estimate, a TILE_VIEWPORT in NEAR counts 0, every type counts it IN_VIEW, and OUTSIDE or
        // EXIT_FAR count 0. Any other state throws.
        switch (state) {
            case FAR:
                switch (_contentType) {
                    case OVERLAY_BACKGROUND:
                    case TILE_BACKGROUND:
                        return _memoryEstimate;
                    case OVERLAY:
                    case OVERLAY_VIEWPORT:
                    case TILE_FOREGROUND:
                    case TILE_VIEWPORT:
                    default:
                        return 0;
                }
            case NEAR:
                switch (_contentType) {
                    case OVERLAY_VIEWPORT:
                    case TILE_VIEWPORT:
                        return 0;
                    default:
                        return _memoryEstimate;
                }
            case IN_VIEW:
                return _memoryEstimate;
            case OUTSIDE:
            case EXIT_FAR:
                return 0;
            default:
                throw new IllegalArgumentException("Unhandled state: " + state);
        }
    }

	@Override
	public void setScalingFactor(final float anchorScalingFactor, final float actualScalingFactor, final Rect viewport, final boolean isFinalScale) {
        // The adjuster multiplies both factors. For example, adjuster 1, actual 2 and anchor 1
        // give a scale of 2 and an anchor of 1, and a non-final event sets _scaleActive.
        float scalingFactor = actualScalingFactor * _scalingFactorAdjuster;
		_anchorScalingFactor = anchorScalingFactor * _scalingFactorAdjuster;
        _scaleActive = !isFinalScale;

        if (_renderer.isViewportScalable()) {
            // A non-positive scale throws only for viewport-scalable renderers.
            if (scalingFactor <= 0) {
                throw new IllegalArgumentException("Scaling factor must be greater than 0");
            }
            // The renderer is told only about an actual change of scale or viewport.
            if (scalingFactor != _scalingFactor) {
                _scalingFactor = scalingFactor;
                _renderer.setScalingFactor(_anchorScalingFactor, _scalingFactor);
            }

            if (!_currentViewport.equals(viewport)) {
                if (viewport != null) {
                    _currentViewport.set(viewport);
                } else {
                    _currentViewport.setEmpty();
                }
                _renderer.setViewport(viewport);
            }

            // On the final scale the current bitmap is dropped. Back at the anchor scale the view
            // stays hidden; otherwise it re-renders at once if the viewport overlaps the view and
            // the content is IN_VIEW.
            if (isFinalScale) {
                cancelAndReset();
                if (_scalingFactor == _anchorScalingFactor) {
                    //Turn off visibility until the controller says we can be visible
                    _lifecycleDelegate.addVisibilityBlocker(this);
                } else {
                    if (isRelativeRectInViewBounds(viewport) && _lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW) {
                        postLoadContent(true);
                    }
                }
            }
        } else {
            // A non-scalable renderer always gets the anchor scale for both values; onDraw
            // stretches the result to the view bounds.
            _scalingFactor = scalingFactor;
            _renderer.setScalingFactor(_anchorScalingFactor, _anchorScalingFactor);
        }
	}

    @Override
    public void setViewportWhenScaled(final Rect viewport, final boolean isFinalScale) {

        //If viewports are not scalable in the renderer then this method is a NOOP
        //If the viewport is the current one and this is the final scale event, filter it out
        if (!_renderer.isViewportScalable() || (_currentViewport.equals(viewport) && isFinalScale)) {
            return;
        }

        if (viewport != null) {
            _currentViewport.set(viewport);
        } else {
            _currentViewport.setEmpty();
        }

        //Avoid clashing with a render in progress
        if (_future == null || _future.isDone()) {
            _renderer.setViewport(viewport);

            if (!_scaleActive && _lifecycleDelegate.getLifecycleState() == LifecycleState.IN_VIEW && isRelativeRectInViewBounds(viewport)) {
                // A non-final pan renders immediately, while a final one takes the 500 ms merged
                // path.
                postLoadContent(!isFinalScale);
            } else {
                // Out of view, not IN_VIEW or mid-scale: the bitmap is dropped instead of
                // re-rendered.
                cancelAndReset();
            }
        }
    }

    private void postBitmap(final RefCountedBitmap bitmap) {
        // Calls from other threads re-post themselves to the UI thread with no delay.
        if (!_threadUtils.isMainThread()) {
            _threadUtils.postOnUiThread(new Runnable() {
                @Override
                public void run() {
                    postBitmap(bitmap);
                }
            }, 0, false);
        } else {
            DpsLog.v(DpsLogCategory.PERFORMANCE, "%d %d AssetView.postBitmap", SystemClock.uptimeMillis(), hashCode());
            // Marks the view rendered and clears _future even for a null bitmap, which then leaves
            // the display unchanged.
            _isBitmapRendered = true;
            _future = null;
            // Re-posting the same bitmap only restores the FULL ready state.
            if (_postedBitmap == bitmap) {
                setReadyState(ReadyState.FULL);
            } else if (bitmap != null) {
                // An earlier bitmap that was never drawn is released before the new one replaces
                // it.
                if (_postedBitmap != null) {
                    _postedBitmap.release();
                    _postedBitmap = null;
                }
                _postedBitmap = bitmap;
                setReadyState(ReadyState.FULL);
                UiUtils.postInvalidateWithCompatibility(this);

                //Re-render if the viewport moved away from the one the bitmap was rendered for
                boolean rendererViewportSet = _renderer.getViewport() != null && !_renderer.getViewport().isEmpty();
                boolean currentViewportSet = _currentViewport != null && !_currentViewport.isEmpty();
                // A drift of 3 px or more triggers a delayed re-render for the current viewport.
                if (_renderer.isViewportScalable() && rendererViewportSet && currentViewportSet && (!equalRectWithinThreshold(_currentViewport, bitmap.getViewport()))) {
                    _renderer.setViewport(_currentViewport);
                    postLoadContent(false);
                }
            }
        }
    }

    protected boolean isRelativeRectInViewBounds(final Rect relativeRect) {
        // True for a non-empty rect overlapping (0, 0, width, height). For example, (-10,-10,5,5)
        // on a 100x100 view gives true, because right 5 > 0, bottom 5 > 0 and left -10 < 100.
        return relativeRect != null && !relativeRect.isEmpty() &&
                relativeRect.right > 0 && relativeRect.bottom > 0 &&
                relativeRect.left < getWidth() && relativeRect.top < getHeight();
    }

    private void cancelAndReset() {
        // The ready state drops first, which re-adds the visibility blocker before the render is
        // cancelled and both bitmaps are released.
        _isBitmapRendered = false;
        setReadyState(ReadyState.NONE);
        if (_future != null) {
            _future.cancel(true);
            _future = null;
        }
        _renderer.cancel();
        if (_postedBitmap != null) {
            _postedBitmap.release();
            _postedBitmap = null;
        }
        if (_canvasBitmap != null) {
            _canvasBitmap.release();
            _canvasBitmap = null;
            // Clearing the background only happens when a drawn bitmap existed.
            setBackgroundColor(Color.TRANSPARENT);
            //Toggle visibility to force a clear redraw
            if (getVisibility() == VISIBLE) {
                setVisibility(View.INVISIBLE);
                setVisibility(View.VISIBLE);
            }
        }
    }

    private void unloadInternal() {
        // Unlike cancelAndReset, this also unloads the renderer.
        cancelAndReset();
        _renderer.unload();
    }

    private void setReadyState(final ReadyState readyState) {
        // FULL removes this view's visibility blocker, and every other state adds it again.
        _lifecycleDelegate.setReadyState(readyState);
        if (readyState == ReadyState.FULL) {
            _lifecycleDelegate.removeVisibilityBlocker(this);
        } else {
            _lifecycleDelegate.addVisibilityBlocker(this);
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " - " + _asset.uri;
    }

    private boolean equalRectWithinThreshold(final Rect rectA, final Rect rectB) {
        // Each of left, top, width and height must differ by less than 3. For example, lefts of
        // 100 and 102 pass, but widths of 300 and 303 fail.
        return Math.abs(rectA.left - rectB.left) < 3 &&
            Math.abs(rectA.top - rectB.top) < 3 &&
            Math.abs(rectA.width() - rectB.width()) < 3 &&
            Math.abs(rectA.height() - rectB.height()) < 3;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        // Takes ownership of a newly posted bitmap and releases the previously drawn one.
        if (_postedBitmap != null) {
            if (_canvasBitmap != null) {
                _canvasBitmap.release();
                _canvasBitmap = null;
            }
            _canvasBitmap = _postedBitmap;
            _postedBitmap = null;
        }
        if (_canvasBitmap == null || _canvasBitmap.getBitmap() == null) {
            canvas.drawColor(Color.TRANSPARENT);
            DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - null bitmap, clearing canvas - asset: %s", _asset.uri);
        } else {
            // With a non-scalable renderer or a bitmap without a viewport, the whole bitmap is
            // stretched to the view's current size.
            if (!_renderer.isViewportScalable() || _canvasBitmap.getViewport() == null) {

                int width = getWidth();
                int height = getHeight();
                _canvasBitmapRect.set(0, 0, width, height);
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null,  _canvasBitmapRect, null);
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - draw to view dimensions: %s - asset: %s", _canvasBitmapRect, _asset.uri);
            } else if (_canvasBitmap.getScalingFactor() == _scalingFactor) {

                //Draw the bitmap at position of viewport
                canvas.drawBitmap(_canvasBitmap.getBitmap(), null, _canvasBitmap.getViewport(), null);
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - viewport: %s - asset: %s",_canvasBitmap.getViewport(), _asset.uri);
            } else {

                // A viewport bitmap rendered at a different scale than the current one is not
                // drawn; the canvas is cleared instead.
                canvas.drawColor(Color.TRANSPARENT);
                DpsLog.v(DpsLogCategory.FOLIO_VIEW, "AssetView.onDraw() - scaling factor mismatch, clearing viewport canvas - asset: %s", _asset.uri);
            }
        }
    }
}

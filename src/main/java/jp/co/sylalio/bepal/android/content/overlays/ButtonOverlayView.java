/*
 * Shows a button overlay as an image button whose up and down images are rendered from the assets
 * for the current orientation and picked by the pressed state through a StateListDrawable. A
 * lifecycle delegate drives memory use: reaching near or in view starts async rendering, while
 * far, outside and exit-far cancel rendering and release the bitmaps, and exit-far also saves the
 * pressed state to the data store. Touches reach the view through the gesture listener it exposes,
 * not through onTouchEvent. A plain tap dispatches a CLICK event on the event signal, while
 * scroll, scale, long press and double tap mark the gesture handled so no click follows. Match
 * bindings set the pressed state through handleMatch, which may run off the main thread.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageButton;

import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.concurrent.CancellationException;
import java.util.concurrent.atomic.AtomicBoolean;

import jp.co.sylalio.bepal.android.analytics.overlays.ITrackableOverlay;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayStartTracker;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.content.AbstractRenderer;
import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.content.RendererFactory;
import jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegate;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.content.overlays.binding.IBindableOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.ButtonOverlay;
import jp.co.sylalio.bepal.android.foliomodel.IOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.MatchOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnDoubleTapListener;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnGestureListener;
import jp.co.sylalio.bepal.android.folioview.gesture.OnGestureListener;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.BitmapUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public class ButtonOverlayView extends ImageButton implements ScaleGestureDetector.OnScaleGestureListener,
                                                              ITrackableOverlay,
                                                              IContent,
                                                              IBindableOverlayView,
                                                              HasOnDoubleTapListener,
                                                              HasOnGestureListener {

  /**
   * Handed to the lifecycle delegate.
   */
  private final OverlayBindingActionService _bindingService;

  private final RendererFactory _rendererFactory;
  private final SignalFactory _signalFactory;
  private final ThreadUtils _threadUtils;
  private final OverlayTracker _tracker;

  /**
   * Created per view in the constructor; the event signal carries the CLICK events built in
   * dispatchEvent.
   */
  private SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
  private SignalFactory.SignalImpl<Event> _eventSignal;

  private final Article _article;
  private final ButtonOverlay _overlay;
  private Orientation _orientation;

  /**
   * True when any binding is a MatchOverlayBinding; such buttons keep their pressed state after a
   * tap, because the binding sets it instead.
   */
  private final boolean _hasMatchBinding;

  /**
   * Chosen once from the orientation; a null asset means that state has no image, and it then
   * never blocks allBitmapsAreLoaded.
   */
  private final Asset _upStateAsset;
  private final Asset _downStateAsset;


  private ContentLifecycleDelegate _lifecycleDelegate;
  /**
   * Sum of the estimated bitmap sizes of both state assets, fixed at construction and reported
   * only from NEAR upward.
   */
  private final int _memoryEstimate;

  /**
   * Mirror of the last setPressed value, read back after a window focus change.
   */
  private boolean _pressed;

  private OnGestureListener.SimpleOnGestureListener _gestureListener = null;
  /**
   * Pressed state at the start of the current gesture; it is restored when the gesture becomes a
   * scroll, scale or double tap, and it gates the tracker so a button already pressed is not
   * tracked again.
   */
  private boolean _isPressedBeforeOnDown = false;
  /**
   * Set once something other than a tap claims the gesture; onUp checks it so each gesture
   * dispatches at most one CLICK.
   */
  private boolean _gestureHandled;

  private AbstractRenderer _upStateRenderer = null;
  /**
   * Non-null while a render is running or done; loadAssets only starts a render when it is null,
   * so repeated onNear and onInView calls do not start duplicates.
   */
  private ListenableFuture<RefCountedBitmap> _upStateFuture = null;
  private RefCountedBitmap _upStateBitmap = null;

  private AbstractRenderer _downStateRenderer = null;
  private ListenableFuture<RefCountedBitmap> _downStateFuture = null;
  private RefCountedBitmap _downStateBitmap = null;

  /**
   * Set by the render callback when the view has no handler yet, and consumed with compareAndSet
   * on attach so the pending drawable update runs once.
   */
  private AtomicBoolean _updateDrawableOnAttach = new AtomicBoolean(false);

  ButtonOverlayView(Article article,
                    ButtonOverlay overlay,
                    IOverlayDataStore dataStore,
                    Context context,
                    Orientation orientation,
                    OverlayBindingActionService bindingService,
                    RendererFactory rendererFactory,
                    SignalFactory signalFactory,
                    ThreadUtils threadUtils,
                    BitmapUtils bitmapUtils) {
    super(context);
    _bindingService = bindingService;
    _rendererFactory = rendererFactory;
    _signalFactory = signalFactory;
    _threadUtils = threadUtils;

    _tracker = new OverlayStartTracker(overlay, article, OverlayType.BUTTON);

    _propertyChangeSignal = _signalFactory.createSignal();
    _eventSignal = _signalFactory.createSignal();

    _article = article;
    _overlay = overlay;
    _orientation = orientation;
    // The content description is only set when the overlay provides one.
    if (_overlay.contentDescriptionForAutomation != null) {
      setContentDescription(_overlay.contentDescriptionForAutomation);
    }

    // The scan stops at the first match binding; a null binding list means no match binding.
    boolean hasMatchBinding = false;
    if (_overlay.bindings != null) {
      for (IOverlayBinding binding : _overlay.bindings) {
        if (binding instanceof MatchOverlayBinding) {
          hasMatchBinding = true;
          break;
        }
      }
    }
    _hasMatchBinding = hasMatchBinding;

    // Transparent background, FIT_XY and zero padding make the state image alone fill the view
    // bounds.
    setBackgroundColor(Color.TRANSPARENT);
    setScaleType(ScaleType.FIT_XY);
    setPadding(0, 0, 0, 0);
    initializeGestureDetector();

    if (_orientation == Orientation.LANDSCAPE) {
      _upStateAsset = _overlay.landscapeNormalAsset;
      _downStateAsset = _overlay.landscapeDownAsset;
    } else {
      _upStateAsset = _overlay.portraitNormalAsset;
      _downStateAsset = _overlay.portraitDownAsset;
    }

    // A renderer exists only for a present asset; loadAssets skips a null renderer.
    if (_upStateAsset != null) {
      _upStateRenderer = _rendererFactory.rendererForAsset(article,
                                                           _upStateAsset);
    }

    if (_downStateAsset != null) {
      _downStateRenderer = _rendererFactory.rendererForAsset(article,
                                                             _downStateAsset);
    }

    // Applies a pressed state saved by an earlier view for the same overlay at exit-far.
    restoreFromDataStore(dataStore);

    // On the way in the delegate's own handling runs before loading; on the way out the assets are
    // released before it.
    _lifecycleDelegate = new OverlayLifecycleDelegate(this,
                                                      _bindingService,
                                                      signalFactory) {
      @Override
      public void onNear(int subPriority, WindowLocation windowLocation) {
        super.onNear(subPriority, windowLocation);
        loadAssets();
      }

      @Override
      public void onInView() {
        super.onInView();
        loadAssets();
        _tracker.trackView();
      }

      @Override
      public void onFar(int subPriority, WindowLocation windowLocation) {
        unloadAssets();
        super.onFar(subPriority, windowLocation);
      }

      @Override
      public void onOutside() {
        unloadAssets();
        super.onOutside();
      }

      @Override
      public void onExitFar() {
        unloadAssets();
        // Saving here lets a later view for this overlay restore the pressed state.
        storeIntoDataStore(dataStore);
        super.onExitFar();
      }
    };

    restoreFromDataStore(dataStore);

    // Each missing asset adds 0, so with no down asset the estimate is just the up asset's
    // estimated size.
    _memoryEstimate = (_upStateAsset == null ? 0
        : bitmapUtils.getEstimatedBitmapSizeInBytes(_upStateAsset.size.width,
                                                    _upStateAsset.size.height)) +
                      (_downStateAsset == null ? 0
                          : bitmapUtils.getEstimatedBitmapSizeInBytes(_downStateAsset.size.width,
                                                                      _downStateAsset.size.height));
  }

  private void initializeGestureDetector() {
    _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
      @Override
      public boolean onDown(MotionEvent e) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDown");
        _isPressedBeforeOnDown = isPressed();
        _gestureHandled = false;
        setPressed(true);
        if (!_isPressedBeforeOnDown) {
          _tracker.trackStart(false);
        }
        return true;
      }

      @Override
      public void onLongPress(MotionEvent e) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Button long press");
        // We don't dispatch a long press for buttons, so
        // we treat it as handled to keep onUp from dispatching a click.
        _gestureHandled = true;
      }

      @Override
      public boolean onUp(MotionEvent e) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onUp");
        // Buttons with a match binding keep their pressed state,
        // it is set by the binding instead.
        if (!_hasMatchBinding) {
          setPressed(false);
        }
        if (!_gestureHandled) {
          dispatchEvent(OnEventOverlayBinding.Type.CLICK);
          _gestureHandled = true;
        }
        if (_isPressedBeforeOnDown == false) {
          _tracker.trackStop();
        }
        return false;
      }

      @Override
      public boolean onSingleTapUp(MotionEvent e) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onSingleTapUp");
        // Buttons with a match binding keep their pressed state,
        // it is set by the binding instead.
        if (!_hasMatchBinding) {
          setPressed(false);
        }
        return true;
      }

      @Override
      public void onCancel() {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Cancel?!?");
      }

      @Override
      public ScrollDescriptor canScroll(Vector2D delta) {
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return null;
      }

      @Override
      public boolean onDoubleTap(MotionEvent e) {
        DpsLog.d(DpsLogCategory.OVERLAYS, "Button onDoubleTap");
        // Double taps are not handled by the buttons, so
        // the pressed state from before the gesture is restored.
        setPressed(_isPressedBeforeOnDown);
        _gestureHandled = true;
        return true;
      }
    };
  }

  @Override
  public OnGestureListener getOnGestureListener() {
    return _gestureListener;
  }

  @Override
  public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
    return _gestureListener;
  }

  /**
   * A pinch cancels the tap the same way a scroll does: the earlier pressed state returns and no
   * click is sent.
   */
  @Override
  public boolean onScaleBegin(ScaleGestureDetector detector) {
    setPressed(_isPressedBeforeOnDown);
    _gestureHandled = true;
    return false;
  }

  @Override
  public boolean onScale(ScaleGestureDetector detector) {
    // Scaling is never handled by this view.
    return false;
  }

  @Override
  public void onScaleEnd(ScaleGestureDetector detector) {
  }

  /**
   * If every present asset is already rendered, the delegate is marked FULL at once; otherwise the
   * load priority is refreshed from the delegate and only missing renders start, with FULL set
   * later in updateDrawable.
   */
  private void loadAssets() {
    if (allBitmapsAreLoaded()) {
      _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
      return;
    }
    if (_upStateRenderer != null) {
      _upStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
      if (_upStateFuture == null) {
        _upStateFuture = startRendering(_upStateRenderer);
      }
    }
    if (_downStateRenderer != null) {
      _downStateRenderer.setLoadPriority(_lifecycleDelegate.getLoadPriority());
      if (_downStateFuture == null) {
        _downStateFuture = startRendering(_downStateRenderer);
      }
    }
  }

  /**
   * The callback tells the two states apart by comparing the renderer reference, not by asset.
   */
  private ListenableFuture<RefCountedBitmap> startRendering(final AbstractRenderer renderer) {
    return renderer.renderAsync(new FutureCallback<RefCountedBitmap>() {
      @Override
      public void onSuccess(RefCountedBitmap bitmap) {
        // A bitmap arriving after the view dropped below NEAR, and so was unloaded, is released at
        // once instead of being kept.
        if (_lifecycleDelegate.getLifecycleState().ordinal()
            < IContentLifecycle.LifecycleState.NEAR.ordinal()) {
          bitmap.release();
          return;
        }
        if (renderer == _downStateRenderer) {
          _downStateBitmap = bitmap;
        } else if (renderer == _upStateRenderer) {
          _upStateBitmap = bitmap;
        }
        // The drawable is built only when every present asset has a bitmap, so the button never
        // shows one state without the other.
        if (allBitmapsAreLoaded()) {
          // Only post the update if the view has a handler.
          if (getHandler() != null) {
            post(new Runnable() {

              @Override
              public void run() {
                updateDrawable();
              }
            });
          } else {
            // If it has no handler, it is not attached to a window and
            // thus we want to update it, when it gets attached, so
            // we set this boolean.
            _updateDrawableOnAttach.set(true);
          }
        }
      }

      @Override
      public void onFailure(Throwable t) {
        // Cancellations come from unloadAssets and are expected, so they are not logged.
        if (t instanceof CancellationException) {
          return;
        }

        DpsLog.d(DpsLogCategory.HYPERLINKS, t, "Failed to load button state!");
      }
    });
  }

  @Override
  protected void onAttachedToWindow() {
    super.onAttachedToWindow();
    if (_updateDrawableOnAttach.compareAndSet(true, false)) {
      updateDrawable();
    }
  }

  /**
   * For example, with no down asset and the up bitmap loaded this is true; with both assets and
   * only the up bitmap it is false.
   */
  private boolean allBitmapsAreLoaded() {
    return (_downStateAsset == null || _downStateBitmap != null)
        && (_upStateAsset == null || _upStateBitmap != null);
  }

  private void updateDrawable() {
    StateListDrawable drawable = new StateListDrawable();
    // StateListDrawable uses the first entry that matches, so the pressed entry must be added
    // before the empty default, which matches every state.
    if (_downStateBitmap != null) {
      drawable.addState(new int[] {android.R.attr.state_pressed},
                        new BitmapDrawable(getContext().getResources(),
                                           _downStateBitmap.getBitmap()));
    }
    if (_upStateBitmap != null) {
      // The empty array should be the default state, so
      // if some state is not specified, then the default
      // one will be chosen.
      drawable.addState(new int[] {},
                        new BitmapDrawable(getContext().getResources(),
                                           _upStateBitmap.getBitmap()));
    }
    setImageDrawable(drawable);
    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    return false;
  }

  /**
   * The drawable is cleared first so the view stops drawing bitmaps about to be released; each
   * field is nulled so the next loadAssets starts fresh renders.
   */
  private void unloadAssets() {
    setImageDrawable(null);
    if (_downStateFuture != null) {
      _downStateFuture.cancel(true);
      _downStateFuture = null;
    }
    if (_downStateRenderer != null) {
      _downStateRenderer.cancel();
    }
    if (_downStateBitmap != null) {
      _downStateBitmap.release();
      _downStateBitmap = null;
    }
    if (_upStateFuture != null) {
      _upStateFuture.cancel(true);
      _upStateFuture = null;
    }
    if (_upStateRenderer != null) {
      _upStateRenderer.cancel();
    }
    if (_upStateBitmap != null) {
      _upStateBitmap.release();
      _upStateBitmap = null;
    }
    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
  }

  @Override
  public View getView() {
    return this;
  }

  @Override
  public IContentLifecycle getLifecycleDelegate() {
    return _lifecycleDelegate;
  }

  @Override
  public OverlayTracker getTracker() {
    return _tracker;
  }

  /**
   * Overridden to keep the layer type of this view unchanged.
   *
   * @param layerType The parameter is ignored.
   */
  @Override
  public boolean setLayerType(int layerType) {
    return false;
  }

  @Override
  public int getMemoryEstimate(IContentLifecycle.LifecycleState forLifecycleState) {
    // Memory is reported from NEAR upwards, where the bitmaps are loaded; lower states report 0.
    return forLifecycleState.ordinal() >= IContentLifecycle.LifecycleState.NEAR.ordinal()
        ? _memoryEstimate : 0;
  }

  @Override
  public ButtonOverlay getData() {
    return _overlay;
  }

  @Override
  public Article getArticle() {
    return _article;
  }

  /**
   * The pressed state is stored under the overlay model.
   */
  private void storeIntoDataStore(IOverlayDataStore dataStore) {
    dataStore.storeDataForOverlay(getData(), this.isPressed());
  }

  /**
   * Only a Boolean value is applied; anything else, including null, leaves the pressed state as it
   * is.
   */
  private void restoreFromDataStore(IOverlayDataStore dataStore) {
    Object data = dataStore.retrieveDataForOverlay(getData());
    if (data instanceof Boolean) {
      this.setPressed(((Boolean)data).booleanValue());
    }
  }

  @Override
  public void handleMatch(MatchOverlayBinding binding, boolean isMatch) {
    if (binding.attributeToSet.equals("selected")) {
      postSetPressed(isMatch);
    }
  }

  @Override
  public Signal<PropertyChange> getPropertyChangeSignal() {
    return _propertyChangeSignal;
  }

  @Override
  public Signal<Event> getEventSignal() {
    return _eventSignal;
  }

  private void dispatchEvent(OnEventOverlayBinding.Type type) {
    Event event = new Event();
    event.type = type;
    event.view = this;
    _eventSignal.dispatch(event);
  }

  @Override
  public void registerChildrenForBinding(OverlayBindingActionService service) {
    // no children
  }

  @Override
  public void unregisterChildrenForBinding(OverlayBindingActionService service) {
    // no children
  }

  @Override
  public void onWindowFocusChanged(boolean hasWindowFocus) {
    // Losing the window focus may reset the pressed state, but the
    // pressed state selects the rendered image, so it is saved here
    // and set again afterwards.
    boolean wasPressed = _pressed;

    super.onWindowFocusChanged(hasWindowFocus);
    setPressed(wasPressed);
  }

  @Override
  public void setPressed(boolean pressed) {
    super.setPressed(pressed);
    // Remembered so it can be restored after a window focus change.
    _pressed = pressed;
  }

  private void postSetPressed(final boolean pressed) {
    // On the main thread the state is set at once; from any other thread it is posted to the
    // view's queue.
    if (_threadUtils.isMainThread()) {
      setPressed(pressed);
    } else {
      post(new Runnable() {

        @Override
        public void run() {
          setPressed(pressed);
        }
      });
    }
  }
}

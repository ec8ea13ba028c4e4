/*
 * Builds a frame overlay that scrolls over its own child overlays. The constructor sizes a
 * ScrollView2D from the orientation's frame and scrollable bounds, creates each child through the
 * overlay factory, and places it in content coordinates shifted by the scrollable origin. An
 * anonymous lifecycle delegate passes each lifecycle call on to the children and turns the frame's
 * own visibility into a blocker token on each child. A ContentReadyHandler over the children list
 * lifts or restores the readiness blocker and sets the frame's ready state. The constructor's
 * order matters: the children must exist before the delegate and the handler iterate them, and the
 * handler's listener calls the delegate.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.analytics.overlays.ITrackableOverlay;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.content.ContentReadyHandler;
import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.content.IScalableContent;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.content.overlays.binding.IBindableOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.MatchOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.ScrollableFrameOverlay;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.folioview.view.ScrollView2D;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.utils.factories.ViewFactory;

/**
 * A frame that scrolls over its own child overlays. The frame holds a ScrollView2D whose content has
 * the size of the orientation's scrollable bounds, on the axes the overlay allows. Child bounds and
 * scrollable bounds are both relative to the frame's top-left corner; the content starts at the
 * scrollable bounds' top-left, and the frame first shows the part at the frame's own position.
 *
 * The children get the frame's lifecycle calls, stay hidden until all of them are ready, and keep
 * their data in this frame (it is their IOverlayDataStore).
 */
public class ScrollableFrameOverlayView extends FrameLayout implements IBindableOverlayView,
                                                                      ITrackableOverlay,
                                                                      IScalableContent,
                                                                      IOverlayDataStore {

    /**
     * Filled by the inject call in the constructor; OverlayFactory passes none of these.
     */
    @Inject OverlayFactory _overlayFactory;
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    /**
     * Passed to the lifecycle delegate below; the binding registration methods use whichever
     * service they are given instead.
     */
    @Inject OverlayBindingActionService _bindingService;
    @Inject ThreadUtils _threadUtils;

    private final Article _article;
    private final ScrollableFrameOverlay _overlay;
    /**
     * Counts the frame's views and its first scroll in view; the trackers of trackable children
     * are given this tracker as their parent.
     */
    private final OverlayTracker _tracker;
    private final ScrollView2D _scrollView;
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Watches the children list for readiness; onExitFar disables it.
     */
    private final ContentReadyHandler _readyHandler;

    /**
     * Both signals come from the factory passed to the constructor and are handed out through
     * getPropertyChangeSignal and getEventSignal.
     */
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    private final SignalFactory.SignalImpl<Event> _eventSignal;

    /**
     * Holds only children that were created and had bounds. The list object is also the token for
     * the readiness visibility blocker, so adding and removing must pass this same instance.
     */
    private final List<IContent> _children = new ArrayList<IContent>();
    /**
     * Keyed by the child's Overlay; it never holds a null value, because storing null removes the
     * entry.
     */
    private final Map<Overlay, Object> _childData = new HashMap<Overlay, Object>();

    /**
     * Token for this frame's own visibility on the children, apart from the readiness token (the
     * children list).
     */
    private final Object _ownVisibilityToken = new Object();
    /**
     * Keeps trackStart to once per visit: the first scroll while IN_VIEW sets it, and entering
     * view again clears it.
     */
    private boolean _scrollTracked = false;

    public ScrollableFrameOverlayView(Context context,
                                      Article article,
                                      ScrollableFrameOverlay overlay,
                                      Orientation orientation,
                                      SignalFactory signalFactory) {
        super(context);
        // Must run before anything else here, since _viewFactory, _folioViewUtils, _overlayFactory
        // and _threadUtils are used below.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _overlay = overlay;
        _tracker = new OverlayTracker(overlay, article, OverlayType.SCROLLABLE_FRAME);
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        _scrollView = _viewFactory.createScrollView(context);
        _scrollView.setContentDescription(_overlay.contentDescriptionForAutomation);
        // The scroll view fills the frame, so the frame size is also the scroll viewport.
        addView(_scrollView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // Content size: the scrollable bounds on an allowed axis, the frame size on the others.
        final boolean isPortrait = orientation == Orientation.PORTRAIT;
        // A null frame bounds gives a frame size of 0 on both axes.
        Rect frameBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, orientation);
        Rect scrollableBounds = isPortrait ? overlay.portraitScrollableBounds : overlay.landscapeScrollableBounds;
        int frameWidth = frameBounds != null ? frameBounds.width() : 0;
        int frameHeight = frameBounds != null ? frameBounds.height() : 0;
        // Example: with a 400x300 frame, scrollable bounds from (-100,0) to (700,900), and only
        // horizontal scrolling, the content is 800 wide and 300 high (the frame height), and the
        // origin is (-100,0).
        int contentWidth = (scrollableBounds != null && overlay.allowHorizontalScroll) ? scrollableBounds.width() : frameWidth;
        int contentHeight = (scrollableBounds != null && overlay.allowVerticalScroll) ? scrollableBounds.height() : frameHeight;
        int originX = (scrollableBounds != null && overlay.allowHorizontalScroll) ? scrollableBounds.left : 0;
        int originY = (scrollableBounds != null && overlay.allowVerticalScroll) ? scrollableBounds.top : 0;

        // Content size is passed as a multiple of the frame size. In the example this is 800/400 =
        // 2.0 across and 1.0 down. A zero frame size gives 1 so nothing is divided by zero.
        _scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.NONE,
                frameWidth, frameWidth > 0 ? (float) contentWidth / frameWidth : 1f,
                frameHeight, frameHeight > 0 ? (float) contentHeight / frameHeight : 1f);
        _scrollView.setScalingEnabled(false);
        _scrollView.setDoubletapEnabled(false);
        // Scrolling is turned off entirely when neither axis is allowed; indicators are shown only
        // on an allowed axis.
        _scrollView.setScrollingEnabled(overlay.allowHorizontalScroll || overlay.allowVerticalScroll);
        _scrollView.setHorizontalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowHorizontalScroll);
        _scrollView.setVerticalScrollBarEnabled(overlay.showScrollIndicators && overlay.allowVerticalScroll);
        _scrollView.addScrollListener(new ScrollView2D.ScrollListener() {
            @Override
            public void onScrollChanged(View v, int l, int t, int oldl, int oldt) {
                // The first scroll in view counts as a user start of the frame.
                if (!_scrollTracked && _lifecycleDelegate != null
                        && _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW) {
                    _scrollTracked = true;
                    _tracker.trackStart(false);
                }
            }
        });

        // The children, placed in content coordinates.
        List<Overlay> childOverlays = isPortrait ? overlay.portraitChildren : overlay.landscapeChildren;
        for (Overlay childOverlay : childOverlays) {
            IOverlayView child = _overlayFactory.contentForOverlay(context, article, childOverlay, this, orientation);
            Rect rect = _folioViewUtils.getCurrentOverlayBounds(childOverlay, orientation);
            // A skipped child is not added to _children, so it neither blocks readiness nor
            // receives lifecycle calls.
            if (child == null || rect == null) {
                continue;
            }
            _children.add(child);
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rect.width(), rect.height());
            // Converts frame-relative bounds to content coordinates. A child at left 50 with
            // origin x -100 gets a left margin of 150.
            lp.leftMargin = rect.left - originX;
            lp.topMargin = rect.top - originY;
            _scrollView.addView(child.getView(), lp);
            // Chains the trackers, so child events are recorded under this frame.
            if (child.getView() instanceof ITrackableOverlay) {
                ((ITrackableOverlay) child.getView()).getTracker().setParent(_tracker);
            }
            // Hidden until every child is ready.
            child.getLifecycleDelegate().addVisibilityBlocker(_children);
        }
        // If the content starts left of or above the frame, this scrolls so the frame's own
        // position shows first. An origin x of -100 scrolls to x 100. Origins of 0 or more leave
        // the scroll at its start.
        if (originX < 0 || originY < 0) {
            _scrollView.scrollToScaledPosition(Math.max(0, -originX), Math.max(0, -originY));
        }

        // Every override calls super first and then forwards the same call and arguments to each
        // child.
        _lifecycleDelegate = new OverlayLifecycleDelegate(this, _bindingService, signalFactory) {
            @Override
            public void onInView() {
                // Read before super.onInView updates _state. A repeated onInView while already in
                // view then neither clears _scrollTracked nor counts another view, though the
                // children still get the call.
                boolean entering = _state != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onInView();
                }
                if (entering) {
                    // Cleared so the first scroll of this new visit is tracked again.
                    _scrollTracked = false;
                    _tracker.trackView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onNear(subPriority, location);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                super.onFar(subPriority, location);
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFar(subPriority, location);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onExitFar();
                }
                // Runs after the children have been told to leave the far range.
                _readyHandler.setEnabled(false);
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();
                for (IContent child : _children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(Object sender, int newVisibility) {
                // Uses a token separate from the readiness token, so lifting one blocker never
                // removes the other. The children are updated before the frame's own visibility.
                for (IContent child : _children) {
                    if (newVisibility == View.VISIBLE) {
                        child.getLifecycleDelegate().removeVisibilityBlocker(_ownVisibilityToken);
                    } else {
                        child.getLifecycleDelegate().addVisibilityBlocker(_ownVisibilityToken);
                    }
                }
                super.setContentVisibility(sender, newVisibility);
            }
        };

        // Ready (FULL) when every child is, at once when there are none.
        _readyHandler = new ContentReadyHandler(this, _children, new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object key) {
                // Removes the same token, _children, that the constructor loop added to each
                // child.
                for (IContent child : _children) {
                    child.getLifecycleDelegate().removeVisibilityBlocker(_children);
                }
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object key) {
                for (IContent child : _children) {
                    // Puts the readiness blocker back on every child and drops the frame's ready
                    // state to NONE.
                    child.getLifecycleDelegate().addVisibilityBlocker(_children);
                }
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.FULL, _threadUtils);

        DpsLog.v(DpsLogCategory.OVERLAYS, "ScrollableFrameOverlayView %s: %d children, content %dx%d", overlay.id, _children.size(), contentWidth, contentHeight);
    }

    ////////////////////////////
    // IOverlayDataStore      //
    ////////////////////////////

    @Override
    public void storeDataForOverlay(Overlay overlay, Object data) {
        // A null value removes the entry.
        if (data != null) {
            _childData.put(overlay, data);
        } else {
            _childData.remove(overlay);
        }
    }

    @Override
    public Object retrieveDataForOverlay(Overlay overlay) {
        // Null for an overlay that never stored data or whose data was cleared.
        return _childData.get(overlay);
    }

    ////////////////////////////
    // IBindableOverlayView   //
    ////////////////////////////

    @Override
    public Signal<Event> getEventSignal() {
        return _eventSignal;
    }

    @Override
    public Signal<PropertyChange> getPropertyChangeSignal() {
        return _propertyChangeSignal;
    }

    @Override
    public void registerChildrenForBinding(OverlayBindingActionService actionService) {
        for (IContent child : _children) {
            // The cast holds because every child was added as the IOverlayView returned by
            // contentForOverlay.
            IOverlayView childOverlay = (IOverlayView) child;
            // Registers with article, overlay and view; unregistering needs only article and
            // overlay.
            actionService.registerOverlay(childOverlay.getArticle(), childOverlay.getData(), childOverlay.getView());
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService actionService) {
        for (IContent child : _children) {
            IOverlayView childOverlay = (IOverlayView) child;
            actionService.unregisterOverlay(childOverlay.getArticle(), childOverlay.getData());
        }
    }

    @Override
    public void handleMatch(MatchOverlayBinding matchBinding, boolean isMatch) {
        // A scrollable frame has no attribute a match binding could set.
    }

    ////////////////////////////
    // IOverlayView, IContent //
    ////////////////////////////

    @Override
    public Overlay getData() {
        return _overlay;
    }

    @Override
    public Article getArticle() {
        return _article;
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public OverlayTracker getTracker() {
        return _tracker;
    }

    @Override
    public boolean setLayerType(int layerType) {
        boolean success = false;
        for (IContent child : _children) {
            // The child call comes before || so every child gets the layer type even after one
            // succeeds. For results false, true, false the answer is true; with no children it is
            // false.
            success = child.setLayerType(layerType) || success;
        }
        return success;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // The sum over the children only. With no children it is 0.
        int estimate = 0;
        for (IContent child : _children) {
            estimate += child.getMemoryEstimate(state);
        }
        return estimate;
    }

    ////////////////////////////
    // IScalableContent       //
    ////////////////////////////

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean force) {
        // Scaling is applied to the inner scroll view, which holds the children.
        _scrollView.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, force);
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean force) {
        // The inner scroll view works out its children's viewports from its own scroll position.
        _scrollView.setViewportWhenScaled(viewport, force);
    }
}

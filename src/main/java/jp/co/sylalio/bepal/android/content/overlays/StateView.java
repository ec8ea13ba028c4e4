/*
 * Groups the child overlays that make up one state of a multi-state overlay into a single view
 * that can be scaled. The lifecycle delegate creates the children on the first onInView, onNear,
 * onFar or onOutside callback and then passes each lifecycle event on to every child. Each child's
 * visibility carries two blockers. One is keyed by the `_children` list and stays until the
 * full-ready handler shows the children. The other is keyed by this view and is held while the
 * view is invisible. Scaling calls store the factor and viewport and pass them to scalable
 * children, and onMeasure and onLayout multiply each child's stored unscaled bounds by
 * `_scalingFactor`.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;
import java.util.List;

import jp.co.sylalio.bepal.android.analytics.overlays.ITrackableOverlay;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.content.ContentReadyHandler;
import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.content.IScalableContent;
import jp.co.sylalio.bepal.android.content.LoadPriority;
import jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegate;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.MultiStateOverlay;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * A wrapper for the set of overlays making up a state.
 */
public class StateView extends ViewGroup implements IContent, IScalableContent {
    /**
     * These hold the last values passed to setScalingFactor or setViewportWhenScaled. They start
     * at 1.0 and a null viewport. addView applies them so that children added later match the
     * current zoom.
     */
    private float _anchorScalingFactor = 1.0f;
    private float _scalingFactor = 1.0f;
    private Rect _childViewport = null;

    private final Article _article;
    private final MultiStateOverlay.State _overlay;
    private final Orientation _orientation;
    OverlayFactory _overlayFactory;
    FolioViewUtils _folioViewUtils;
    ThreadUtils _threadUtils;
    private final OverlayTracker _parentTracker;

    /**
     * Set on the first call to initializeChildOverlays so the children are created only once. It
     * is set before any child is built, so a failure partway through is not retried.
     */
    private boolean _isLoaded = false;

    /**
     * Holds only the non-null children from the factory, in overlay order. The list object itself
     * is also the key for the readiness visibility blocker.
     */
    private final List<IContent> _children;
    private final ContentLifecycleDelegate _lifecycleDelegate;

    /**
     * Returns the id of the state this view shows.
     */
    public String getName() {
        return _overlay.id;
    }

    /**
     * Both stay null unless initialization creates at least one child.
     */
    private ContentReadyHandler _partialReadyHandler = null;
    private ContentReadyHandler _fullReadyHandler = null;

    /**
     * The data store is not kept in a field. Only the anonymous delegate below captures it, for
     * the lazy child creation on the first positioning callback.
     */
    StateView(Context context,
              Article article,
              final MultiStateOverlay.State overlay,
              final IOverlayDataStore store,
              Orientation orientation,
              OverlayFactory factory,
              FolioViewUtils folioViewUtils,
              ThreadUtils threadUtils,
              OverlayTracker tracker,
              SignalFactory signalFactory
    ) {
        super(context);

        _article = article;
        _overlay = overlay;
        _orientation = orientation;
        _overlayFactory = factory;
        _folioViewUtils = folioViewUtils;
        _threadUtils = threadUtils;
        _parentTracker = tracker;

        _children = new ArrayList<IContent>();

        // Set up lifecycle and visibility control.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, LoadPriority.ContentType.OVERLAY, signalFactory) {
            @Override
            public void onInView() {
                super.onInView();

                DpsLog.v(DpsLogCategory.MSO, "StateView onInView() article:%s, state:%s", _article.getId(), _overlay.id);
                // The children are created before the loop, so the first callback already reaches
                // them. Later callbacks find `_isLoaded` set and return at once.
                initializeChildOverlays(store);

                for (IContent child : StateView.this._children) {
                    child.getLifecycleDelegate().onInView();
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation currentWindow) {
                super.onNear(subPriority, currentWindow);

                DpsLog.v(DpsLogCategory.MSO, "StateView onNear(%d) article:%s, state:%s", subPriority, _article.getId(), _overlay.id);
                initializeChildOverlays(store);

                for (IContent child : StateView.this._children) {
                    child.getLifecycleDelegate().onNear(subPriority, currentWindow);
                }
            }

            @Override
            public void onFar(int subPriority, WindowLocation currentWindow) {
                super.onFar(subPriority, currentWindow);

                DpsLog.v(DpsLogCategory.MSO, "StateView onFar(%d) article:%s, state:%s", subPriority, _article.getId(), _overlay.id);
                // onFar and onOutside also trigger creation, so even a state first seen outside
                // the window builds its children.
                initializeChildOverlays(store);

                for (IContent child : StateView.this._children) {
                    child.getLifecycleDelegate().onFar(subPriority, currentWindow);
                }
            }

            @Override
            public void onOutside() {
                super.onOutside();

                DpsLog.v(DpsLogCategory.MSO, "StateView onOutside() article:%s, state:%s", _article.getId(), _overlay.id);
                initializeChildOverlays(store);

                for (IContent child : StateView.this._children) {
                    child.getLifecycleDelegate().onOutside();
                }
            }

            @Override
            public void onExitFar() {
                super.onExitFar();

                // onExitFar, onFocus and onUnfocus do not create children. Before the first
                // positioning callback `_children` is empty, so these reach no child.
                DpsLog.v(DpsLogCategory.MSO, "StateView onExitFar() article:%s, state:%s", _article.getId(), _overlay.id);

                for (IContent child : StateView.this._children) {
                    child.getLifecycleDelegate().onExitFar();
                }
            }

            @Override
            public void onFocus() {
                super.onFocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onFocus() article:%s, state:%s", _article.getId(), _overlay.id);

                for (IContent child : StateView.this._children) {
                    child.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                super.onUnfocus();

                DpsLog.v(DpsLogCategory.MSO, "StateView onUnfocus() article:%s, state:%s", _article.getId(), _overlay.id);

                for (IContent child : StateView.this._children) {
                    child.getLifecycleDelegate().onUnfocus();
                }
            }

            /**
             * Show or hide the view. If shown, removes this view's visibility blocker from the children.
             *
             * @param sender the object initiating the update.
             * @param newVisibility one of {@link View#VISIBLE} or {@link View#INVISIBLE}
             */
            @Override
            protected void setContentVisibility(Object sender, int newVisibility) {
                // This blocker is keyed by the StateView. It is separate from the `_children` key
                // used for readiness, so hiding the state and waiting for readiness are added and
                // removed independently. The children are updated before the superclass records
                // the new visibility.
                switch (newVisibility) {
                    case View.VISIBLE:
                        for (IContent child : StateView.this._children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this);
                        }
                        break;

                    case View.INVISIBLE:
                        for (IContent child : StateView.this._children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this);
                        }
                        break;

                    default:
                        // Any value other than VISIBLE or INVISIBLE, such as GONE, is rejected.
                        throw new IllegalStateException("Unhandled visibility type: " + newVisibility);
                }

                super.setContentVisibility(sender, newVisibility);
            }
        };
    }

    /**
     * Create and lay out the child overlays. Runs only once, on the first lifecycle callback
     * that needs the children.
     */
    private synchronized void initializeChildOverlays(IOverlayDataStore dataStore) {
        // The method is synchronized, so the check and the flag update cannot interleave between
        // threads.
        if (_isLoaded) {
            return;
        }
        _isLoaded = true;

        final boolean isPortrait = (_orientation == Orientation.PORTRAIT);
        // The child list depends on the orientation fixed at construction. A null list means the
        // state has no children.
        List<Overlay> childOverlays = isPortrait ? _overlay.portraitChildren : _overlay.landscapeChildren;
        if (childOverlays != null) {
            for (Overlay childOverlay : childOverlays) {
                final IOverlayView child = _overlayFactory.contentForOverlay(getContext(), _article,
                        childOverlay, dataStore, _orientation);
                // The factory can return null for an overlay. That overlay is skipped and is
                // neither tracked nor laid out.
                if (child == null) {
                    continue;
                }

                _children.add(child);

                final View childView = child.getView();
                final Rect rect = _folioViewUtils.getCurrentOverlayBounds(childOverlay, _orientation);
                // The layout params store the unscaled bounds as width, height, left margin and
                // top margin. onMeasure and onLayout scale them later. For example, left 100, top
                // 50, width 200 and height 80 at factor 1.5 give a layout of 150, 75, 450, 195.
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(rect.width(), rect.height());
                lp.leftMargin = rect.left;
                lp.topMargin = rect.top;
                // ViewGroup.addView(View, LayoutParams) routes to the addView(View, int,
                // LayoutParams) override below, so each child receives the current scaling factor
                // as it is added.
                addView(childView, lp);

                // Link the child's tracker to the parent tracker.
                if (childView instanceof ITrackableOverlay) {
                    ITrackableOverlay trackableChild = (ITrackableOverlay) childView;
                    // Links the child's tracker to the tracker passed to this state, so the
                    // child's analytics sit under the parent overlay.
                    trackableChild.getTracker().setParent(_parentTracker);
                }
            }
        }

        // If there are no overlays, report content ready state and exit.
        if (_children.isEmpty()) {
            // With no children there is nothing to wait for. The state reports FULL at once and no
            // ready handlers are created.
            _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            return;
        }

        // Block the children's visibility until they are all fully ready.
        for (IContent child : _children) {
            // Every child starts hidden under the blocker keyed by the `_children` list. Only the
            // full-ready handler below removes it.
            child.getLifecycleDelegate().addVisibilityBlocker(_children);
        }

        // The state's own ready state follows this handler, which is built with the PARTIAL level.
        // Its show callback sets this view to FULL and its hide callback sets it to NONE.
        _partialReadyHandler = new ContentReadyHandler(this,
                _children,
                new ContentReadyHandler.ContentReadyListener() {

                    @Override
                    public void onShowContent(Object sender) {
                        StateView.this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                    }

                    @Override
                    public void onHideContent(Object sender) {
                        StateView.this._lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                    }
                },
                IContentLifecycle.ReadyState.PARTIAL,
                _threadUtils);

        // This handler, built with the FULL level, changes only child visibility. It removes or
        // re-adds the `_children`-keyed blocker added above.
        _fullReadyHandler = new ContentReadyHandler(this,
                _children,
                new ContentReadyHandler.ContentReadyListener() {

                    @Override
                    public void onShowContent(Object sender) {
                        for (IContent child : StateView.this._children) {
                            child.getLifecycleDelegate().removeVisibilityBlocker(StateView.this._children);
                        }
                    }

                    @Override
                    public void onHideContent(Object sender) {
                        for (IContent child : StateView.this._children) {
                            child.getLifecycleDelegate().addVisibilityBlocker(StateView.this._children);
                        }
                    }
                },
                IContentLifecycle.ReadyState.FULL,
                _threadUtils);
    }

    void registerChildrenForBinding(OverlayBindingActionService bindingService) {
        for (IContent child : _children) {
            // The cast holds because only factory results of type IOverlayView are added. Before
            // initialization the list is empty and nothing is registered.
            IOverlayView childOverlay = (IOverlayView)child;
            bindingService.registerOverlay(childOverlay.getArticle(), childOverlay.getData(), childOverlay.getView());
        }
    }

    void unregisterChildrenForBinding(OverlayBindingActionService bindingService) {
        for (IContent child : _children) {
            // Unregisters by the same article and data used for registration. It must run on the
            // same children to match the earlier registrations.
            IOverlayView childOverlay = (IOverlayView)child;
            bindingService.unregisterOverlay(childOverlay.getArticle(), childOverlay.getData());
        }
    }

    ///////////////////
    // IContent APIs //
    ///////////////////

    @Override
    public ContentLifecycleDelegate getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Returns true if any child accepted the layer type and false when there are no children.
        boolean success = false;

        for (IContent child : _children) {
            IOverlayView childOverlay = (IOverlayView)child;
            // The child call sits on the left of `||`, so it runs for every child even after one
            // has succeeded.
            success = childOverlay.setLayerType(layerType) || success;
        }

        return success;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Sums the children's estimates. Before the children are created this is 0.
        int estimate = 0;

        for (IContent child : _children) {
            estimate += child.getMemoryEstimate(state);
        }

        return estimate;
    }

    ///////////////////
    // ViewGroup APIs //
    ///////////////////

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean animate) {
        // Only the factor is compared, using exact float equality. A call with the same factor but
        // a new anchor factor or viewport changes nothing.
        if (scalingFactor == _scalingFactor) {
            return;
        }

        _anchorScalingFactor = anchorScalingFactor;
        _childViewport = viewport;
        _scalingFactor = scalingFactor;

        // Walks the actual view children rather than `_children`. Both hold the same views, since
        // addView is called only during initialization.
        final int childCounnt = getChildCount();
        for (int i = 0; i < childCounnt; i++) {
            final View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                IScalableContent scalableChild = (IScalableContent) child;
                scalableChild.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, animate);
            }
        }

        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animate) {
        // The viewport is stored even when the factor is unchanged, so children added later
        // receive it through addView.
        _childViewport = viewport;
        final int childCounnt = getChildCount();
        for (int i = 0; i < childCounnt; i++) {
            final View child = getChildAt(i);
            if (child instanceof IScalableContent) {
                IScalableContent scalableChild = (IScalableContent) child;
                scalableChild.setViewportWhenScaled(_childViewport, animate);
            }
        }

        requestLayout();
    }

    /**
     * Overrides the ViewGroup method to set the correct scaling factor for the child overlay.
     *
     * @param child views to add
     * @param index index for insertion
     * @param params layout for the child
     */
    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Applies the stored scale, with animation enabled, before the child is attached.
        if (child instanceof IScalableContent) {
            IScalableContent scalableChild = (IScalableContent)child;
            scalableChild.setScalingFactor(_anchorScalingFactor, _scalingFactor, _childViewport, true);
        }

        super.addView(child, index, params);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each child is measured at exactly its unscaled size times the factor. For example, a
        // width of 200 at factor 1.5 measures 300.
        for (IContent child : _children) {
            View childView = child.getView();

            LayoutParams childLayout = childView.getLayoutParams();
            int scaledWidth = Math.round(_scalingFactor * childLayout.width);
            int scaledHeight = Math.round(_scalingFactor * childLayout.height);
            childView.measure(
                    MeasureSpec.makeMeasureSpec(scaledWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(scaledHeight, MeasureSpec.EXACTLY));
        }

        // This view's own size comes from the parent overlay's bounds scaled by the same factor,
        // not from the extent of its children.
        Rect rect = _folioViewUtils.getCurrentOverlayBounds(_overlay.parent, _orientation);
        int scaledWidth = Math.round(_scalingFactor * rect.width());
        int scaledHeight = Math.round(_scalingFactor * rect.height());

        setMeasuredDimension(scaledWidth, scaledHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (IContent child : _children) {
            View childView = child.getView();
            // GONE children are skipped. Children whose params are not RelativeLayout params are
            // also left without a layout here.
            if (childView.getVisibility() == View.GONE) {
                continue;
            }

            ViewGroup.LayoutParams childViewLayout = childView.getLayoutParams();
            if (childViewLayout instanceof RelativeLayout.LayoutParams) {
                RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) childViewLayout;

                // Scale the child's unscaled layout by the current scaling factor.
                int scaledLeft = Math.round(_scalingFactor * layout.leftMargin);
                // The right and bottom edges come from the unscaled far edge, not from scaled left
                // plus scaled width. Two children that share an unscaled edge therefore round to
                // the same pixel.
                int scaledRight = Math.round(_scalingFactor * (layout.leftMargin + layout.width));
                int scaledTop = Math.round(_scalingFactor * layout.topMargin);
                int scaledBottom = Math.round(_scalingFactor * (layout.topMargin + layout.height));
                childView.layout(scaledLeft, scaledTop, scaledRight, scaledBottom);
            }
        }
    }

    /**
     * Resets the view's alpha to fully opaque.
     */
    void resetToInitialState() {
        // Only alpha is restored. Scaling, children and ready state keep their current values.
        setAlpha(1.0f);
    }
}

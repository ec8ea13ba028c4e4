/*
 * Stacks up to three content views in one ViewGroup: an optional background, a required foreground
 * and an optional viewport. It fades the foreground in once the foreground reports FULL readiness.
 * Lifecycle events on this view's delegate are forwarded to each child, and ready signals from the
 * foreground and background feed updateReadyState, which derives this view's own state. A
 * foreground readiness change adds or removes this view as a visibility blocker, and a successful
 * removal posts the crossfade. The crossfade must run on the UI thread and waits for attach when
 * no handler exists yet.
 */
package jp.co.sylalio.bepal.android.content;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegate;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.UiUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public class CrossfadeView extends ViewGroup implements IContent, IScalableContent, OnImmediateScreenChangeListener {

    /**
     * Created in the constructor. Its overrides forward each event to the children before the base
     * handling runs.
     */
    protected final ContentLifecycleDelegate _lifecycleDelegate;

    protected final IContent _backgroundView;
    protected final IContent _foregroundView;
    /**
     * When present it must implement IScalableContent; the constructor rejects it otherwise.
     */
    protected final IContent _viewportView;

    /**
     * Fade length in milliseconds. Zero or less skips the animation and clears the crossfade flag
     * at once.
     */
    private final int _crossfadeDuration;

    private final Signal.Handler<IContent> _foregroundReadyHandler;
    /**
     * Stays null when there is no background view.
     */
    private Signal.Handler<IContent> _backgroundReadyHandler = null;
    /**
     * Null when there is no background, since its only job is to toggle the background's blocker.
     */
    private final Signal.Handler<Integer> _foregroundChangingVisibilityHandler;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Set when a crossfade is requested off the UI thread before the view has a handler;
     * onAttachedToWindow consumes it. Its monitor also guards the handler check against attach.
     */
    private final AtomicBoolean _needsCrossfadeOnAttach = new AtomicBoolean(false);
    /**
     * True from a crossfade request until the fade ends or is cancelled. While it is true, the
     * foreground turning VISIBLE does not block the background, so the background stays under the
     * fading foreground.
     */
    private final AtomicBoolean _crossfadeToForegroundInitiated = new AtomicBoolean(false);
    /**
     * One shared instance, so every post runs the same crossfade entry point.
     */
    private final Runnable _crossfadeRunnable = new Runnable() {
        @Override
        public void run() {
            crossfadeToForegroundView();
        }
    };

    /**
     * Last applied viewport scale. It starts at 1.0, so an unforced call with 1.0 does nothing.
     */
    private float _viewportViewScale = 1.0f;
    /**
     * This view's bounds in its parent, refilled before each viewport computation.
     */
    private final Rect _viewPositionRect = new Rect(0, 0, 0, 0);
    /**
     * Receives the viewport rect mapped into this view's bounds, which is then handed to the
     * viewport child.
     */
    private final Rect _viewportRect = new Rect(0, 0, 0, 0);

    public CrossfadeView(Context context,
                         LoadPriority.ContentType contentType,
                         IContent backgroundView,
                         IContent foregroundView,
                         IContent viewportView,
                         SignalFactory signalFactory,
                         int crossfadeDuration) {
        super(context);
        ((MainApplication) context.getApplicationContext()).getApplicationGraph().inject(this);

        if (foregroundView == null) {
            throw new IllegalArgumentException("Foreground view was null");
        }

        if (viewportView != null && !(viewportView instanceof IScalableContent)) {
            throw new IllegalArgumentException("Viewport view must implement IScalableContent");
        }

        _backgroundView = backgroundView;
        _foregroundView = foregroundView;
        _viewportView = viewportView;
        _crossfadeDuration = crossfadeDuration;

        // Each override forwards to the background, foreground and viewport in that order,
        // skipping absent ones, then runs the base behaviour.
        _lifecycleDelegate = new ContentLifecycleDelegate(this, contentType, signalFactory) {
            @Override
            public void onInView() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onInView();
                }
                _foregroundView.getLifecycleDelegate().onInView();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onInView();
                }

                super.onInView();
            }

            @Override
            public void onNear(int subPriority, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onNear(subPriority, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onNear(subPriority, windowLocation);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onNear(subPriority, windowLocation);
                }

                super.onNear(subPriority, windowLocation);
            }

            @Override
            public void onFar(int subPriority, WindowLocation windowLocation) {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onFar(subPriority, windowLocation);
                }
                _foregroundView.getLifecycleDelegate().onFar(subPriority, windowLocation);
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onFar(subPriority, windowLocation);
                }
                // Re-derives this view's ready state after the children have handled onFar.
                updateReadyState();

                super.onFar(subPriority, windowLocation);
            }

            @Override
            public void onOutside() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onOutside();
                }
                _foregroundView.getLifecycleDelegate().onOutside();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onOutside();
                }
                // Leaving the window resets this view to NONE whatever the children's states are.
                setReadyState(ReadyState.NONE);
                super.onOutside();
            }

            @Override
            public void onExitFar() {
                if (_backgroundView != null) {
                    _backgroundView.getLifecycleDelegate().onExitFar();
                }
                _foregroundView.getLifecycleDelegate().onExitFar();
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().onExitFar();
                }
                setReadyState(ReadyState.NONE);
                super.onExitFar();
            }

            @Override
            public boolean addVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().addVisibilityBlocker(blocker);
                }

                return _foregroundView.getLifecycleDelegate().addVisibilityBlocker(blocker);
            }

            @Override
            public boolean removeVisibilityBlocker(Object blocker) {
                if (_viewportView != null) {
                    _viewportView.getLifecycleDelegate().removeVisibilityBlocker(blocker);
                }

                // When this removal unblocks the foreground, it starts fading in. With a fade, the
                // flag is set beforehand so the VISIBLE handler leaves the background shown under it.
                final boolean wasInitiated = _crossfadeDuration > 0
                        ? _crossfadeToForegroundInitiated.getAndSet(true) : _crossfadeToForegroundInitiated.get();
                // True means the removal took effect, and the crossfade is started. For example,
                // with a 300 ms fade and the flag previously false, the flag stays true and the
                // fade runs.
                if (_foregroundView.getLifecycleDelegate().removeVisibilityBlocker(blocker)) {
                    postCrossfadeToForegroundView();
                    return true;
                }

                // The foreground stayed blocked, so the earlier flag value is restored; otherwise
                // a crossfade would be marked as started without running.
                _crossfadeToForegroundInitiated.set(wasInitiated);
                return false;
            }
        };

        _foregroundReadyHandler = new Signal.Handler<IContent>() {
            @Override
            public void onDispatch(IContent source) {
                // Anything short of FULL cancels a pending or running fade. It then blocks this
                // view's delegate, which also blocks the viewport and foreground.
                if (source.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
                    postCancelCrossfadeToForegroundView();
                    _lifecycleDelegate.addVisibilityBlocker(CrossfadeView.this);
                } else {
                    // Reaching FULL removes that blocker, and through the override above this can
                    // start the crossfade.
                    _lifecycleDelegate.removeVisibilityBlocker(CrossfadeView.this);
                }
                updateReadyState();
            }
        };

        _foregroundView.getLifecycleDelegate().addReadyToDisplayHandler(_foregroundReadyHandler);

        if (_backgroundView != null) {
            // Added first, so it is the lowest child and drawn under the foreground and viewport.
            addView(_backgroundView.getView(), -1);

            _backgroundReadyHandler = new Signal.Handler<IContent>() {
                @Override
                public void onDispatch(IContent source) {
                    updateReadyState();
                }
            };

            _backgroundView.getLifecycleDelegate().addReadyToDisplayHandler(_backgroundReadyHandler);

            _foregroundChangingVisibilityHandler = new Signal.Handler<Integer>() {
                @Override
                public void onDispatch(Integer source) {
                    // Keeps the background's blocker in step with the foreground. INVISIBLE
                    // unblocks the background, and VISIBLE blocks it unless a fade is in progress.
                    // Other values such as GONE are ignored.
                    switch (source) {
                        case View.INVISIBLE: {
                            _backgroundView.getLifecycleDelegate().removeVisibilityBlocker(CrossfadeView.this);
                            break;
                        }
                        case View.VISIBLE: {
                            if (!_crossfadeToForegroundInitiated.get()) {
                                _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                            }
                            break;
                        }
                    }
                }
            };

            _foregroundView.getLifecycleDelegate().getChangingVisibilitySignal().add(_foregroundChangingVisibilityHandler);
        } else {
            _foregroundChangingVisibilityHandler = null;
        }

        // Added after the background and before the viewport, so the viewport, when present, is
        // the topmost child.
        addView(_foregroundView.getView(), -1);

        if (_viewportView != null) {
            addView(_viewportView.getView(), -1);
        }
    }

    @Override
    public IContentLifecycle getLifecycleDelegate() {
        return _lifecycleDelegate;
    }

    @Override
    public void onImmediateScreenEnter() {
        // The background gets the screen-enter call only while the foreground is not FULL.
        if (_backgroundView instanceof OnImmediateScreenChangeListener &&
                _foregroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.FULL) {
            ((OnImmediateScreenChangeListener) _backgroundView).onImmediateScreenEnter();
        }
    }

    @Override
    public void onImmediateScreenExit() {
    }

    /**
     * Foreground FULL or PARTIAL passes through unchanged. Foreground NONE yields PARTIAL if a
     * background exists and is not NONE, and NONE otherwise. For example, foreground NONE with
     * background FULL gives PARTIAL.
     */
    private void updateReadyState() {
        switch (_foregroundView.getLifecycleDelegate().getReadyState()) {
            case FULL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
                break;
            case PARTIAL:
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                break;
            case NONE:
                if (_backgroundView != null && _backgroundView.getLifecycleDelegate().getReadyState() != IContentLifecycle.ReadyState.NONE) {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.PARTIAL);
                } else {
                    _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
                }
                break;
        }
    }

    private void postCrossfadeToForegroundView() {
        // The flag is marked before dispatching, so a cancel arriving in between can clear it and
        // stop the posted run.
        _crossfadeToForegroundInitiated.set(true);

        if (_threadUtils.isMainThread()) {
            crossfadeToForegroundView();
        } else {
            // This holds the same monitor as onAttachedToWindow, so a request is either posted now
            // or found by attach, never lost in between.
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(true);
                } else {
                    _threadUtils.postOnUiThread(_crossfadeRunnable, 0L, true);
                }
            }
        }
    }

    private void crossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        // A cancel that ran after the post cleared this flag, so the late runnable exits here.
        if (!_crossfadeToForegroundInitiated.get()) {
            return;
        }

        if (_crossfadeDuration > 0) {
            // Fades the foreground from transparent to opaque, and fill-after keeps it opaque once
            // the animation ends.
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            alphaAnimation.setDuration(_crossfadeDuration);
            alphaAnimation.setFillAfter(true);
            alphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    if (_backgroundView != null) {
                        // Once the foreground is fully opaque, the background is blocked again.
                        _backgroundView.getLifecycleDelegate().addVisibilityBlocker(CrossfadeView.this);
                    }
                    _crossfadeToForegroundInitiated.set(false);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // Pins the start to the current animation clock, so the duration counts from now.
            alphaAnimation.setStartTime(AnimationUtils.currentAnimationTimeMillis());

            _foregroundView.getView().setAnimation(alphaAnimation);
        } else {
            // Without a fade there is nothing to wait for, so the flag is cleared straight away.
            _crossfadeToForegroundInitiated.set(false);
        }
    }

    /**
     * Mirrors postCrossfadeToForegroundView. On the UI thread it runs directly; when attached it
     * posts through this view's handler; when not attached it only drops a parked crossfade
     * request.
     */
    private void postCancelCrossfadeToForegroundView() {

        if (_threadUtils.isMainThread()) {
            cancelCrossfadeToForegroundView();
        } else {
            synchronized (_needsCrossfadeOnAttach) {
                if (getHandler() == null) {
                    _needsCrossfadeOnAttach.set(false);
                } else {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            cancelCrossfadeToForegroundView();
                        }
                    });
                }
            }
        }
    }

    private void cancelCrossfadeToForegroundView() {
        if (!_threadUtils.isMainThread()) {
            throw new RuntimeException("Crossfading must be performed on the ui thread");
        }

        // The flag is reset in every case, but the animation is cleared only when a crossfade had
        // been marked initiated.
        if (_crossfadeToForegroundInitiated.getAndSet(false)) {
            _foregroundView.getView().clearAnimation();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        // Runs a crossfade requested while unattached, under the same monitor used by the posting
        // methods.
        synchronized (_needsCrossfadeOnAttach) {
            if (_needsCrossfadeOnAttach.getAndSet(false)) {
                // A negative duration discards the parked request, while zero still takes the
                // no-fade path.
                if (_crossfadeDuration >= 0) {
                    postCrossfadeToForegroundView();
                }
            }
        }
    }

    @Override
    public void setScalingFactor(float scaleFitToScreen, float viewportScale, Rect finalViewportRect, boolean force) {
        // Serialised with setViewportWhenScaled, which shares the scratch rects.
        synchronized (this) {
            // Unchanged scales are skipped unless forced; for example, a stored 2.0 with
            // viewportScale 2.0 and force false does nothing. Nonpositive scales are ignored even
            // when forced.
            if (force || viewportScale != _viewportViewScale) {
                if (viewportScale > 0f) {
                    _viewportViewScale = viewportScale;

                    // The background and foreground get a null rect. Only the viewport child
                    // receives finalViewportRect, mapped into this view's coordinates.
                    if (_backgroundView != null) {
                        ((IScalableContent) _backgroundView).setScalingFactor(scaleFitToScreen, viewportScale, null, force);
                    }
                    ((IScalableContent) _foregroundView).setScalingFactor(scaleFitToScreen, viewportScale, null, force);

                    if (_viewportView != null) {
                        _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                        UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, finalViewportRect, _viewportRect);

                        ((IScalableContent) _viewportView).setScalingFactor(scaleFitToScreen, viewportScale, _viewportRect, force);
                    }

                    // The children may resize for the new scale, so a new layout pass is
                    // requested.
                    requestLayout();
                }
            }
        }
    }

    @Override
    public void setViewportWhenScaled(Rect finalViewportRect, boolean force) {
        synchronized (this) {
            // Only the viewport child is updated; without one this call does nothing.
            if (_viewportView != null) {
                _viewPositionRect.set(getLeft(), getTop(), getRight(), getBottom());
                UiUtils.setChildViewportRectRelativeToParentViewportRect(_viewPositionRect, finalViewportRect, _viewportRect);

                ((IScalableContent) _viewportView).setViewportWhenScaled(_viewportRect, force);
            }
        }
    }

    @Override
    public View getView() {
        return this;
    }

    @Override
    public boolean setLayerType(int layerType) {
        // Returns false and changes no layer on this view or its children.
        return false;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState lifecycleState) {
        // Sums the children's estimates for the given state. For example, foreground 100 plus
        // background 40 with no viewport gives 140.
        int estimate = _foregroundView.getMemoryEstimate(lifecycleState);

        if (_backgroundView != null) {
            estimate += _backgroundView.getMemoryEstimate(lifecycleState);
        }

        if (_viewportView != null) {
            estimate += _viewportView.getMemoryEstimate(lifecycleState);
        }

        return estimate;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The spec sizes are taken whatever the mode, so this view always claims the full space
        // offered.
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int height = MeasureSpec.getSize(heightMeasureSpec);

        setMeasuredDimension(width, height);

        for (int i = 0; i < getChildCount(); ++i) {
            final View child = getChildAt(i);

            // Each child may be at most this view's size. For example, 1080x1920 gives AT_MOST
            // specs of 1080 and 1920.
            final int widthSpec = MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST);
            final int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST);
            child.measure(widthSpec, heightSpec);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int width = getWidth();
        final int height = getHeight();

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != View.GONE) {
                // Every child that is not GONE fills this view's full bounds, so the children
                // overlap in the order they were added.
                child.layout(0, 0, width, height);
            }
        }
    }
}

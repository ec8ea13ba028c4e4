/*
 * Stacks one full-size child view per overlay state and shows at most one at a time, hiding the
 * others with a visibility blocker keyed on this view. Binding actions arrive through
 * executeAction, are posted to the UI thread and are dispatched in runAction to showState,
 * showNextState, a reset or a PlaySlideshowTask that steps through the states on a timer. The
 * lifecycle delegate passes every lifecycle call on to all states, applies the selection blockers
 * once the states' children exist, and on exit-far writes the shown state's name to the data
 * store, which the constructor reads back. The gesture listener turns flings, and drags past a
 * fifth of the overlay, into one-state swipes. _currentState, _isHidden, _animator and
 * _slideshowTask are the state shared by these paths.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import jp.co.sylalio.bepal.android.analytics.overlays.ITrackableOverlay;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.content.ContentReadyHandler;
import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.content.IScalableContent;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.content.overlays.binding.IBindableOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.binding.IOverlayActionTarget;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.ChangeStateOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.IOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.MatchOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.MultiStateOverlay;
import jp.co.sylalio.bepal.android.foliomodel.NextStateOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.PauseOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.PlaySlideshowOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.ResetOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.SetPropertyOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.StopOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnDoubleTapListener;
import jp.co.sylalio.bepal.android.folioview.gesture.HasOnGestureListener;
import jp.co.sylalio.bepal.android.folioview.gesture.OnGestureListener;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * A multi-state object (also used for slideshows): one StateView per state of the overlay, of which
 * at most one is shown at a time. States change through binding actions (change state, next or
 * previous state, slideshow, reset, set property), match bindings on the "state" property and
 * swipes, and crossfade through a SlideshowAnimator.
 *
 * Every state that is not shown carries this view as a visibility blocker. The id of the shown state
 * is sent as the "state" property on the property change signal and kept in the data store.
 */
public class MultiStateOverlayView extends ViewGroup implements IBindableOverlayView,
                                                               IOverlayActionTarget,
                                                               ITrackableOverlay,
                                                               IScalableContent,
                                                               HasOnGestureListener,
                                                               HasOnDoubleTapListener {

    /**
     * Name of the property this overlay reports and accepts (SetProperty, match bindings).
     */
    public static final String STATE_PROPERTY = "state";

    /**
     * Minimum fling speed, in pixels per second, that counts as a swipe.
     */
    private static final float SWIPE_MIN_VELOCITY = 300f;

    private final Article _article;
    private final MultiStateOverlay _overlay;
    /**
     * Keeps the shown state's name from onExitFar until the next construction of a view for the
     * same overlay.
     */
    private final IOverlayDataStore _dataStore;
    private final SignalFactory _signalFactory;
    private final ThreadUtils _threadUtils;
    private final ActivityLifecycleService _activityLifecycleService;
    private final PlaySlideshowTaskFactory _slideshowTaskFactory;
    /**
     * Built with OverlayType.SLIDESHOW and handed to every StateView, so the states report through
     * the same tracker.
     */
    private final OverlayTracker _tracker;

    /**
     * Carries the "state" value on every state change, and also relays SetProperty actions for
     * other property names.
     */
    private final SignalFactory.SignalImpl<PropertyChange> _propertyChangeSignal;
    /**
     * Carries ENTERVIEW, CLICK and DOUBLECLICK events that the bindings listen for.
     */
    private final SignalFactory.SignalImpl<Event> _eventSignal;

    /**
     * The states in the order of the overlay's state map.
     */
    private final List<StateView> _stateViews = new ArrayList<StateView>();
    /**
     * Subclass built in the constructor that forwards each lifecycle call to all states and adds
     * the slideshow stops and blocker setup.
     */
    private final OverlayLifecycleDelegate _lifecycleDelegate;
    /**
     * Moves this overlay's ready state to FULL or NONE as its states report ready; disabled in
     * onExitFar.
     */
    private final ContentReadyHandler _readyHandler;

    /**
     * Token used to pass this view's own visibility on to the states, apart from the state
     * selection token (this view).
     */
    private final Object _ownVisibilityToken = new Object();
    /**
     * Passed to every SlideshowAnimator this view creates; this class does not lock on it itself.
     */
    private final Object _animationLock = new Object();

    /**
     * The selected state. It stays set while the overlay is hidden, marking which state a later
     * reveal starts from, and is null only when the overlay has no states.
     */
    private StateView _currentState;
    /**
     * True while no state is shown even though _currentState is set; getShownIndex then returns
     * -1.
     */
    private boolean _isHidden;
    /**
     * One-shot flag for applyStateBlockers.
     */
    private boolean _stateBlockersApplied = false;
    /**
     * Last visibility seen by setContentVisibility, so applyStateBlockers can set the
     * own-visibility token again once the children exist.
     */
    private boolean _isOwnViewHidden = false;

    // Swipe state of the current gesture, UI thread only.
    private int _swipeDistance = 0;
    /**
     * Set when a fling or a long enough drag has already moved the state, so onUp does not swipe a
     * second time in the same gesture; cleared in onDown.
     */
    private boolean _swipeHandled = false;
    /**
     * The crossfade in progress, or null. It is cleared by cancelAnimation, or by the animator's
     * completion handler only if no newer animator has replaced it.
     */
    private SlideshowAnimator _animator;
    /**
     * The running slideshow, or null. It is cleared by stopSlideshow, or by the task itself when
     * its last pass ends.
     */
    private PlaySlideshowTask _slideshowTask;

    /**
     * Multiplied with _bounds in onMeasure; set through setScalingFactor.
     */
    private float _scalingFactor = 1.0f;
    /**
     * Chosen once from the orientation passed to the constructor; a later orientation change is
     * not read here.
     */
    private final Rect _bounds;

    /**
     * One listener serves both getOnGestureListener and getOnDoubleTapListener.
     */
    private final OnGestureListener.SimpleOnGestureListener _gestureListener;

    /**
     * Stops a running slideshow when a FolioActivity pauses; other activities are ignored. Added
     * in the constructor and removed in onExitFar.
     */
    private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
        @Override
        public void onDispatch(Activity activity) {
            if (activity instanceof FolioActivity) {
                stopSlideshow();
            }
        }
    };

    /**
     * Builds the state views first, because the restore logic, the ready handler and the lifecycle
     * overrides all read _stateViews.
     */
    MultiStateOverlayView(Article article,
                          MultiStateOverlay overlay,
                          IOverlayDataStore dataStore,
                          Context context,
                          Orientation orientation,
                          OverlayFactory factory,
                          ActivityLifecycleService activityLifecycleService,
                          PlaySlideshowTaskFactory slideshowTaskFactory,
                          SignalFactory signalFactory,
                          ThreadUtils threadUtils,
                          OverlayBindingActionService bindingService) {
        super(context);

        _article = article;
        _overlay = overlay;
        _dataStore = dataStore;
        _signalFactory = signalFactory;
        _threadUtils = threadUtils;
        _activityLifecycleService = activityLifecycleService;
        _slideshowTaskFactory = slideshowTaskFactory;
        // Any orientation other than PORTRAIT takes the landscape bounds.
        _bounds = orientation == Orientation.PORTRAIT ? overlay.portraitBounds : overlay.landscapeBounds;

        _tracker = new OverlayTracker(overlay, article, OverlayType.SLIDESHOW);
        _propertyChangeSignal = signalFactory.createSignal();
        _eventSignal = signalFactory.createSignal();

        if (_overlay.contentDescriptionForAutomation != null) {
            setContentDescription(_overlay.contentDescriptionForAutomation);
        }

        // The list keeps the iteration order of the overlay's state map; that index order is what
        // next, previous, swipes and slideshows step through.
        for (MultiStateOverlay.State state : _overlay.states.values()) {
            StateView stateView = factory.createStateView(context, article, state, dataStore, orientation, _tracker);
            _stateViews.add(stateView);
            // Every state fills this view, so the states lie on top of each other and only the
            // blockers decide which is seen.
            addView(stateView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        }

        // The state kept in the data store wins over the default state. A hidden overlay stores
        // nothing, so it starts hidden again when hiddenUntilTriggered is set.
        Object data = dataStore.retrieveDataForOverlay(_overlay);
        // Stored data that is not a String, or names no existing state, falls back to the default
        // state.
        StateView restored = (data instanceof String) ? findState((String) data) : null;
        _currentState = restored != null ? restored : getDefaultState();
        // Example: with nothing stored and hiddenUntilTriggered set, the overlay starts hidden
        // with the default state as _currentState; with "B" stored it shows B even when
        // hiddenUntilTriggered is set.
        _isHidden = restored == null && _overlay.hiddenUntilTriggered;

        _lifecycleDelegate = new OverlayLifecycleDelegate(this, bindingService, signalFactory) {
            @Override
            public void onInView() {
                // Read before super.onInView changes the state, so trackView and ENTERVIEW fire
                // only on the transition into view and not on a repeated onInView.
                boolean entering = _state != IContentLifecycle.LifecycleState.IN_VIEW;
                super.onInView();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onInView();
                }
                // Runs after the states' own lifecycle calls so their children exist before the
                // blockers are set; it does nothing after the first time.
                applyStateBlockers();
                if (entering) {
                    _tracker.trackView();
                    dispatchEvent(OnEventOverlayBinding.Type.ENTERVIEW);
                }
            }

            @Override
            public void onNear(int subPriority, WindowLocation location) {
                super.onNear(subPriority, location);
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onNear(subPriority, location);
                }
                applyStateBlockers();
            }

            @Override
            public void onFar(int subPriority, WindowLocation location) {
                // The slideshow stops before the states leave view, so no timed step lands on a
                // state that is going away.
                stopSlideshow();
                super.onFar(subPriority, location);
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onFar(subPriority, location);
                }
                applyStateBlockers();
            }

            @Override
            public void onOutside() {
                stopSlideshow();
                super.onOutside();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onOutside();
                }
                applyStateBlockers();
            }

            @Override
            public void onExitFar() {
                stopSlideshow();
                cancelAnimation();
                // Writes null while hidden or with no states, so the next view of this overlay
                // starts hidden again when hiddenUntilTriggered is set, and otherwise resumes on
                // the stored state.
                _dataStore.storeDataForOverlay(_overlay, (_isHidden || _currentState == null) ? null : _currentState.getName());
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onExitFar();
                }
                // Ready reports from the states are ignored from here on, and the paused handler
                // added in the constructor is removed before super.onExitFar runs.
                _readyHandler.setEnabled(false);
                _activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
                super.onExitFar();
            }

            @Override
            public void onFocus() {
                super.onFocus();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onFocus();
                }
            }

            @Override
            public void onUnfocus() {
                // Losing focus stops the slideshow; onFocus does not restart it.
                stopSlideshow();
                super.onUnfocus();
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onUnfocus();
                }
            }

            @Override
            protected void setContentVisibility(Object sender, int newVisibility) {
                // This view's own visibility reaches the states, so the children of a hidden
                // overlay stay blocked (and do not auto-start).
                _isOwnViewHidden = newVisibility != View.VISIBLE;
                // The own-visibility token is kept apart from the selection token (this), so
                // making this view visible again does not unblock the states that are not
                // selected.
                for (StateView stateView : _stateViews) {
                    if (newVisibility == View.VISIBLE) {
                        stateView.getLifecycleDelegate().removeVisibilityBlocker(_ownVisibilityToken);
                    } else {
                        stateView.getLifecycleDelegate().addVisibilityBlocker(_ownVisibilityToken);
                    }
                }
                // The states are updated before super applies the new visibility to this view.
                super.setContentVisibility(sender, newVisibility);
            }
        };

        // Ready (FULL) once every state is; with no states at once.
        _readyHandler = new ContentReadyHandler(this, new ArrayList<IContent>(_stateViews), new ContentReadyHandler.ContentReadyListener() {
            @Override
            public void onShowContent(Object key) {
                // Called once every state reports ready, or at once when there are no states.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.FULL);
            }

            @Override
            public void onHideContent(Object key) {
                // Called when a state stops being ready, which takes the whole overlay back to
                // NONE.
                _lifecycleDelegate.setReadyState(IContentLifecycle.ReadyState.NONE);
            }
        }, IContentLifecycle.ReadyState.FULL, threadUtils);

        // Balanced by the removal in onExitFar.
        activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);

        _gestureListener = new OnGestureListener.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Each gesture starts with no drag taken and no swipe done.
                _swipeDistance = 0;
                _swipeHandled = false;
                // Claims the gesture only when in view and either swipeable or bound to its own
                // click or double click; returning false leaves the gesture to other handlers.
                return isInView() && (_overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE
                        || hasOwnEventBinding(OnEventOverlayBinding.Type.CLICK)
                        || hasOwnEventBinding(OnEventOverlayBinding.Type.DOUBLECLICK));
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                // A tap is consumed only when this overlay has its own CLICK binding, so other
                // taps pass through.
                if (isInView() && hasOwnEventBinding(OnEventOverlayBinding.Type.CLICK)) {
                    dispatchEvent(OnEventOverlayBinding.Type.CLICK);
                    return true;
                }
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Same rule as the single tap, for DOUBLECLICK bindings.
                if (isInView() && hasOwnEventBinding(OnEventOverlayBinding.Type.DOUBLECLICK)) {
                    dispatchEvent(OnEventOverlayBinding.Type.DOUBLECLICK);
                    return true;
                }
                return false;
            }

            // A non-null ScrollDescriptor marks this overlay as a scroll taker; it carries no data
            // of its own.
            @Override
            public ScrollDescriptor canScroll(Vector2D position) {
                // Only a swipeable overlay takes part in scrolls.
                return (isInView() && _overlay.swipeBehavior != MultiStateOverlay.SwipeBehavior.NONE) ? new ScrollDescriptor() : null;
            }

            @Override
            public Vector2D doScroll(Vector2D delta, Vector2D overflow, ScrollDescriptor descriptor) {
                // Along the swipe axis the drag is kept here while there is a state to swipe to
                // (or while it goes back); the rest goes on to the outer scrollers.
                boolean horizontal = isHorizontalSwipe();
                // Only the swipe axis is considered; the other axis always goes to the overflow.
                int distance = horizontal ? delta.x : delta.y;
                // A drag back towards its start is always taken, and a fresh drag only if there is
                // a state that way. Example, HORIZONTAL, three states, non-circular, shown index
                // 2: a drag of +15 is forward, hasStateTowards(true) is false, so nothing is taken
                // and all of it overflows.
                boolean takesIt = distance != 0
                        && ((_swipeDistance != 0 && (_swipeDistance > 0) != (distance > 0)) || hasStateTowards(isForwardSwipe(distance)));
                int taken = takesIt ? distance : 0;
                // Accumulates only the taken part, which onUp later compares with a fifth of the
                // extent.
                _swipeDistance += taken;
                // Example, horizontal, delta (15, 4) with 15 taken: overflow becomes (0, 4) and
                // (15, 0) is returned.
                if (overflow != null) {
                    overflow.set(horizontal ? delta.x - taken : delta.x, horizontal ? delta.y : delta.y - taken);
                }
                return horizontal ? new Vector2D(taken, 0) : new Vector2D(0, taken);
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // The velocity is that of the finger, the opposite of the scroll distance.
                float velocity = isHorizontalSwipe() ? velocityX : velocityY;
                // Flings slower than SWIPE_MIN_VELOCITY, in either direction, are left to other
                // handlers.
                if (!isInView() || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.NONE
                        || Math.abs(velocity) < SWIPE_MIN_VELOCITY) {
                    return false;
                }
                // Marks the gesture handled so onUp does not act on the same drag.
                _swipeHandled = true;
                // Example, HORIZONTAL: velocityX -800 becomes +800, isForwardSwipe gives true and
                // the next state is shown.
                onSwipe(isForwardSwipe(-velocity));
                return true;
            }

            @Override
            public boolean onUp(MotionEvent e) {
                // A slow drag past a fifth of the overlay also counts as a swipe.
                int extent = isHorizontalSwipe() ? getWidth() : getHeight();
                // Example: on a 500 px wide overlay a 100 px drag gives 100 * 5 = 500 >= 500 and
                // swipes, while 99 px does not. A gesture already handled by a fling is skipped.
                if (!_swipeHandled && _swipeDistance != 0 && Math.abs(_swipeDistance) * 5 >= extent) {
                    _swipeHandled = true;
                    onSwipe(isForwardSwipe(_swipeDistance));
                    return true;
                }
                return false;
            }
        };
    }

    /**
     * Makes the timed slideshow tasks; kept apart so that tests can replace the timing.
     */
    public static class PlaySlideshowTaskFactory {
        /**
         * Each call returns a new task bound to the action's delegate; runAction starts it.
         */
        public PlaySlideshowTask createTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
            return new PlaySlideshowTask(view, action, delegate);
        }
    }

    /**
     * Moves the overlay one state on every delayInMs, on the UI thread. A pass ends on the last state
     * (the first one in reverse). After loopCount passes (a negative loopCount repeats forever, 0 counts
     * as one pass) the slideshow stays on the last state if stopAtEnd, else goes back to the first
     * one, and reports done. A stopped slideshow reports cancel.
     */
    public static class PlaySlideshowTask implements Runnable {
        private final MultiStateOverlayView _view;
        private final PlaySlideshowOverlayAction _action;
        private final ExecutionDelegate _delegate;
        /**
         * Passes still to run; -1 means no limit and never reaches 0.
         */
        private int _passesLeft;
        private boolean _stopped = false;
        /**
         * False until the first run, so a slideshow that starts on the last state is told apart
         * from one that has just reached it.
         */
        private boolean _hasMoved = false;

        protected PlaySlideshowTask(MultiStateOverlayView view, PlaySlideshowOverlayAction action, ExecutionDelegate delegate) {
            _view = view;
            _action = action;
            _delegate = delegate;
            // Example: loopCount 3 gives 3, 0 gives 1, and -2 gives -1.
            _passesLeft = action.loopCount < 0 ? -1 : Math.max(1, action.loopCount);
        }

        public void start() {
            // The first step comes only after delayInMs, not at once.
            _view._threadUtils.postOnUiThread(this, _action.delayInMs, true);
        }

        /**
         * Safe to call more than once; only the first call removes the pending run and cancels the
         * delegate.
         */
        public void stop() {
            if (!_stopped) {
                _stopped = true;
                _view._threadUtils.removeUiThreadRunnable(this);
                _delegate.cancel();
            }
        }

        @Override
        public void run() {
            // A run already queued when stop() was called does nothing.
            if (_stopped) {
                return;
            }
            // In reverse the pass runs from the last index down to 0, so the end of a pass is
            // index 0.
            boolean forward = !_action.reverseDirection;
            int count = _view._stateViews.size();
            int index = _view.getShownIndex();
            int lastIndex = forward ? count - 1 : 0;
            boolean more = true;
            // With fewer than two states there is nothing to step through, so the task ends at
            // once and reports done.
            if (count < 2) {
                more = false;
            } else if (index == lastIndex && !_hasMoved) {
                // A slideshow started on the last state begins its first pass on the first one.
                _view.showState(_view._stateViews.get(forward ? 0 : count - 1), _action.stateTransitionDurationInMs);
            } else if (index == lastIndex) {
                // Example, three states forward, loopCount 1, starting at 0: runs move to 1, then
                // 2; the next run drops _passesLeft to 0 and ends, showing state 0 again unless
                // stopAtEnd is set.
                if (_passesLeft > 0) {
                    _passesLeft--;
                }
                if (_passesLeft == 0) {
                    more = false;
                    if (!_action.stopAtEnd) {
                        _view.showState(_view._stateViews.get(forward ? 0 : count - 1), _action.stateTransitionDurationInMs);
                    }
                } else {
                    // More passes remain, so the slideshow wraps to the start of a new pass.
                    _view.showState(_view._stateViews.get(forward ? 0 : count - 1), _action.stateTransitionDurationInMs);
                }
            } else {
                // While hidden (index -1) the step goes to the first state in the slideshow's
                // direction.
                int next = index < 0 ? (forward ? 0 : count - 1) : index + (forward ? 1 : -1);
                _view.showState(_view._stateViews.get(next), _action.stateTransitionDurationInMs);
            }

            // Set after every run, including the wrap from the last state, so later arrivals at
            // the last state count as the end of a pass.
            _hasMoved = true;
            if (more) {
                _view._threadUtils.postOnUiThread(this, _action.delayInMs, true);
            } else {
                _stopped = true;
                // Clears the view's field only if it still points at this task, so a newer
                // slideshow started since is not dropped.
                if (_view._slideshowTask == this) {
                    _view._slideshowTask = null;
                }
                _delegate.done();
            }
        }
    }

    ////////////////////////////
    // State changes          //
    ////////////////////////////

    private StateView findState(String id) {
        // A null id finds nothing; otherwise the first state whose name equals the id wins.
        if (id != null) {
            for (StateView stateView : _stateViews) {
                if (id.equals(stateView.getName())) {
                    return stateView;
                }
            }
        }
        return null;
    }

    private StateView getDefaultState() {
        // A default whose id names no state falls back to the first state; the result is null only
        // when there are no states.
        StateView state = _overlay.defaultState != null ? findState(_overlay.defaultState.id) : null;
        if (state == null && !_stateViews.isEmpty()) {
            state = _stateViews.get(0);
        }
        return state;
    }

    /**
     * Index of the shown state, or -1 while the overlay is hidden.
     */
    private int getShownIndex() {
        // Used by swipes, next or previous and the slideshow to find where to step from.
        return (_isHidden || _currentState == null) ? -1 : _stateViews.indexOf(_currentState);
    }

    private boolean isInView() {
        return _lifecycleDelegate.getLifecycleState() == IContentLifecycle.LifecycleState.IN_VIEW;
    }

    /**
     * Blocks every state but the shown one. Runs once, after the first lifecycle call has built the
     * states' children, so that the blocker reaches those children too.
     */
    private void applyStateBlockers() {
        // The removals come first so a token is never left in place twice; then the own token is
        // set again if this view is hidden, and the selection token on every state but the shown
        // one.
        if (!_stateBlockersApplied) {
            _stateBlockersApplied = true;
            // A StateView passes its blockers only to the children it has when it is blocked, so
            // the tokens are set again now that the children exist.
            for (StateView stateView : _stateViews) {
                IContentLifecycle stateLifecycle = stateView.getLifecycleDelegate();
                stateLifecycle.removeVisibilityBlocker(_ownVisibilityToken);
                stateLifecycle.removeVisibilityBlocker(this);
                if (_isOwnViewHidden) {
                    stateLifecycle.addVisibilityBlocker(_ownVisibilityToken);
                }
                if (_isHidden || stateView != _currentState) {
                    stateLifecycle.addVisibilityBlocker(this);
                }
            }
            // The focus that arrived before the children existed is passed on to them now.
            if (_lifecycleDelegate.isFocused()) {
                for (StateView stateView : _stateViews) {
                    stateView.getLifecycleDelegate().onFocus();
                }
            }
        }
    }

    private void cancelAnimation() {
        // Cancelling before clearing means the completion handler, if it runs, finds _animator no
        // longer equal to the cancelled animator.
        if (_animator != null) {
            _animator.cancel();
            _animator = null;
        }
    }

    /**
     * Shows the given state (UI thread), crossfading when duration > 0, and reports the new state.
     */
    private void showState(StateView newState, int duration) {
        // A null state, such as an unknown name from SetProperty or a match binding, changes
        // nothing and dispatches no property change.
        if (newState == null) {
            return;
        }
        // Runs before _currentState and _isHidden change, so the one-shot setup blocks according
        // to the old selection and the switch below then moves the blocker.
        applyStateBlockers();
        cancelAnimation();

        // A hidden overlay has no old state to fade out or block, so the new state comes in from
        // nothing.
        StateView oldState = _isHidden ? null : _currentState;
        // Choosing the shown state again returns here, after any running crossfade has been
        // cancelled, and dispatches nothing.
        if (oldState == newState) {
            return;
        }
        _isHidden = false;
        _currentState = newState;
        DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView %s shows state %s", _overlay.id, newState.getName());

        // This branch does not touch the selection blockers itself; it hands both states to the
        // animator.
        if (duration > 0) {
            final SlideshowAnimator animator = new SlideshowAnimator(this, newState, oldState, duration, _signalFactory, _animationLock);
            animator.setAnimationsCompleteHandler(new Signal.Handler<StateView>() {
                @Override
                public void onDispatch(StateView data) {
                    // Clears the field only if it still holds this animator, so a crossfade
                    // started after this one is kept.
                    if (_animator == animator) {
                        _animator = null;
                    }
                }
            });
            _animator = animator;
            animator.start();
        } else {
            // The instant switch resets the new state, unblocks it, then blocks the old one.
            newState.resetToInitialState();
            newState.getLifecycleDelegate().removeVisibilityBlocker(this);
            if (oldState != null) {
                oldState.getLifecycleDelegate().addVisibilityBlocker(this);
            }
        }
        // Dispatched in both branches, before a crossfade has finished.
        dispatchPropertyChange(STATE_PROPERTY, newState.getName());
    }

    /**
     * Hides every state (UI thread); used by reset when the overlay is hidden until triggered.
     */
    private void hideAllStates() {
        applyStateBlockers();
        cancelAnimation();
        // Adds the blocker only to a state that is shown now; _currentState is kept so a later
        // reveal knows where to start.
        if (!_isHidden && _currentState != null) {
            _currentState.getLifecycleDelegate().addVisibilityBlocker(this);
        }
        _isHidden = true;
    }

    /**
     * Shows the next (or previous) state. Past either end it wraps only when circular viewing is
     * enabled and stopAtEnd is not set. Returns whether the state changed.
     */
    private boolean showNextState(boolean forward, boolean stopAtEnd, int duration) {
        int count = _stateViews.size();
        // With no states there is nothing to show.
        if (count == 0) {
            return false;
        }
        int index = getShownIndex();
        int next;
        if (index < 0) {
            // A hidden overlay does not step; it shows _currentState, or the default when that is
            // null.
            next = _stateViews.indexOf(_currentState != null ? _currentState : getDefaultState());
        } else {
            next = index + (forward ? 1 : -1);
            if (next < 0 || next >= count) {
                if (!_overlay.circularViewEnabled || stopAtEnd) {
                    return false;
                }
                // Example, four states: forward from index 3 gives 4, and (4 + 4) % 4 = 0;
                // backward from 0 gives -1, and (-1 + 4) % 4 = 3.
                next = (next + count) % count;
            }
        }
        showState(_stateViews.get(next), duration);
        return true;
    }

    private boolean isHorizontalSwipe() {
        // Any behaviour other than the two horizontal ones, NONE included, counts as vertical.
        return _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE;
    }

    /**
     * Whether a scroll by the given distance along the swipe axis (positive: the finger moves left
     * or up) goes to the next state. The reverse behaviours turn it round.
     */
    private boolean isForwardSwipe(float distance) {
        boolean reverse = _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.HORIZONTAL_REVERSE
                || _overlay.swipeBehavior == MultiStateOverlay.SwipeBehavior.VERTICAL_REVERSE;
        // Example: HORIZONTAL_REVERSE with distance +20 gives true != true, which is false, so the
        // swipe goes to the previous state.
        return (distance > 0) != reverse;
    }

    private boolean hasStateTowards(boolean forward) {
        int index = getShownIndex();
        int count = _stateViews.size();
        // While hidden, or with fewer than two states, no drag is kept by this overlay.
        if (index < 0 || count < 2) {
            return false;
        }
        // Circular viewing allows both directions from any state; otherwise only towards an
        // existing neighbour.
        return _overlay.circularViewEnabled || (forward ? index < count - 1 : index > 0);
    }

    /**
     * A swipe stops a running slideshow and moves one state on (wrapping when circular).
     */
    private void onSwipe(boolean forward) {
        stopSlideshow();
        // Marks the start as manual before the state changes.
        _lifecycleDelegate.manuallyStart();
        // Always passes stopAtEnd false, so wrapping depends only on circularViewEnabled; the
        // start is tracked only when the state really changed.
        if (showNextState(forward, false, _overlay.stateTransitionDuration)) {
            _tracker.trackStart(false);
        }
    }

    private void stopSlideshow() {
        if (_slideshowTask != null) {
            // The field is cleared before stop() so it no longer refers to the task while the task
            // cancels its delegate.
            PlaySlideshowTask task = _slideshowTask;
            _slideshowTask = null;
            task.stop();
        }
    }

    /**
     * Returns true when one of this overlay's own bindings listens for the event type on itself.
     */
    private boolean hasOwnEventBinding(OnEventOverlayBinding.Type type) {
        for (IOverlayBinding binding : _overlay.bindings) {
            if (binding instanceof OnEventOverlayBinding) {
                OnEventOverlayBinding eventBinding = (OnEventOverlayBinding) binding;
                // A binding with no target, or one that targets this overlay's id, counts as its
                // own.
                if (eventBinding.type == type && (eventBinding.target == null || eventBinding.target.equals(_overlay.id))) {
                    return true;
                }
            }
        }
        return false;
    }

    private void dispatchEvent(OnEventOverlayBinding.Type type) {
        // A new Event is made for every dispatch.
        Event event = new Event();
        event.view = this;
        event.type = type;
        _eventSignal.dispatch(event);
    }

    private void dispatchPropertyChange(String name, String value) {
        // A new PropertyChange is made for every dispatch.
        PropertyChange change = new PropertyChange();
        change.view = this;
        change.name = name;
        change.value = value;
        _propertyChangeSignal.dispatch(change);
    }

    ////////////////////////////
    // IOverlayActionTarget   //
    ////////////////////////////

    @Override
    public void executeAction(final OverlayAction action, final ExecutionDelegate delegate, final OnEventOverlayBinding.Type type) {
        // Every action, from any caller, is posted to the UI thread with no delay, so runAction
        // and the state changes it makes run there.
        _threadUtils.postOnUiThread(new Runnable() {
            @Override
            public void run() {
                runAction(action, delegate, type);
            }
        }, 0, false);
    }

    private void runAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type type) {
        // Only ENTERVIEW counts as an automatic start; any other trigger marks the overlay as
        // manually started and is tracked as non-automatic.
        boolean automatic = type == OnEventOverlayBinding.Type.ENTERVIEW;
        if (!automatic) {
            _lifecycleDelegate.manuallyStart();
        }

        if (action instanceof PlaySlideshowOverlayAction) {
            PlaySlideshowOverlayAction slideshow = (PlaySlideshowOverlayAction) action;
            // A toggle while a slideshow runs only stops it: the old task's delegate is cancelled
            // and this action reports done.
            if (slideshow.toggle && _slideshowTask != null) {
                stopSlideshow();
                delegate.done();
                return;
            }
            stopSlideshow();
            // A hidden overlay is first shown on its current or default state, with the
            // slideshow's transition time.
            if (_isHidden) {
                showState(_currentState != null ? _currentState : getDefaultState(), slideshow.stateTransitionDurationInMs);
            }
            _tracker.trackStart(automatic);
            // Returns without calling delegate.done(); the task reports done or cancel on this
            // delegate when it ends or is stopped.
            _slideshowTask = _slideshowTaskFactory.createTask(this, slideshow, delegate);
            _slideshowTask.start();
            return;
        }

        // Stop and pause both just end the slideshow; there is no resume, and a new PlaySlideshow
        // starts from the shown state.
        if (action instanceof StopOverlayAction || action instanceof PauseOverlayAction) {
            stopSlideshow();
        } else if (action instanceof ChangeStateOverlayAction) {
            stopSlideshow();
            StateView state = findState(((ChangeStateOverlayAction) action).state);
            // An unknown state name only logs a warning; the delegate still reports done below.
            if (state != null) {
                showState(state, _overlay.stateTransitionDuration);
                _tracker.trackStart(automatic);
            } else {
                DpsLog.w(DpsLogCategory.MSO, "MultiStateOverlayView %s has no state %s", _overlay.id, ((ChangeStateOverlayAction) action).state);
            }
        } else if (action instanceof NextStateOverlayAction) {
            NextStateOverlayAction next = (NextStateOverlayAction) action;
            stopSlideshow();
            // Uses the overlay's own transition time; the start is tracked only when the state
            // really changed.
            if (showNextState(next.isForwardDirection, next.stopAtEnd, _overlay.stateTransitionDuration)) {
                _tracker.trackStart(automatic);
            }
        } else if (action instanceof ResetOverlayAction) {
            // Reset stops everything, resets every state, then either hides all states or shows
            // the default at once with duration 0.
            stopSlideshow();
            cancelAnimation();
            for (StateView stateView : _stateViews) {
                stateView.resetToInitialState();
            }
            if (_overlay.hiddenUntilTriggered) {
                hideAllStates();
                // Set after hideAllStates, so the blocker goes on the state shown before the reset
                // and the default becomes the one a later reveal starts from.
                _currentState = getDefaultState();
            } else {
                showState(getDefaultState(), 0);
            }
        } else if (action instanceof SetPropertyOverlayAction) {
            SetPropertyOverlayAction setProperty = (SetPropertyOverlayAction) action;
            // The "state" property changes the shown state, and an unknown name is dropped by
            // showState's null check; any other named property is only passed on through the
            // property change signal.
            if (STATE_PROPERTY.equals(setProperty.propertyName)) {
                stopSlideshow();
                showState(findState(setProperty.propertyValue), _overlay.stateTransitionDuration);
            } else if (setProperty.propertyName != null) {
                dispatchPropertyChange(setProperty.propertyName, setProperty.propertyValue);
            }
        } else {
            DpsLog.d(DpsLogCategory.MSO, "MultiStateOverlayView %s ignores action %s", _overlay.id, action.getClass().getSimpleName());
        }
        // Every branch but PlaySlideshow reaches this line, ignored actions included, so each such
        // action reports done exactly once.
        delegate.done();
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
        // The state views register their own children; this view adds no bindings of its own here.
        for (StateView stateView : _stateViews) {
            stateView.registerChildrenForBinding(actionService);
        }
    }

    @Override
    public void unregisterChildrenForBinding(OverlayBindingActionService actionService) {
        for (StateView stateView : _stateViews) {
            stateView.unregisterChildrenForBinding(actionService);
        }
    }

    /**
     * A match on the "state" attribute selects the state named by valueToSetIfMatch or
     * valueToSetIfNoMatch; other attributes are ignored.
     */
    @Override
    public void handleMatch(final MatchOverlayBinding matchBinding, final boolean isMatch) {
        // A null state id for the chosen branch is skipped, and an unknown id is dropped by
        // showState.
        if (STATE_PROPERTY.equals(matchBinding.attributeToSet)) {
            final String stateId = isMatch ? matchBinding.valueToSetIfMatch : matchBinding.valueToSetIfNoMatch;
            if (stateId != null) {
                // Runs on the UI thread, like the changes made by runAction.
                _threadUtils.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showState(findState(stateId), _overlay.stateTransitionDuration);
                    }
                });
            }
        }
    }

    ////////////////////////////
    // IOverlayView, IContent //
    ////////////////////////////

    @Override
    public MultiStateOverlay getData() {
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
        for (StateView stateView : _stateViews) {
            // The call comes before ||, so every state gets the layer type even after one has
            // succeeded; the result is true if any state accepted it.
            success = stateView.setLayerType(layerType) || success;
        }
        return success;
    }

    @Override
    public int getMemoryEstimate(IContentLifecycle.LifecycleState state) {
        // Sums the estimates of all states, shown or not, since every state is kept as a child.
        int estimate = 0;
        for (StateView stateView : _stateViews) {
            estimate += stateView.getMemoryEstimate(state);
        }
        return estimate;
    }

    @Override
    public OnGestureListener getOnGestureListener() {
        return _gestureListener;
    }

    @Override
    public GestureDetector.OnDoubleTapListener getOnDoubleTapListener() {
        return _gestureListener;
    }

    ////////////////////////////
    // Scaling and layout     //
    ////////////////////////////

    @Override
    public void setScalingFactor(float anchorScalingFactor, float scalingFactor, Rect viewport, boolean animate) {
        // Stored for onMeasure, passed to every state, then a new layout is requested so the new
        // size takes effect.
        _scalingFactor = scalingFactor;
        for (StateView stateView : _stateViews) {
            stateView.setScalingFactor(anchorScalingFactor, scalingFactor, viewport, animate);
        }
        requestLayout();
    }

    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animate) {
        // Passes the viewport on to every state; this view keeps no copy of it.
        for (StateView stateView : _stateViews) {
            stateView.setViewportWhenScaled(viewport, animate);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each state sizes itself from the overlay bounds and the scaling factor.
        for (StateView stateView : _stateViews) {
            // Each state is measured with the same specs this view received.
            stateView.measure(widthMeasureSpec, heightMeasureSpec);
        }
        // Example: bounds 400 x 300 at factor 1.5 give 600 x 450. getDefaultSize keeps that size
        // only for an UNSPECIFIED spec and uses the spec's size for AT_MOST or EXACTLY.
        int width = _bounds != null ? Math.round(_scalingFactor * _bounds.width()) : 0;
        int height = _bounds != null ? Math.round(_scalingFactor * _bounds.height()) : 0;
        setMeasuredDimension(getDefaultSize(width, widthMeasureSpec), getDefaultSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        for (StateView stateView : _stateViews) {
            // Every state is placed at this view's top-left corner with its own measured size, so
            // the states lie on top of each other.
            stateView.layout(0, 0, stateView.getMeasuredWidth(), stateView.getMeasuredHeight());
        }
    }
}

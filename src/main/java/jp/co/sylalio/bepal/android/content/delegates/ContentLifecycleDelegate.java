/*
 * Tracks where a piece of content sits relative to the visible window, whether it is focused, and
 * a load priority derived from that position. The lifecycle callbacks set the state and window
 * location. The positioned callbacks then rebuild the LoadPriority, but only when it no longer
 * matches. A change of ready state dispatches the content on a ready-to-display signal, whose
 * handlers are mirrored in a set so each is registered once. Visibility blockers form a set: the
 * first one added hides the content view, and removing the last one shows it again, each time
 * announcing the new View visibility constant on a second signal.
 */
package jp.co.sylalio.bepal.android.content.delegates;

import android.view.View;

import java.util.HashSet;
import java.util.Set;

import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.content.LoadPriority;
import jp.co.sylalio.bepal.android.content.LoadPriority.ContentType;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.Signal.Handler;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.signal.SignalFactory.SignalImpl;

public class ContentLifecycleDelegate implements IContentLifecycle {

    protected LifecycleState _state = LifecycleState.OUTSIDE;

    protected WindowLocation _location = null;
    protected boolean _isFocused = false;
    /**
     * The view is set to INVISIBLE when this set goes from empty to one entry, and back to VISIBLE
     * when it becomes empty again.
     */
    protected final Set<Object> _visibilityBlockers = new HashSet<Object>();
    protected ReadyState _readyState = ReadyState.NONE;

    protected final IContent _content;
    protected final ContentType _contentType;
    private final SignalImpl<IContent> _readyToDisplaySignal;
    /**
     * Mirrors the handlers added to _readyToDisplaySignal so duplicates are detected here; both
     * collections are changed together.
     */
    private final Set<Handler<IContent>> _readyToDisplayHandlers;
    protected LoadPriority _loadPriority;
    private final SignalImpl<Integer> _changingVisibilitySignal;

    public ContentLifecycleDelegate(IContent content, ContentType contentType, SignalFactory signalFactory) {
        _content = content;
        _contentType = contentType;

        _readyToDisplaySignal = signalFactory.createSignal();
        _readyToDisplayHandlers = new HashSet<Handler<IContent>>();
        _changingVisibilitySignal = signalFactory.createSignal();
    }

    @Override
    public void onOutside() {
        _state = LifecycleState.OUTSIDE;
        _location = null;
    }

    @Override
    public void onFar(int subPriority, WindowLocation location) {
        _state = LifecycleState.FAR;
        _location = location;

        updateLoadPriority(subPriority);
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        _state = LifecycleState.NEAR;
        _location = location;

        updateLoadPriority(subPriority);
    }

    @Override
    public void onInView() {
        _state = LifecycleState.IN_VIEW;
        _location = WindowLocation.IN_VIEW;

        updateLoadPriority(0);
    }

    @Override
    public void onExitFar() {
        _state = LifecycleState.EXIT_FAR;
        _location = null;
        _loadPriority = null;
        // Leaving far range drops every ready-to-display handler from both the signal and the
        // mirror set, so listeners must register again if the content comes back.
        _readyToDisplaySignal.removeAll();
        _readyToDisplayHandlers.clear();
    }

    @Override
    public void onFocus() {
        _isFocused = true;
    }

    @Override
    public void onUnfocus() {
        _isFocused = false;
    }

    @Override
    public synchronized LifecycleState getLifecycleState() {
        return _state;
    }

    public synchronized WindowLocation getWindowLocation() {
        return _location;
    }

    @Override
    public synchronized boolean isFocused() {
        return _isFocused;
    }

    @Override
    public void setReadyState(ReadyState readyState) {
        synchronized (this) {
            // Dispatches only on an actual change: NONE to PARTIAL dispatches, and a second
            // PARTIAL call does nothing. The dispatch runs while holding this object's lock, so
            // handlers run inside it.
            if (_readyState != readyState) {
                _readyState = readyState;
                // Trigger ready to display signal.
                _readyToDisplaySignal.dispatch(_content);
            }
        }
    }

    public synchronized LoadPriority getLoadPriority() {
        return _loadPriority;
    }

    /**
     * The handler will be added to the signal if not already added.
     */
    @Override
    public void addReadyToDisplayHandler(Handler<IContent> handler) {
        // Set.add returns false for a handler already present, so the signal never receives the
        // same handler twice.
        if (_readyToDisplayHandlers.add(handler)) {
            _readyToDisplaySignal.add(handler);
        }
    }

    /**
     * The handler will be removed from the signal if already added.
     */
    @Override
    public void removeReadyToDisplayHandler(Handler<IContent> handler) {
        if (_readyToDisplayHandlers.remove(handler)) {
            _readyToDisplaySignal.remove(handler);
        }
    }

    @Override
    public ReadyState getReadyState() {
        synchronized (this) {
            return _readyState;
        }
    }

    @Override
    public boolean addVisibilityBlocker(Object blocker) {
        boolean wasAdded = false;
        boolean added = _visibilityBlockers.add(blocker);
        // Only the move from zero to one blocker hides the view. With blockers A then B, adding A
        // hides the view and returns true; adding B returns false and changes nothing.
        if (added && _visibilityBlockers.size() == 1) {
            setContentVisibility(blocker, View.INVISIBLE);
            wasAdded = true;
        }
        return wasAdded;
    }

    @Override
    public boolean removeVisibilityBlocker(Object blocker) {
        boolean wasRemoved = false;
        boolean removed = _visibilityBlockers.remove(blocker);
        // Continuing the example, removing B leaves A and returns false; removing A empties the
        // set, shows the view and returns true. Removing an unknown blocker returns false.
        if (removed && _visibilityBlockers.isEmpty()) {
            setContentVisibility(blocker, View.VISIBLE);
            wasRemoved = true;
        }
        return wasRemoved;
    }

    /**
     * Applies the visibility to the content's view first, then dispatches the same View constant
     * to the changing-visibility listeners.
     */
    protected void setContentVisibility(Object blocker, int visibility) {
        _content.getView().setVisibility(visibility);
        _changingVisibilitySignal.dispatch(visibility);
    }

    @Override
    public Signal<Integer> getChangingVisibilitySignal() {
        return _changingVisibilitySignal;
    }

    /**
     * Keeps the existing LoadPriority when type, state and sub-priority all match. For example,
     * onNear(2) twice keeps one object, while a following onFar(2) creates a new one because the
     * state differs. onInView always passes sub-priority 0.
     */
    protected void updateLoadPriority(int subPriority) {
        if (_loadPriority == null ||
                _loadPriority.getContentType() != _contentType ||
                _loadPriority.getLifecycleState() != _state ||
                _loadPriority.getSubPriority() != subPriority) {
            _loadPriority = new LoadPriority(_contentType, _state, subPriority);
        }
    }
}

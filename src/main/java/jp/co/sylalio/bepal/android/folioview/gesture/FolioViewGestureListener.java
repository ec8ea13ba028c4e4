package jp.co.sylalio.bepal.android.folioview.gesture;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.utils.UiUtils;

/**
 * The central gesture listener of the folio view. On each down it finds the views under the
 * pointer (in screen coordinates) below the root that implement {@link HasOnGestureListener},
 * {@link HasOnDoubleTapListener} or a scale listener, innermost and topmost first, and hands the
 * gesture to them:
 * <ul>
 * <li>A view whose gesture listener answers false to onDown drops out of the gesture.</li>
 * <li>Single taps confirmed and double taps go to the remaining views innermost first until one
 * handles them; a single tap nobody handles, on its up or confirmed, goes to the unhandled listener.</li>
 * <li>Scrolls go to the listeners that answer canScroll with a descriptor. Along each axis a
 * scroller moved away from where the gesture found it is first brought back (outermost first);
 * the rest goes innermost first, and each one's doScroll passes what it cannot take on as
 * overflow. This listener keeps each descriptor's delta (offered) and consumed (taken) totals.</li>
 * <li>A fling along an axis goes to the outermost scroller that moved along it.</li>
 * <li>A pinch goes to the first view under the first pointer that accepts onScaleBegin.</li>
 * </ul>
 * A view counts when it is visible, or acts visible through {@link VisibilityOverrider}.
 */
@Singleton
public class FolioViewGestureListener implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener,
        ScaleGestureDetector.OnScaleGestureListener {

    private WeakReference<View> _root = new WeakReference<View>(null);
    private GestureDetector.OnDoubleTapListener _unhandledOnDoubleTapListener = null;

    /**
     * Views under the pointer at the last down, innermost first. Kept until the next down, since a
     * double tap and a confirmed single tap are reported after the up.
     */
    private final List<View> _targets = new ArrayList<View>();
    private final List<OnGestureListener> _gestureListeners = new ArrayList<OnGestureListener>();
    private final List<GestureDetector.OnDoubleTapListener> _doubleTapListeners = new ArrayList<GestureDetector.OnDoubleTapListener>();
    private final List<ScrollTarget> _scrollTargets = new ArrayList<ScrollTarget>();
    private boolean _scrollStarted = false;
    private float _pendingScrollX = 0f;
    private float _pendingScrollY = 0f;
    private ScaleGestureDetector.OnScaleGestureListener _scaleTarget = null;
    private boolean _scaledDuringGesture = false;
    /** A view took the tap on its up (a button), so the confirmed single tap is not offered on. */
    private boolean _tapUpHandled = false;

    @Inject
    public FolioViewGestureListener() {
    }

    /**
     * The view whose tree is searched for gesture targets.
     */
    public void setRoot(View root) {
        _root = new WeakReference<View>(root);
        resetGesture();
    }

    /**
     * Gets the single taps and double taps no view under the pointer handled.
     */
    public void setUnhandledOnDoubleTapListener(GestureDetector.OnDoubleTapListener listener) {
        _unhandledOnDoubleTapListener = listener;
    }

    // ---------------------------------------------------------------------------------------
    // GestureDetector.OnGestureListener

    @Override
    public boolean onDown(MotionEvent e) {
        resetGesture();

        final View root = _root.get();
        if (root != null) {
            collectTargets(root, e.getRawX(), e.getRawY());
        }

        for (View view : _targets) {
            boolean claimed = true;
            if (view instanceof HasOnGestureListener) {
                final OnGestureListener listener = ((HasOnGestureListener) view).getOnGestureListener();
                if (listener != null) {
                    claimed = listener.onDown(e);
                    if (claimed) {
                        _gestureListeners.add(listener);
                    }
                }
            }
            if (claimed && view instanceof HasOnDoubleTapListener) {
                final GestureDetector.OnDoubleTapListener listener = ((HasOnDoubleTapListener) view).getOnDoubleTapListener();
                if (listener != null) {
                    _doubleTapListeners.add(listener);
                }
            }
        }

        DpsLog.v(DpsLogCategory.GESTURE, "onDown: %d targets, %d claimed", _targets.size(), _gestureListeners.size());
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {
        for (OnGestureListener listener : _gestureListeners) {
            listener.onShowPress(e);
        }
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        boolean handled = false;
        for (OnGestureListener listener : _gestureListeners) {
            handled |= listener.onSingleTapUp(e);
        }
        _tapUpHandled = handled;
        return handled;
    }

    @Override
    public void onLongPress(MotionEvent e) {
        for (OnGestureListener listener : _gestureListeners) {
            listener.onLongPress(e);
        }
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // A pinch moves the content itself.
        if (_scaleTarget != null) {
            return true;
        }

        // Whole pixels are passed on; the fractions add up for the next call.
        _pendingScrollX += distanceX;
        _pendingScrollY += distanceY;
        final int x = (int) _pendingScrollX;
        final int y = (int) _pendingScrollY;
        _pendingScrollX -= x;
        _pendingScrollY -= y;

        if (!_scrollStarted) {
            _scrollStarted = true;
            for (OnGestureListener listener : _gestureListeners) {
                final OnGestureListener.ScrollDescriptor descriptor = listener.canScroll(new OnGestureListener.Vector2D(x, y));
                if (descriptor != null) {
                    _scrollTargets.add(new ScrollTarget(listener, descriptor));
                }
            }
        }

        // Any listener under the pointer may limit the scroll.
        OnGestureListener.Vector2D delta = new OnGestureListener.Vector2D(x, y);
        for (OnGestureListener listener : _gestureListeners) {
            delta = listener.allowScroll(delta);
            if (delta == null) {
                return true;
            }
        }

        dispatchScroll(delta.x, true);
        dispatchScroll(delta.y, false);

        return !_scrollTargets.isEmpty();
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        // A pinch comes to rest in onScaleEnd, not with a fling.
        if (_scaledDuringGesture) {
            return true;
        }

        final ScrollTarget horizontalTarget = findOutermostMoved(true);
        final ScrollTarget verticalTarget = findOutermostMoved(false);
        boolean handled = false;
        for (ScrollTarget target : _scrollTargets) {
            final float vx = target == horizontalTarget ? velocityX : 0f;
            final float vy = target == verticalTarget ? velocityY : 0f;
            if (vx != 0f || vy != 0f) {
                handled |= target.listener.onFling(e1, e2, vx, vy);
            }
        }
        return handled;
    }

    /**
     * The last pointer went up, after any fling or tap the detector reported for it.
     */
    public boolean onUp(MotionEvent e) {
        boolean handled = false;
        for (OnGestureListener listener : _gestureListeners) {
            handled |= listener.onUp(e);
        }
        return handled;
    }

    /**
     * The gesture was cancelled.
     */
    public void onCancel() {
        for (OnGestureListener listener : _gestureListeners) {
            listener.onCancel();
        }
    }

    // ---------------------------------------------------------------------------------------
    // GestureDetector.OnDoubleTapListener

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        if (_tapUpHandled) {
            return true;
        }
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onSingleTapConfirmed(e)) {
                return true;
            }
        }
        return _unhandledOnDoubleTapListener != null && _root.get() != null
                && _unhandledOnDoubleTapListener.onSingleTapConfirmed(e);
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            if (listener.onDoubleTap(e)) {
                return true;
            }
        }
        return _unhandledOnDoubleTapListener != null && _root.get() != null
                && _unhandledOnDoubleTapListener.onDoubleTap(e);
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        boolean handled = false;
        for (GestureDetector.OnDoubleTapListener listener : _doubleTapListeners) {
            handled |= listener.onDoubleTapEvent(e);
        }
        return handled;
    }

    // ---------------------------------------------------------------------------------------
    // ScaleGestureDetector.OnScaleGestureListener

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        _scaleTarget = null;
        for (View view : _targets) {
            if (view instanceof ScaleGestureDetector.OnScaleGestureListener) {
                final ScaleGestureDetector.OnScaleGestureListener listener = (ScaleGestureDetector.OnScaleGestureListener) view;
                if (listener.onScaleBegin(detector)) {
                    _scaleTarget = listener;
                    _scaledDuringGesture = true;
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        return _scaleTarget != null && _scaleTarget.onScale(detector);
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        if (_scaleTarget != null) {
            _scaleTarget.onScaleEnd(detector);
            _scaleTarget = null;
        }
    }

    // ---------------------------------------------------------------------------------------

    private void resetGesture() {
        _targets.clear();
        _gestureListeners.clear();
        _doubleTapListeners.clear();
        _scrollTargets.clear();
        _scrollStarted = false;
        _pendingScrollX = 0f;
        _pendingScrollY = 0f;
        _scaleTarget = null;
        _scaledDuringGesture = false;
        _tapUpHandled = false;
    }

    /**
     * Adds the gesture views under the point to _targets: children before their parent, and the
     * topmost child first.
     */
    private void collectTargets(View view, float x, float y) {
        if (!isActingVisible(view)) {
            return;
        }
        if (!UiUtils.childViewHitTest(view, x, y)) {
            return;
        }
        if (view instanceof ViewGroup) {
            final ViewGroup group = (ViewGroup) view;
            for (int i = group.getChildCount() - 1; i >= 0; i--) {
                collectTargets(group.getChildAt(i), x, y);
            }
        }
        if (view instanceof HasOnGestureListener || view instanceof HasOnDoubleTapListener
                || view instanceof ScaleGestureDetector.OnScaleGestureListener) {
            _targets.add(view);
        }
    }

    private static boolean isActingVisible(View view) {
        return view.getVisibility() == View.VISIBLE
                || (view instanceof VisibilityOverrider && ((VisibilityOverrider) view).actingVisible());
    }

    private void dispatchScroll(int distance, boolean horizontal) {
        int remaining = distance;

        // Scrollers moved away from where the gesture found them go back first, outermost first,
        // so an outer view never stays half moved while an inner one scrolls.
        for (int i = _scrollTargets.size() - 1; i >= 0 && remaining != 0; i--) {
            final ScrollTarget target = _scrollTargets.get(i);
            final int moved = target.getConsumed(horizontal);
            if (moved != 0 && (moved > 0) != (remaining > 0)) {
                final int offer = remaining > 0 ? Math.min(remaining, -moved) : Math.max(remaining, -moved);
                remaining -= target.scroll(offer, horizontal);
            }
        }

        // The rest goes innermost first; what one cannot take goes on outwards.
        for (int i = 0; i < _scrollTargets.size() && remaining != 0; i++) {
            remaining -= _scrollTargets.get(i).scroll(remaining, horizontal);
        }
    }

    private ScrollTarget findOutermostMoved(boolean horizontal) {
        for (int i = _scrollTargets.size() - 1; i >= 0; i--) {
            final ScrollTarget target = _scrollTargets.get(i);
            if (target.getConsumed(horizontal) != 0) {
                return target;
            }
        }
        return null;
    }

    /**
     * A listener taking part in the scroll, with its totals for this gesture.
     */
    private static final class ScrollTarget {
        final OnGestureListener listener;
        final OnGestureListener.ScrollDescriptor descriptor;

        ScrollTarget(OnGestureListener listener, OnGestureListener.ScrollDescriptor descriptor) {
            this.listener = listener;
            this.descriptor = descriptor;
        }

        int getConsumed(boolean horizontal) {
            return horizontal ? descriptor.consumed.x : descriptor.consumed.y;
        }

        /**
         * Offers the distance along one axis and returns the part taken.
         */
        int scroll(int distance, boolean horizontal) {
            final OnGestureListener.Vector2D delta = horizontal
                    ? new OnGestureListener.Vector2D(distance, 0) : new OnGestureListener.Vector2D(0, distance);
            final OnGestureListener.Vector2D overflow = new OnGestureListener.Vector2D(0, 0);
            final OnGestureListener.Vector2D consumed = listener.doScroll(delta, overflow, descriptor);
            final int taken = consumed == null ? 0 : (horizontal ? consumed.x : consumed.y);

            descriptor.delta.offset(delta.x, delta.y);
            if (horizontal) {
                descriptor.consumed.x += taken;
            } else {
                descriptor.consumed.y += taken;
            }
            return taken;
        }
    }
}

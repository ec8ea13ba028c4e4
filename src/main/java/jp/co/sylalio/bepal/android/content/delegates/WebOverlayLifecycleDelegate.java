/*
 * Loads and unloads a web overlay view as it moves toward or away from the window, with an
 * auto-start option. With auto-start on and zero delay, content loads as soon as it is near or in
 * view; with auto-start on and a delay, it loads when onAutoStart runs. Auto-start is allowed only
 * when the overlay is in view, focused, and not hidden by any blocker other than the overlay view
 * itself. Load and unload go through the view's message queue, with any pending request removed
 * first.
 */
package jp.co.sylalio.bepal.android.content.delegates;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;

import java.util.concurrent.Executor;

import jp.co.sylalio.bepal.android.content.overlays.OverlayLifecycleDelegate;
import jp.co.sylalio.bepal.android.content.overlays.web.WebOverlayView;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.controller.WindowLocation;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;

public class WebOverlayLifecycleDelegate extends OverlayLifecycleDelegate {

    private final boolean _shouldAutoStart;
    private final int _autoStartDelay;
    private final WebOverlayView _webOverlayView;
    private final Object _loadContentLock = new Object();

    WebOverlayLifecycleDelegate(WebOverlayView webOverlayView,
                                boolean shouldAutoStart,
                                int autoStartDelay,
                                Executor handler,
                                ActivityLifecycleService activityLifecycleService,
                                SignalFactory signalFactory) {
        super(webOverlayView, shouldAutoStart, autoStartDelay, handler, activityLifecycleService, signalFactory);
        _webOverlayView = webOverlayView;
        _autoStartDelay = autoStartDelay;
        _shouldAutoStart = shouldAutoStart;
    }

    @Override
    public void onAutoStart() {
        super.onAutoStart();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onAutoStart()");

        if (_shouldAutoStart) {
            // Records a start on the view's tracker before the load is queued.
            _webOverlayView.getTracker().trackStart(true);
            loadContent();
        }
    }

    @Override
    protected boolean canAutoStart() {
        // For example, a blocker set of just the overlay view allows auto-start, while the overlay
        // view plus any other blocker does not.
        return _state == LifecycleState.IN_VIEW &&
                _isFocused &&
                (_visibilityBlockers.isEmpty() || (_visibilityBlockers.size() == 1 && _visibilityBlockers.contains(_webOverlayView)));
    }

    @Override
    public void onInView() {
        super.onInView();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onInView()");

        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        } else {
            // Without an immediate load, this marks the content FULL, which dispatches the
            // ready-to-display signal if it was not FULL already.
            setReadyState(ReadyState.FULL);
        }
    }

    @Override
    public void onNear(int subPriority, WindowLocation location) {
        // Captured before the super call overwrites _state, so the previous position can be
        // compared below.
        LifecycleState previousState = _state;

        super.onNear(subPriority, location);

        DpsLog.d(DpsLogCategory.WEBVIEW, "onNear()");

        // Only IN_VIEW ranks above NEAR, so this runs when leaving view: it hides the soft
        // keyboard for the view's window and clears the view's focus.
        if (previousState.ordinal() > LifecycleState.NEAR.ordinal()) {

            InputMethodManager imm = (InputMethodManager) _webOverlayView.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(_webOverlayView.getWindowToken(), 0);
            _webOverlayView.clearFocus();
        }

        if (_shouldAutoStart && _autoStartDelay == 0) {
            loadContent();
        }
    }

    @Override
    public void onOutside() {
        // Captured before the super call resets it. An unload is queued only when coming from FAR,
        // NEAR or IN_VIEW; resetAutoStart runs either way.
        LifecycleState state = _state;

        super.onOutside();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onOutside()");

        if (state.ordinal() > LifecycleState.OUTSIDE.ordinal()) {
            unloadContent();
        }

        resetAutoStart();
    }

    @Override
    public void onExitFar() {
        super.onExitFar();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onExitFar()");

        unloadContent();
        resetAutoStart();
    }

    @Override
    public void onUnfocus() {
        super.onUnfocus();

        DpsLog.d(DpsLogCategory.WEBVIEW, "onUnfocus()");

        // Content is kept only when the overlay is positioned and would reload immediately;
        // otherwise it is unloaded, even while still in view.
        if (_state.ordinal() > LifecycleState.OUTSIDE.ordinal() &&
                _shouldAutoStart &&
                _autoStartDelay == 0) {
            _webOverlayView.forceNextReload();
        } else {
            unloadContent();
        }
    }

    private void loadContent() {
        postExclusively(_loadRunnable);
    }

    private void unloadContent() {
        postExclusively(_unloadRunnable);
    }

    private void postExclusively(Runnable runnable) {
        // The lock makes remove-then-post one step, so onNear followed by onOutside, before the
        // queue runs, leaves only the unload pending.
        synchronized (_loadContentLock) {
            removeSupercededCallbacks();
            _webOverlayView.post(runnable);
        }
    }

    private void removeSupercededCallbacks() {
        _webOverlayView.removeCallbacks(_unloadRunnable);
        _webOverlayView.removeCallbacks(_loadRunnable);
    }

    /**
     * Each runnable is a single field instance, so removeCallbacks can find a pending post by
     * identity.
     */
    private Runnable _loadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.loadContent();
        }
    };

    private Runnable _unloadRunnable = new Runnable() {
        @Override
        public void run() {
            _webOverlayView.unloadContent();
        }
    };
}

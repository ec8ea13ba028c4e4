/*
 * Gesture listener tied to one DpsAbstractWebView that decides which touches it claims. A down
 * event starts tracking on web overlays and is claimed when the view is hidden or accepts user
 * interaction. A confirmed single tap on a hidden view loads its content and, for overlays with an
 * HTTP URI, reports the click to the tracker. Scrolls pass through unchanged and are logged, and
 * the constructor pulls the tracker service from the application graph.
 */
package jp.co.sylalio.bepal.android.webview;

import android.view.MotionEvent;
import android.view.View;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.analytics.UrlDestination;
import jp.co.sylalio.bepal.android.content.overlays.web.WebOverlayView;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.WebviewOverlay;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.folioview.gesture.OnGestureListener;
import jp.co.sylalio.bepal.android.utils.UriUtils;

/**
 * This class provides an implementation of the gesture listener that can coordinate with a
 * DpsAbstractWebView.
 */
public class DpsWebViewGestureListener extends OnGestureListener.SimpleOnGestureListener {

    /**
     * The view whose visibility and interaction flag drive every decision here; it stays fixed for
     * the listener's lifetime.
     */
    private final DpsAbstractWebView _dpsWebView;

    @Inject
    TrackerService _trackerService;

    DpsWebViewGestureListener(DpsAbstractWebView dpsAbstractWebView) {
        _dpsWebView = dpsAbstractWebView;
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Only WebOverlayView instances have a tracker, so other web views skip the start call.
        if (_dpsWebView instanceof WebOverlayView) {
            ((WebOverlayView) _dpsWebView).getTracker().trackStart(false);
        }
        // The result is true for any view that is not visible; a visible view returns true only
        // when user interaction is enabled, so a visible view with interaction off gives false.
        return _dpsWebView.getVisibility() != View.VISIBLE || _dpsWebView.isUserInteractionEnabled();
    }

    /**
     * When the user performs a single tap, the webview must force the content to load.
     *
     * @return true if event consumed, false otherwise
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent ev) {
        if (_dpsWebView.getVisibility() != View.VISIBLE) {
            // A view that is not visible is treated as unloaded, and the result of loadContent
            // decides whether a click is tracked, so a failed load reports nothing.
            boolean contentWasLoaded = _dpsWebView.loadContent();

            if (contentWasLoaded && _dpsWebView instanceof WebOverlayView) {
                final WebOverlayView webOverlayView = (WebOverlayView) _dpsWebView;
                final WebviewOverlay folioOverlay = webOverlayView.getFolioOverlay();

                // Only HTTP URIs are tracked, recorded with the overlay id as a URL click opened
                // in the web viewer.
                if (UriUtils.isHttpUri(folioOverlay.uri)) {
                    _trackerService.trackURLClicks(folioOverlay.uri.toString(),
                            UrlDestination.IN_WEB_VIEWER, folioOverlay.id, OverlayType.WEBVIEW);
                }
            }

            // event consumed
            return true;

        } else {
            // let other gesture listeners process
            return false;
        }
    }

    /**
     * Logs the scroll attempt and allows it unchanged.
     */
    @Override
    public OnGestureListener.Vector2D allowScroll(OnGestureListener.Vector2D velocity) {
        // The velocity is returned as given, so no scroll is ever reduced or blocked here.
        DpsLog.d(DpsLogCategory.WEBVIEW, "WebOverlayView allowScroll [%d, %d]", velocity.x, velocity.y);

        return velocity;
    }
}

/*
 * Bridge object exposed to page JavaScript; its annotated methods are called from script and
 * forward to the viewer. openInNewWindow routes a URI by scheme to navigation or to external
 * handlers, jsEvent relays DOM events to the handler, and api15CanScroll asks the handler whether
 * a scroll may proceed. Navigation and intent handlers are injected from the application graph in
 * the constructor, before the listener is checked.
 */
package jp.co.sylalio.bepal.android.webview;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;

import com.google.common.base.Strings;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.folioview.controller.NavigationController;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;

/**
 * Class responsible for passing events from JavaScript to the viewer.
 */
public class DpsWebViewJavascriptInterface {

    /**
     * Receiver of every forwarded event; it is never null once the constructor has returned.
     */
    private JavascriptEventHandler _handler;
    /**
     * Overlay id passed along when a URI goes to the analytics-aware handler; it is not checked,
     * so it may be null.
     */
    private String _webOverlayId;

    @Inject
    ExternalIntentHandler _externalIntentHandler;

    @Inject
    NavigationController _navigationController;

    public DpsWebViewJavascriptInterface(JavascriptEventHandler listener, String webOverlayId) {
        // Injection runs first, so the fields are filled even when the null check below throws.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        if (listener == null) {
            throw new IllegalArgumentException("Handler cannot be null.");
        }

        _handler = listener;
        _webOverlayId = webOverlayId;
    }

    @JavascriptInterface
    public void openInNewWindow(String uriString) {
        // Null or empty strings are ignored without any logging.
        if (!Strings.isNullOrEmpty(uriString)) {
            DpsLog.d(DpsLogCategory.WEBVIEW, "Attempt open in new window: %s", uriString);
            final Uri uri = Uri.parse(uriString);

            // Scheme checks ignore case, and navto and goto are posted to the main looper because
            // JavaScript interface calls arrive on a background thread rather than the UI thread.
            if ("navto".equalsIgnoreCase(uri.getScheme())) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleNavToUri(uri);
                    }
                });
            } else if ("goto".equalsIgnoreCase(uri.getScheme())) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        _navigationController.handleGoToUri(uri);
                    }
                });
            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                // A file URI is handed over directly on the calling thread, with no analytics.
                _externalIntentHandler.handleFileUri(uri);
            } else if (!_externalIntentHandler.handleUriWithAnalytics(uri, _webOverlayId, OverlayType.WEBVIEW)) {
                // Reached when handleUriWithAnalytics returns false for any scheme other than
                // navto, goto or file; the failure is only logged.
                DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uriString);
            }
        }
    }

    @JavascriptInterface
    public void jsEvent(String eventType, int targetX, int targetY, int relatedTargetX, int relatedTargetY, boolean cancelable) {
        DpsLog.d(DpsLogCategory.JS_BRIDGE, "received event! Type: [%s], Position: [%d, %d], consumed: %s", eventType, targetX, targetY, cancelable);

        // Arguments pass through unchanged, and the call runs on the calling thread without being
        // posted to the main looper.
        _handler.onJSEvent(eventType, targetX, targetY, relatedTargetX, relatedTargetY, cancelable);
    }

    @JavascriptInterface
    public boolean api15CanScroll(int toLeft, int toUp, int originalMoveX, int originalMoveY) {
        // The handler's answer goes straight back to the script as the return value of the call.
        return _handler.canScroll(toLeft, toUp, originalMoveX, originalMoveY);
    }
}

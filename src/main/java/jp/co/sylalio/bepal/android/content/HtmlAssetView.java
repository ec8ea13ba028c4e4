/*
 * Shows an HTML asset in a web view. The constructor rejects a missing asset or size, sets the
 * superclass's display settings, and creates the lifecycle delegate from the injected factory with
 * the view blocked by itself. navToNamedAnchor jumps to an anchor by running a script, and only on
 * the UI thread. An optional analytics tracker, attached and detached by their own methods, hears
 * content height once from invalidate and every vertical scroll from onScrollChanged.
 */
package jp.co.sylalio.bepal.android.content;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.os.Build;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.analytics.AnalyticsFolioController;
import jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegateFactory;
import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.CalledFromWrongThreadException;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.webview.DpsAbstractWebView;

@SuppressLint("SetJavaScriptEnabled")
public class HtmlAssetView extends DpsAbstractWebView implements IScalableContent {

    private final Asset _asset;

    private final LoadPriority.ContentType _contentType;

    /**
     * One-shot flag, cleared after the first height report or on detach.
     */
    private boolean _shouldNotifyContentHeightChanges;

    private AnalyticsFolioController _analyticsContentTracker;

    @Inject
    ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    @Inject
    NetworkUtils _networkUtils;

    @Inject
    ThreadUtils _threadUtils;

    public HtmlAssetView(final Context androidContext,
                         final Asset asset,
                         final LoadPriority.ContentType contentType,
                         final String namedAnchor,
                         final boolean dpsObjectMessagingEnabled,
                         final SignalFactory signalFactory,
                         final ActivityLifecycleService activityLifecycleService) {
        super(androidContext, "HTMLArticle", activityLifecycleService);

        if (asset == null) {
            throw new IllegalArgumentException("Asset is null");
        }
        if (asset.size == null) {
            throw new IllegalArgumentException("Asset size is null");
        }

        _asset = asset;
        _contentType = contentType;

        _namedAnchor.set(namedAnchor);

        _uri = _asset.uri;
        _scaleContentToFit = true;
        _useTransparentBackground = false;
        _userInteractionEnabled = true;
        // _contentLifecycleDelegateFactory must already be set when the constructor reaches here;
        // if it is null, this line throws a NullPointerException.
        _lifecycleDelegate = _contentLifecycleDelegateFactory.createHtmlAssetLifecycleDelegate(HtmlAssetView.this, _contentType, signalFactory);

        // The view starts blocked by itself, and stays blocked until this blocker is removed.
        _lifecycleDelegate.addVisibilityBlocker(this);

        setReadingApiEnabled(dpsObjectMessagingEnabled);
    }

    @Override
    public void setViewportWhenScaled(final Rect finalViewportRect, final boolean force) {
        //no op
    }

    @SuppressLint("NewApi")
    public void navToNamedAnchor(final String namedAnchor) {
        if (_threadUtils.isMainThread()) {
            // escape the anchor so it stays inside the JavaScript string literal
            final String escapedAnchor = namedAnchor == null ? null
                    : namedAnchor.replace("\\", "\\\\").replace("\"", "\\\"");
            final String script = "window.location.hash=\"" + escapedAnchor + "\";";

            // evaluateJavascript exists only from KitKat on, so older versions run the script as a
            // javascript: URL. Newer ones evaluate it directly and discard the result.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                loadUrl("javascript:" + script);
            } else {
                evaluateJavascript(script, null);
            }
        } else {
            // Off the UI thread no script runs and the call throws.
            throw new CalledFromWrongThreadException("Must be called on main/ui thread");
        }
    }

    public void setAnalyticsContentTracker(final AnalyticsFolioController analyticsContentTracker, final boolean shouldNotifyContentHeightChanges) {
        _analyticsContentTracker = analyticsContentTracker;
        _shouldNotifyContentHeightChanges = shouldNotifyContentHeightChanges;
    }

    @Override
    public void invalidate() {
        super.invalidate();

        if (_analyticsContentTracker != null && _shouldNotifyContentHeightChanges) {
            final int contentHeight = getContentHeight();
            final int height = getHeight();

            // Both heights must be positive. For example, 3000 and 800 are reported once, and then
            // the flag stops further reports.
            if (contentHeight > 0 && height > 0) {
                _shouldNotifyContentHeightChanges = false;

                _analyticsContentTracker.htmlContentHeightUpdated(contentHeight, height);
            }
        }
    }

    @Override
    public void onScrollChanged(final int l,
                                final int t,
                                final int oldl,
                                final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (_analyticsContentTracker != null) {
            // Only the new vertical offset t is passed on.
            _analyticsContentTracker.markPageViewedForHtmlContent(t);
        }
    }

    public void detachAnalyticsContentTracker() {
        // After this, invalidate and onScrollChanged report nothing until a tracker is set again.
        _analyticsContentTracker = null;
        _shouldNotifyContentHeightChanges = false;
    }
}

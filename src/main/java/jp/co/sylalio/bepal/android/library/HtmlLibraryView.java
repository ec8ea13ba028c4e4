/*
 * A WebView that hosts the HTML library page from the app's assets, with a JavaScript bridge to
 * the library API. The constructor injects WebViewUtils, applies the viewer settings, and enables
 * file-URL access and pinch zoom. onFinishInflate attaches the bridge, loads the page, disables
 * long presses, logs load errors, and installs a chrome client that shows JavaScript alerts.
 */
package jp.co.sylalio.bepal.android.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.jsapi.LibraryApiMediator;
import jp.co.sylalio.bepal.android.web.DpsWebChromeClient;
import jp.co.sylalio.bepal.android.web.WebViewUtils;

public class HtmlLibraryView extends WebView {

  @Inject
  WebViewUtils _webViewUtils;

  @SuppressLint("NewApi")
  public HtmlLibraryView(Context context, AttributeSet attrs) {
    super(context, attrs);
    MainApplication application = (MainApplication) context.getApplicationContext();
    // Injection must happen first, because the next line uses the injected field.
    application.getApplicationGraph().inject(this);
    _webViewUtils.applyViewerConfig(this);
    // The universal file-URL access setting only exists from API 16, so older devices skip it.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
      getSettings().setAllowUniversalAccessFromFileURLs(true);
    }
    // Lays the page out at its viewport width and starts it zoomed out to fit the screen.
    getSettings().setLoadWithOverviewMode(true);
    getSettings().setUseWideViewPort(true);
    getSettings().setSupportZoom(true);
    // Pinch zoom works, but the on-screen zoom buttons are hidden.
    getSettings().setBuiltInZoomControls(true);
    getSettings().setDisplayZoomControls(false);
  }

  @SuppressLint("SetJavaScriptEnabled") @Override public void onFinishInflate() {
    addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
    loadUrl("file:///android_asset/library/index.html");

    setOnLongClickListener(new OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        return true;
      }
    });
    setLongClickable(false);

    setWebViewClient(new WebViewClient() {

          @Override public void onReceivedError(WebView view, int errorCode, String description,
              String failingUrl) {
            // Load errors are only logged; the page is not reloaded.
            DpsLog.e(DpsLogCategory.WEBVIEW, "%s, %d, %s", description, errorCode, failingUrl);
          }
    });
    DpsWebChromeClient dpsChromeClient = new DpsWebChromeClient();
    // Unlike the banner view's chrome client, this one lets the library page show JavaScript alert
    // dialogs.
    dpsChromeClient.setJsAlertsEnabled(true);
    setWebChromeClient(dpsChromeClient);
  }
}

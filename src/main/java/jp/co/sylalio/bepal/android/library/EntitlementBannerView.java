/*
 * A WebView that shows the bundled banner page with a JavaScript bridge to the library API. The
 * constructor injects WebViewUtils and applies the viewer settings. onFinishInflate attaches the
 * bridge, loads the page, and turns off scrollbars and long presses. onTouchEvent drops drag and
 * scroll gestures so the banner stays put, while taps still reach the page.
 */
package jp.co.sylalio.bepal.android.library;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.jsapi.LibraryApiMediator;
import jp.co.sylalio.bepal.android.web.DpsWebChromeClient;
import jp.co.sylalio.bepal.android.web.WebViewUtils;

public class EntitlementBannerView extends WebView {

  @Inject
  WebViewUtils _webViewUtils;

  public EntitlementBannerView(Context context, AttributeSet attrs) {
    super(context, attrs);
    MainApplication application = (MainApplication) context.getApplicationContext();
    // Must come before the next line, which would otherwise find _webViewUtils still null.
    application.getApplicationGraph().inject(this);
    _webViewUtils.applyViewerConfig(this);
  }

  @SuppressLint("SetJavaScriptEnabled") @Override public void onFinishInflate() {
    // Registered before loadUrl so that the page's scripts can find the bridge under this name.
    addJavascriptInterface(new LibraryApiMediator(this), "_adobedps_native_bridge");
    loadUrl("file:///android_asset/banner/index.html");

    setHorizontalScrollBarEnabled(false);
    setVerticalScrollBarEnabled(false);

    // Consumes every long press, so no selection or context menu appears.
    setOnLongClickListener(new OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        return true;
      }
    });
    setLongClickable(false);

    setWebChromeClient(new DpsWebChromeClient());
  }

  @Override public boolean onTouchEvent(MotionEvent event) {
    // Swallow move and scroll events so the banner does not scroll.
    if(event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_SCROLL)
      return true;
    else
      super.onTouchEvent(event);
    // Every touch event is reported as handled, including the ones passed on to super.
    return true;
  }
}

package jp.co.sylalio.bepal.android.webview;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * The In App Browser webview client
 */
public class InAppBrowserClient extends WebViewClient {

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // This causes the url to be opened within the context of this web view
        // instead of an external browser
        view.loadUrl(url);

        return true;
    }
}

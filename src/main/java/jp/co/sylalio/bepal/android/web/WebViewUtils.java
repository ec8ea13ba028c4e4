/*
 * Shared helper that configures a WebView for viewing content: it turns on DOM storage, a database
 * and JavaScript, and on debuggable builds it turns on remote contents debugging. Only one
 * instance is kept, since the class is a @Singleton built through an injected no-argument
 * constructor.
 */
package jp.co.sylalio.bepal.android.web;

import android.annotation.SuppressLint;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Contains utility methods to simplify webview manipulation.
 *
 * @see WebView
 */
@Singleton
public class WebViewUtils {

    @Inject
    public WebViewUtils() {
    }

    /**
     * Applies defaults to a webview.
     */
    @SuppressLint({"SetJavaScriptEnabled", "NewApi"})
    public void applyViewerConfig(final WebView webView) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setDomStorageEnabled(true);

        // The database path is set only before KitKat; it points to an app-private directory named
        // webdb, since mode 0 passed to getDir is private mode.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            File databaseDir = webView.getContext().getDir("webdb", 0);
            webSettings.setDatabasePath(databaseDir.getPath());
        }

        webSettings.setDatabaseEnabled(true);
        webSettings.setJavaScriptEnabled(true);

        // Contents debugging is a static, process-wide switch that covers every WebView, and it is
        // set only when the API exists (KitKat and later) and the app carries the debuggable flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (webView.getContext().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            WebView.setWebContentsDebuggingEnabled(true);
        }
    }
}

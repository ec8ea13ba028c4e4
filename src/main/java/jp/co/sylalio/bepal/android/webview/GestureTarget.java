/*
 * Enumerates the gesture targets WEBVIEW, CENTRAL and UNKNOWN.
 */
package jp.co.sylalio.bepal.android.webview;

public enum GestureTarget {
    WEBVIEW, CENTRAL, UNKNOWN,
}

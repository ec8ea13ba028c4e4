package jp.co.sylalio.bepal.android;

/**
 * The web dialog opened from JavaScript (DialogApi "open"). It takes the same intent as
 * InAppBrowserActivity (extra "url") and shows the same browser fragment.
 */
public class WebViewActivity extends InAppBrowserActivity {
}

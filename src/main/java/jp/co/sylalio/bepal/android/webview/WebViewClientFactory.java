package jp.co.sylalio.bepal.android.webview;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * Factory class for creating WebView clients.
 */
@Singleton
public class WebViewClientFactory
{
	@Inject
	public WebViewClientFactory()
	{
	}

	/**
	 * Creates a new InAppBrowserClient.
	 *
	 * @return InAppBrowserClient which is not yet bound to a web view.
	 */
	public InAppBrowserClient createInAppBrowserClient()
	{
		// Each call returns a new client, so a client is never shared between WebViews even though
		// the factory is a singleton.
		return new InAppBrowserClient();
	}
}

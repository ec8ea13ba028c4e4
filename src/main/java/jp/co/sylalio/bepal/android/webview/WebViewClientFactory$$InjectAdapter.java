/*
 * Builds the web view client factory with its no-argument constructor. The factory has no fields
 * to inject.
 */
package jp.co.sylalio.bepal.android.webview;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Dagger generated class to handle dependency injection.
 */
public final class WebViewClientFactory$$InjectAdapter extends Binding<WebViewClientFactory> implements Provider<WebViewClientFactory> {
	public WebViewClientFactory$$InjectAdapter() {
		// true flags the binding as singleton, matching the class's @Singleton, so the graph
		// reuses one factory instead of calling get for each request.
		super("jp.co.sylalio.bepal.android.webview.WebViewClientFactory", "members/jp.co.sylalio.bepal.android.webview.WebViewClientFactory", true, WebViewClientFactory.class);
	}

	@Override
	public WebViewClientFactory get() {
		WebViewClientFactory result = new WebViewClientFactory();
		return result;
	}

}

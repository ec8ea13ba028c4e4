/*
 * Lets the object graph build and fill in the in-app browser fragment. attach asks the linker for
 * the bindings of the fragment's three dependencies, and getDependencies reports them as field
 * dependencies. injectMembers copies each binding's value into the fragment's package-visible
 * fields. get makes a fragment with its no-argument constructor and then injects it, so attach has
 * to run before get or injectMembers, or the binding fields are still null.
 */
package jp.co.sylalio.bepal.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.web.WebViewUtils;

/**
 * Dagger generated class to handle dependency injection.
 */
public final class InAppBrowserFragment$$InjectAdapter extends Binding<InAppBrowserFragment> implements MembersInjector<InAppBrowserFragment>, Provider<InAppBrowserFragment> {
	private Binding<WebViewUtils> _webViewUtils;
	private Binding<ExternalIntentHandler> _externalIntentHandler;
	private Binding<WebViewClientFactory> _webViewClientFactory;

	public InAppBrowserFragment$$InjectAdapter() {
		// The first key registers this adapter as the provider for the fragment type and the
		// second as its members injector. false marks the binding as not singleton, so each get
		// call makes a new fragment.
		super("jp.co.sylalio.bepal.android.webview.InAppBrowserFragment", "members/jp.co.sylalio.bepal.android.webview.InAppBrowserFragment", false, InAppBrowserFragment.class);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		_webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.web.WebViewUtils", InAppBrowserFragment.class);
		_externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ExternalIntentHandler", InAppBrowserFragment.class);
		_webViewClientFactory = (Binding<WebViewClientFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.webview.WebViewClientFactory", InAppBrowserFragment.class);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectBindings) {
		// All three bindings go into injectBindings and none into getBindings, because they feed
		// field assignment and not constructor arguments.
		injectBindings.add(_webViewUtils);
		injectBindings.add(_externalIntentHandler);
		injectBindings.add(_webViewClientFactory);
	}

	@Override
	public InAppBrowserFragment get() {
		InAppBrowserFragment result = new InAppBrowserFragment();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(InAppBrowserFragment object) {
		object._webViewUtils = _webViewUtils.get();
		object._externalIntentHandler = _externalIntentHandler.get();
		object._webViewClientFactory = _webViewClientFactory.get();
	}

}

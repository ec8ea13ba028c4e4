/*
 * Dagger binding that fills the eight injected fields of an ArticleContentViewController. The
 * constructor registers the binding under a members-injection key only, with no provide key and no
 * singleton scope. attach asks the linker for one binding per dependency, getDependencies reports
 * those bindings to the graph, and injectMembers copies each binding's value into the controller.
 * attach has to run before injectMembers, because the binding fields stay null until then and
 * injectMembers calls get() on each of them.
 */
package jp.co.sylalio.bepal.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.analytics.AnalyticsFolioController;
import jp.co.sylalio.bepal.android.content.ContentFactory;
import jp.co.sylalio.bepal.android.content.MemoryManager;
import jp.co.sylalio.bepal.android.content.overlays.OverlayFactory;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.utils.factories.ViewFactory;

/**
 * A Dagger {@link Binding} for class {@link ArticleContentViewController}.
 */
public final class ArticleContentViewController$$InjectAdapter extends Binding<ArticleContentViewController>
		implements MembersInjector<ArticleContentViewController> {
	/**
	 * Null until attach runs; the other seven fields below follow the same rule.
	 */
	private Binding<ViewFactory> _viewFactory;
	private Binding<ContentFactory> _contentFactory;
	private Binding<OverlayFactory> _overlayFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<AnalyticsFolioController> _analyticsFolioController;
	private Binding<SignalFactory> _signalFactory;
	private Binding<MemoryManager> _memoryManager;
	private Binding<ThreadUtils> _threadUtils;

	/**
	 * Creates a binding to {@link ArticleContentViewController}.
	 */
	public ArticleContentViewController$$InjectAdapter() {
		// Arguments are the provide key (null, so this binding can only inject members, not
		// provide instances), the members key, the singleton flag and the class the binding
		// belongs to.
		super(null, "members/jp.co.sylalio.bepal.android.folioview.controller.ArticleContentViewController", false,
				ArticleContentViewController.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void attach(Linker linker) {
		// The key is the dependency's fully qualified class name; the unchecked cast relies on the
		// linker returning a binding for that type.
		_viewFactory = (Binding<ViewFactory>)linker.requestBinding(
				"jp.co.sylalio.bepal.android.utils.factories.ViewFactory", ArticleContentViewController.class);
		_contentFactory = (Binding<ContentFactory>)linker.requestBinding(
				"jp.co.sylalio.bepal.android.content.ContentFactory", ArticleContentViewController.class);
		_overlayFactory = (Binding<OverlayFactory>)linker.requestBinding(
				"jp.co.sylalio.bepal.android.content.overlays.OverlayFactory", ArticleContentViewController.class);
		_folioViewUtils = (Binding<FolioViewUtils>)linker.requestBinding(
				"jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils", ArticleContentViewController.class);
		_analyticsFolioController = (Binding<AnalyticsFolioController>)linker.requestBinding(
				"jp.co.sylalio.bepal.android.analytics.AnalyticsFolioController", ArticleContentViewController.class);
		_signalFactory = (Binding<SignalFactory>)linker.requestBinding(
				"jp.co.sylalio.bepal.android.signal.SignalFactory", ArticleContentViewController.class);
		_memoryManager = (Binding<MemoryManager>)linker.requestBinding(
				"jp.co.sylalio.bepal.android.content.MemoryManager", ArticleContentViewController.class);
		_threadUtils = (Binding<ThreadUtils>)linker.requestBinding(
				"jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", ArticleContentViewController.class);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// All eight dependencies are reported as members-injection dependencies; the getBindings
		// set is left untouched.
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_contentFactory);
		injectMembersBindings.add(_overlayFactory);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_analyticsFolioController);
		injectMembersBindings.add(_signalFactory);
		injectMembersBindings.add(_memoryManager);
		injectMembersBindings.add(_threadUtils);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void injectMembers(ArticleContentViewController object) {
		// These are package-private fields of the controller, assigned directly, which is why this
		// adapter lives in the same package.
		object._viewFactory = _viewFactory.get();
		object._contentFactory = _contentFactory.get();
		object._overlayFactory = _overlayFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
		object._analyticsFolioController = _analyticsFolioController.get();
		object._signalFactory = _signalFactory.get();
		object._memoryManager = _memoryManager.get();
		object._threadUtils = _threadUtils.get();
	}

}

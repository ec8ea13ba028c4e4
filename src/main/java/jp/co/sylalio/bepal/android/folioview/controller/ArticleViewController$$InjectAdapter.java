/*
 * Fills the seven @Inject fields of ArticleViewController through Dagger's linker. The linker
 * first calls attach, which looks up one binding per field type by its fully qualified class name;
 * getDependencies then reports those bindings so the graph can link them, and injectMembers reads
 * each binding and writes the result into the target's field. attach must run before the other two
 * methods, since until then every binding field is null.
 */
package jp.co.sylalio.bepal.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.content.MemoryManager;
import jp.co.sylalio.bepal.android.folioview.cache.ArticleCacheUtilities;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.utils.factories.ViewFactory;

public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ViewFactory> _viewFactory;
  private Binding<ArticleCacheUtilities> _articleCacheUtilities;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<MemoryManager> _memoryManager;
  private Binding<NavigationController> _navController;

  /**
   * Passes no provide key, only the members key, so this binding can inject an existing instance
   * but cannot construct one; false marks it as not a singleton.
   */
  public ArticleViewController$$InjectAdapter() {
    super(null, "members/jp.co.sylalio.bepal.android.folioview.controller.ArticleViewController", false, ArticleViewController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.ViewControllerFactory", ArticleViewController.class);
    _viewFactory = (Binding<ViewFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.factories.ViewFactory", ArticleViewController.class);
    _articleCacheUtilities = (Binding<ArticleCacheUtilities>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.cache.ArticleCacheUtilities", ArticleViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils", ArticleViewController.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", ArticleViewController.class);
    _memoryManager = (Binding<MemoryManager>) linker.requestBinding("jp.co.sylalio.bepal.android.content.MemoryManager", ArticleViewController.class);
    _navController = (Binding<NavigationController>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.NavigationController", ArticleViewController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go into the members-injection set and none into getBindings, because they are
    // written into fields rather than passed to a constructor.
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_articleCacheUtilities);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_navController);
  }

  @Override
  public void injectMembers(ArticleViewController object) {
    // The target's fields are package-private, which lets this class, in the same package, assign
    // them directly; each get() resolves through the binding linked in attach.
    object._controllerFactory = _controllerFactory.get();
    object._viewFactory = _viewFactory.get();
    object._articleCacheUtilities = _articleCacheUtilities.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._memoryManager = _memoryManager.get();
    object._navController = _navController.get();
  }
}

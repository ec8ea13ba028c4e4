/*
 * Fills the five injected service fields of OpenLinkActionTask from a Dagger object graph. The
 * Linker first calls attach, which asks for each service by its fully qualified class name.
 * getDependencies then lists those bindings so the graph can validate and link them. injectMembers
 * reads the current value of each binding and assigns it to the task's package-visible field.
 * attach must run before the other two methods, because until it does every binding field is still
 * null.
 */
package jp.co.sylalio.bepal.android.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.folioview.controller.NavigationController;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.utils.FileUtils;

/**
 * A {@link dagger.internal.Binding} implementation which is used to construct
 * and inject dependencies into {@link OverlayActionTasks.OpenLinkActionTask}.
 */
public final class OverlayActionTasks$OpenLinkActionTask$$InjectAdapter extends Binding<OverlayActionTasks.OpenLinkActionTask> implements MembersInjector<OverlayActionTasks.OpenLinkActionTask> {
  private Binding<NavigationController> _navigationController;
  private Binding<TrackerService> _trackerService;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioViewModel> _folioViewModel;

  public OverlayActionTasks$OpenLinkActionTask$$InjectAdapter() {
    // The null first argument means this binding cannot provide a task instance and only serves
    // the members key. The task builds itself and then asks the graph to inject it. false marks
    // the binding as not a singleton.
    super(null, "members/jp.co.sylalio.bepal.android.content.overlays.binding.OverlayActionTasks$OpenLinkActionTask", false, OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The second argument names the requiring class, so a failure to resolve a key can point back
    // to this task.
    _navigationController = (Binding<NavigationController>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.NavigationController", OverlayActionTasks.OpenLinkActionTask.class);
    _trackerService = (Binding<TrackerService>) linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerService", OverlayActionTasks.OpenLinkActionTask.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ExternalIntentHandler", OverlayActionTasks.OpenLinkActionTask.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.FileUtils", OverlayActionTasks.OpenLinkActionTask.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", OverlayActionTasks.OpenLinkActionTask.class);
  }

  /**
   * Adds the bindings needed for members injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    // getBindings is left untouched because this binding never constructs the task; the
    // dependencies are needed only for field injection.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioViewModel);
  }

  /**
   * Injects any member fields annotated with @Inject.
   */
  @Override
  public void injectMembers(OverlayActionTasks.OpenLinkActionTask object) {
    // The assignments mirror the requests in attach one to one, so a service added to the task
    // needs a field, a request in attach, an entry in getDependencies and an assignment here.
    object._navigationController = _navigationController.get();
    object._trackerService = _trackerService.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._fileUtils = _fileUtils.get();
    object._folioViewModel = _folioViewModel.get();
  }
}

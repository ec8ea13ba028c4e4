package jp.co.sylalio.bepal.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.analytics.AnalyticsFolioController;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.content.MemoryManager;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.utils.factories.ViewFactory;

/**
 * Generated implementation of {@link jp.co.sylalio.bepal.android.folioview.controller.FolioViewController},
 * which is an extension of {@link dagger.internal.Binding<jp.co.sylalio.bepal.android.folioview.controller.FolioViewController>} and implements {@link dagger.MembersInjector<jp.co.sylalio.bepal.android.folioview.controller.FolioViewController>}.
 * The injectable fields of the injectee class are attached as dependencies of this {@code Binding}
 * so that they can be injected to instances. This code will be used by methods in the
 * {@code ObjectGraph} class.
 */
public final class FolioViewController$$InjectAdapter extends Binding<FolioViewController> implements MembersInjector<FolioViewController> {
  private Binding<ViewFactory> _viewFactory;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<NavigationController> _navController;
  private Binding<AnalyticsFolioController> _analyticsFolioController;
  private Binding<ActivityLifecycleService> _activityLifecycleService;
  private Binding<MemoryManager> _memoryManager;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<MediaPlaybackManager> _mediaManager;

  /**
   * Creates a binding to the {@code FolioViewController}'s {@code @Inject} annotated fields. This
   * binding is used with methods in the {@code ObjectGraph} class to support member injection on
   * instances of {@code FolioViewController}.
   */
  public FolioViewController$$InjectAdapter() {
    // The null provide key makes this a members-only binding, so it never constructs the
    // controller, whose constructor takes arguments. Each injection gets fresh values from the
    // graph rather than a shared instance.
    super(null, "members/jp.co.sylalio.bepal.android.folioview.controller.FolioViewController", NOT_SINGLETON, FolioViewController.class);
  }

  /**
   * Links the injected dependencies to this binding. This method is invoked internally by the
   * {@code ObjectGraph} when the binding is first created. This method requests all the
   * {@code @Inject} annotated field types.
   *
   * @param ______linker the linker used to request all the required dependencies.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker ______linker) {
    // Bindings are requested by fully qualified type name. A type the graph cannot supply fails
    // when linking, not at injection.
    _viewFactory = (Binding<ViewFactory>) ______linker.requestBinding("jp.co.sylalio.bepal.android.utils.factories.ViewFactory", FolioViewController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) ______linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.ViewControllerFactory", FolioViewController.class);
    _folioViewUtils = (Binding<FolioViewUtils>) ______linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils", FolioViewController.class);
    _deviceUtils = (Binding<DeviceUtils>) ______linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", FolioViewController.class);
    _settingsService = (Binding<SettingsService>) ______linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", FolioViewController.class);
    _navController = (Binding<NavigationController>) ______linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.NavigationController", FolioViewController.class);
    _analyticsFolioController = (Binding<AnalyticsFolioController>) ______linker.requestBinding("jp.co.sylalio.bepal.android.analytics.AnalyticsFolioController", FolioViewController.class);
    _activityLifecycleService = (Binding<ActivityLifecycleService>) ______linker.requestBinding("jp.co.sylalio.bepal.android.utils.ActivityLifecycleService", FolioViewController.class);
    _memoryManager = (Binding<MemoryManager>) ______linker.requestBinding("jp.co.sylalio.bepal.android.content.MemoryManager", FolioViewController.class);
    _threadUtils = (Binding<ThreadUtils>) ______linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", FolioViewController.class);
    _folioViewModel = (Binding<FolioViewModel>) ______linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", FolioViewController.class);
    _mediaManager = (Binding<MediaPlaybackManager>) ______linker.requestBinding("jp.co.sylalio.bepal.android.content.MediaPlaybackManager", FolioViewController.class);
  }

  /**
   * Adds this binding's dependencies to the {@code Binding} set. This method is invoked internally
   * by the {@code ObjectGraph} when the binding is first created. This method contributes all the
   * {@code @Inject} annotated field types.
   *
   * @param get the {@link java.util.Set} to contribute self creation dependencies.
   * @param injectMembersBindings the {@link java.util.Set} to contribute field dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> get, Set<Binding<?>> injectMembersBindings) {
    // Only field dependencies are contributed. The get set stays empty because this binding never
    // constructs an instance.
    injectMembersBindings.add(_viewFactory);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_navController);
    injectMembersBindings.add(_analyticsFolioController);
    injectMembersBindings.add(_activityLifecycleService);
    injectMembersBindings.add(_memoryManager);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_mediaManager);
  }

  /**
   * Injects member fields for the specified {@code FolioViewController} instance.
   *
   * @param object the {@code FolioViewController} instance in which to inject members.
   */
  @Override
  public void injectMembers(FolioViewController object) {
    // This runs from the controller's constructor through inject(this), so every field is set
    // before the constructor reads _settingsService or _viewFactory.
    object._viewFactory = _viewFactory.get();
    object._controllerFactory = _controllerFactory.get();
    object._folioViewUtils = _folioViewUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._navController = _navController.get();
    object._analyticsFolioController = _analyticsFolioController.get();
    object._activityLifecycleService = _activityLifecycleService.get();
    object._memoryManager = _memoryManager.get();
    object._threadUtils = _threadUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._mediaManager = _mediaManager.get();
  }
}

/*
 * Builds NavigationController objects for Dagger and fills their four injected fields. attach asks
 * the Linker for each dependency's binding by its fully qualified type key. getDependencies
 * reports those bindings to the graph. get creates the controller with its no-argument constructor
 * and then injects its members. attach must run before get or injectMembers, because the binding
 * fields stay null until then.
 */
package jp.co.sylalio.bepal.android.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;

/**
 * Adaptor for injecting navigation controller members.
 */
public final class NavigationController$$InjectAdapter extends Binding<NavigationController> implements MembersInjector<NavigationController>, Provider<NavigationController> {
  private Binding<FolioViewUtils> _folioViewUtils;
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<ViewControllerFactory> _controllerFactory;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  
  public NavigationController$$InjectAdapter() {
    // The two keys identify the provider binding and the members-only binding. The true flag marks
    // the binding as a singleton, matching the @Singleton on the class.
    super("jp.co.sylalio.bepal.android.folioview.controller.NavigationController", "members/jp.co.sylalio.bepal.android.folioview.controller.NavigationController", true, NavigationController.class);
  }
  
  @Override
  public void attach(Linker linker) {
    _folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils", NavigationController.class);
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", NavigationController.class);
    _controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.ViewControllerFactory", NavigationController.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ExternalIntentHandler", NavigationController.class);
  }
  
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All four are added as member-injection dependencies, because they fill fields rather than
    // constructor parameters.
    injectMembersBindings.add(_folioViewUtils);
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_controllerFactory);
    injectMembersBindings.add(_externalIntentHandler);
  }
  
  @Override
  public NavigationController get() {
    NavigationController result = new NavigationController();
    injectMembers(result);
    return result;
  }
  
  @Override
  public void injectMembers(NavigationController object) {
    // Fields are assigned directly, so NavigationController's injected fields must stay visible
    // within this package.
    object._folioViewUtils = _folioViewUtils.get();
    object._folioViewModel = _folioViewModel.get();
    object._controllerFactory = _controllerFactory.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }
}

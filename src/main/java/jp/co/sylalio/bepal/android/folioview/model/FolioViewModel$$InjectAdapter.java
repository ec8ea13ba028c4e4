/*
 * Provider binding that builds FolioViewModel through its constructor. attach resolves the
 * OverlayBindingActionService and SignalFactory bindings from the linker, getDependencies lists
 * both as construction dependencies rather than member dependencies, and get passes their current
 * values into the constructor, so attach must come first.
 */
package jp.co.sylalio.bepal.android.folioview.model;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

public final class FolioViewModel$$InjectAdapter extends Binding<FolioViewModel> implements Provider<FolioViewModel> {
  private Binding<OverlayBindingActionService> bindingService;
  private Binding<SignalFactory> signalFactory;

  public FolioViewModel$$InjectAdapter() {
    // Both keys are given, and the true flag marks the binding as a singleton, matching the
    // @Singleton annotation on FolioViewModel.
    super("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", "members/jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", true, FolioViewModel.class);
  }

  @Override public void attach(Linker linker) {
    bindingService = (Binding<OverlayBindingActionService>) linker.requestBinding("jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService", FolioViewModel.class);
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", FolioViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(bindingService);
    getBindings.add(signalFactory);
  }

  @Override public FolioViewModel get() {
    // This method itself builds a new instance on each call; any singleton caching is applied
    // outside it.
    return new FolioViewModel(bindingService.get(), signalFactory.get());
  }
}

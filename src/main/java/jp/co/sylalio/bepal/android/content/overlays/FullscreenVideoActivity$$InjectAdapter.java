/*
 * Dagger binding that creates and field-injects FullscreenVideoActivity. attach looks up bindings
 * for the two injected fields and for the DpsActivity members injector. getDependencies reports
 * those bindings to the graph. get and injectMembers then fill the fields and hand the same object
 * to the superclass injector.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.utils.DpsActivity;

public final class FullscreenVideoActivity$$InjectAdapter extends Binding<FullscreenVideoActivity>
    implements Provider<FullscreenVideoActivity>, MembersInjector<FullscreenVideoActivity> {
  private Binding<FolioViewModel> _folioViewModel;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<DpsActivity> supertype;

  public FullscreenVideoActivity$$InjectAdapter() {
    // The first key serves providing an instance and the "members/" key serves injecting an
    // existing one; false marks the binding as not a singleton.
    super("jp.co.sylalio.bepal.android.content.overlays.FullscreenVideoActivity", "members/jp.co.sylalio.bepal.android.content.overlays.FullscreenVideoActivity", false, FullscreenVideoActivity.class);
  }

  @Override
  public void attach(Linker linker) {
    _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", FullscreenVideoActivity.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils", FullscreenVideoActivity.class);
    // The "members/" key asks for the superclass members injector rather than a provider, so
    // fields declared on DpsActivity get filled as well.
    supertype = (Binding<DpsActivity>) linker.requestBinding("members/jp.co.sylalio.bepal.android.utils.DpsActivity", FullscreenVideoActivity.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All three go into the members set because they are used only to fill fields; construction
    // itself uses the no-argument constructor and needs none of them.
    injectMembersBindings.add(_folioViewModel);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public FullscreenVideoActivity get() {
    FullscreenVideoActivity result = new FullscreenVideoActivity();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FullscreenVideoActivity object) {
    object._folioViewModel = _folioViewModel.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    // The superclass fields are filled after this class's own two fields, on the same object.
    supertype.injectMembers(object);
  }

}

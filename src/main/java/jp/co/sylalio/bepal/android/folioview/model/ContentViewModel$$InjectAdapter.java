/*
 * Members-injection binding for ContentViewModel: attach asks the linker for the SignalFactory
 * binding, getDependencies reports it as a members dependency, and injectMembers copies its
 * current value into the target's _signalFactory field, so attach must run before injectMembers.
 */
package jp.co.sylalio.bepal.android.folioview.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.signal.SignalFactory;

public final class ContentViewModel$$InjectAdapter extends Binding<ContentViewModel> implements MembersInjector<ContentViewModel> {
  private Binding<SignalFactory> _signalFactory;

  public ContentViewModel$$InjectAdapter() {
    // With a null provide key this binding can only fill an existing instance and cannot create
    // one.
    super(null, "members/jp.co.sylalio.bepal.android.folioview.model.ContentViewModel", false, ContentViewModel.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", ContentViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_signalFactory);
  }

  @Override public void injectMembers(ContentViewModel object) {
    // Writes the package-private field directly, which is possible because this class shares
    // ContentViewModel's package.
    object._signalFactory = _signalFactory.get();
  }
}

/*
 * Dagger binding that both creates and injects FolioOpenController. get calls the no-argument
 * constructor and only then lets injectMembers fill in SettingsService, so the constructor runs
 * before that field is set and cannot use it. attach must run before get or injectMembers, since
 * it fills the binding they read.
 */
package jp.co.sylalio.bepal.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.configuration.SettingsService;

public final class FolioOpenController$$InjectAdapter extends Binding<FolioOpenController> implements Provider<FolioOpenController>, MembersInjector<FolioOpenController> {
  private Binding<SettingsService> _settingsService;

  public FolioOpenController$$InjectAdapter() {
    // Registered under both a provide key and a members key; true marks the binding as a
    // singleton, matching the class's @Singleton.
    super("jp.co.sylalio.bepal.android.library.FolioOpenController", "members/jp.co.sylalio.bepal.android.library.FolioOpenController", true, FolioOpenController.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", FolioOpenController.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings) {
    injectMembersFieldBindings.add(_settingsService);
  }

  @Override
  public FolioOpenController get() {
    FolioOpenController result = new FolioOpenController();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioOpenController object) {
    object._settingsService = _settingsService.get();
  }
}

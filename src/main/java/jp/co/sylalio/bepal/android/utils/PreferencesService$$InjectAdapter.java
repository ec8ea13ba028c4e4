/*
 * Dagger binding for PreferencesService. attach requests the SharedPreferencesFactory binding,
 * getDependencies lists it so it is linked first, and get passes its value to the constructor. The
 * true flag marks the binding as a singleton.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PreferencesService$$InjectAdapter extends Binding<PreferencesService> implements Provider<PreferencesService> {
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;

  public PreferencesService$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.utils.PreferencesService", "members/jp.co.sylalio.bepal.android.utils.PreferencesService", true, PreferencesService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Must run before get, which reads this field.
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory", PreferencesService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(sharedPreferencesFactory);
  }

  @Override
  public PreferencesService get() {
    return new PreferencesService(sharedPreferencesFactory.get());
  }

}

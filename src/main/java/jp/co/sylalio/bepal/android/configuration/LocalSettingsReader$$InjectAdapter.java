/*
 * Dagger binding that supplies LocalSettingsReader by constructor injection. attach resolves the
 * Context binding, getDependencies lists it as needed by get, and get builds a reader from the
 * current Context. The true constructor argument marks the binding as a singleton.
 */
package jp.co.sylalio.bepal.android.configuration;

import android.content.Context;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class LocalSettingsReader$$InjectAdapter extends Binding<LocalSettingsReader> implements Provider<LocalSettingsReader> {
  private Binding<Context> context;

  public LocalSettingsReader$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.configuration.LocalSettingsReader", "members/jp.co.sylalio.bepal.android.configuration.LocalSettingsReader", true, LocalSettingsReader.class);
  }
  @Override
  public void attach(Linker linker) {
    context = (Binding<Context>)linker.requestBinding("android.content.Context", LocalSettingsReader.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(context);
  }
  @Override
  public LocalSettingsReader get() {
    return new LocalSettingsReader(context.get());
  }
}

/*
 * Supplies FileUtils to the Dagger graph by constructor injection: attach looks up the
 * ExternalIntentHandler binding, and get passes its instance to the constructor.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FileUtils$$InjectAdapter extends Binding<FileUtils> implements Provider<FileUtils> {
  private Binding<ExternalIntentHandler> externalIntentHandler;

  public FileUtils$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.utils.FileUtils", "members/jp.co.sylalio.bepal.android.utils.FileUtils", true, FileUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ExternalIntentHandler", FileUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This binding is listed with the get bindings, not the members bindings, because the handler
    // is needed to construct FileUtils rather than to fill a field.
    getBindings.add(externalIntentHandler);
  }

  @Override
  public FileUtils get() {
    FileUtils result = new FileUtils(externalIntentHandler.get());
    return result;
  }

}

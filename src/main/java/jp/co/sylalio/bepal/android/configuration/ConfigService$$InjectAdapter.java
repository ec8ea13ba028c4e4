/*
 * Dagger binding that supplies ConfigService through constructor injection. attach looks up the
 * ConfigXmlParser and HttpUtils bindings, and getDependencies lists both as needed by get. No
 * members-injection dependency is reported, so every dependency arrives through the constructor.
 */
package jp.co.sylalio.bepal.android.configuration;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.HttpUtils;

public final class ConfigService$$InjectAdapter extends Binding<ConfigService> implements Provider<ConfigService> {
  private Binding<ConfigXmlParser> configParser;
  private Binding<HttpUtils> httpUtils;

  public ConfigService$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.configuration.ConfigService", "members/jp.co.sylalio.bepal.android.configuration.ConfigService", true, ConfigService.class);
  }
  @Override
  public void attach(Linker linker) {
    configParser = (Binding<ConfigXmlParser>)linker.requestBinding("jp.co.sylalio.bepal.android.configuration.ConfigXmlParser", ConfigService.class);
    httpUtils = (Binding<HttpUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.HttpUtils", ConfigService.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(configParser);
    getBindings.add(httpUtils);
  }
  @Override
  public ConfigService get() {
    // The arguments must follow the constructor's order, with the parser first and the HTTP helper
    // second.
    return new ConfigService(configParser.get(), httpUtils.get());
  }
}

/*
 * Supplies ConfigurationApi to the injector without singleton caching. attach looks up
 * DeviceUtils, ExternalIntentHandler and the JsApiService members binding, and getDependencies
 * reports them. get builds a new instance from the first two before running inherited member
 * injection. attach must precede get and injectMembers, which read the stored bindings.
 */
package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;

/**
 * Dependency injection adapter for ConfigurationApi
 *
 */
public final class ConfigurationApi$$InjectAdapter extends Binding<ConfigurationApi> implements MembersInjector<ConfigurationApi>, Provider<ConfigurationApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<ExternalIntentHandler> externalIntentHandler;
  private Binding<JsApiService> supertype;

  public ConfigurationApi$$InjectAdapter() {
    // The false flag, unlike the other service adapters here, means each get builds a new
    // ConfigurationApi; this matches the class carrying no singleton annotation.
    super("jp.co.sylalio.bepal.android.jsapi.ConfigurationApi", "members/jp.co.sylalio.bepal.android.jsapi.ConfigurationApi", false, ConfigurationApi.class);
  }

  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", ConfigurationApi.class);
    externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ExternalIntentHandler", ConfigurationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/jp.co.sylalio.bepal.android.jsapi.JsApiService", ConfigurationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(externalIntentHandler);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ConfigurationApi get() {
    // Argument order follows the constructor: device utilities first, intent handler second.
    ConfigurationApi result = new ConfigurationApi(deviceUtils.get(), externalIntentHandler.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ConfigurationApi object) {
      supertype.injectMembers(object);
  }
}

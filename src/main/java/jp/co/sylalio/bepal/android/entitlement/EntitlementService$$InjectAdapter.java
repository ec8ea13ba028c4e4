/*
 * Builds EntitlementService instances for Dagger 1. attach() resolves one binding per dependency
 * by its key string, and getDependencies() reports those bindings to the graph. get() calls the
 * three-argument constructor, then injectMembers() fills the five @Inject fields. attach must run
 * first, because every other method reads the binding fields it sets.
 */
package jp.co.sylalio.bepal.android.entitlement;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * Acts as the provider and the members injector at once, so the same resolved bindings serve full
 * construction and field-only injection of an existing object.
 */
public final class EntitlementService$$InjectAdapter extends Binding<EntitlementService> implements Provider<EntitlementService>, MembersInjector<EntitlementService> {
  private Binding<SignalFactory> signalFactory;
  private Binding<BackgroundExecutor> backgroundExecutor;
  private Binding<SharedPreferencesFactory> sharedPreferencesFactory;
  private Binding<HttpUtils> _httpUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<EntitlementXmlParser> _xmlParser;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<DirectEntitlementService> _directEntitlementService;

  public EntitlementService$$InjectAdapter() {
    // The first key provides the instance and the "members/" key injects fields only. The true
    // flag marks the binding as a singleton, which matches the @Singleton on the class.
    super("jp.co.sylalio.bepal.android.entitlement.EntitlementService", "members/jp.co.sylalio.bepal.android.entitlement.EntitlementService", true, EntitlementService.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key must be the fully qualified class name that the target binding was registered
    // under. EntitlementService.class is passed so a missing binding can name the class that
    // needed it.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", EntitlementService.class);
    backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", EntitlementService.class);
    sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory", EntitlementService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.HttpUtils", EntitlementService.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", EntitlementService.class);
    _xmlParser = (Binding<EntitlementXmlParser>) linker.requestBinding("jp.co.sylalio.bepal.android.entitlement.EntitlementXmlParser", EntitlementService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", EntitlementService.class);
    _directEntitlementService = (Binding<DirectEntitlementService>) linker.requestBinding("jp.co.sylalio.bepal.android.entitlement.DirectEntitlementService", EntitlementService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings and field injections into injectMembersBindings,
    // so the split must follow where EntitlementService takes each dependency.
    getBindings.add(signalFactory);
    getBindings.add(backgroundExecutor);
    getBindings.add(sharedPreferencesFactory);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_xmlParser);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_directEntitlementService);
  }

  @Override
  public EntitlementService get() {
    // Fields are set only after the constructor returns, so the constructor and the background
    // task it starts can use only the three arguments passed here.
    EntitlementService result = new EntitlementService(signalFactory.get(), backgroundExecutor.get(), sharedPreferencesFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(EntitlementService object) {
    // Direct assignment works only because these fields are package-private and this adapter is in
    // the same package.
    object._httpUtils = _httpUtils.get();
    object._settingsService = _settingsService.get();
    object._xmlParser = _xmlParser.get();
    object._deviceUtils = _deviceUtils.get();
    object._directEntitlementService = _directEntitlementService.get();
  }
}

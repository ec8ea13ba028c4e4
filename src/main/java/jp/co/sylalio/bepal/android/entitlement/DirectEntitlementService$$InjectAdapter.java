/*
 * Supplies DirectEntitlementService instances to Dagger through constructor injection. attach
 * resolves one binding per constructor parameter by its type key, getDependencies reports all five
 * as injectable dependencies, and get asks each binding for a value and passes them to the
 * constructor. attach must run before get, since the binding fields stay null until then. The
 * class implements no MembersInjector, so no field injection takes place.
 */
package jp.co.sylalio.bepal.android.entitlement;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.HttpUtils;

/**
 * Dagger Injection "Adapter" to allow non-default constructor/setter injection of DirectEntitlementService objects.
 * 
 */
public final class DirectEntitlementService$$InjectAdapter extends Binding<DirectEntitlementService>
    implements Provider<DirectEntitlementService> {
  private Binding<SignalFactory> signalFactory;
  private Binding<HttpUtils> httpUtils;
  private Binding<SettingsService> settingsService;
  private Binding<DeviceUtils> deviceUtils;
  private Binding<DirectEntitlementParser> xmlParser;

  public DirectEntitlementService$$InjectAdapter() {
    super(
        "jp.co.sylalio.bepal.android.entitlement.DirectEntitlementService", 
        "members/jp.co.sylalio.bepal.android.entitlement.DirectEntitlementService",
        true, 
        DirectEntitlementService.class);
  }

  @Override
  public void attach(Linker linker) {
    // SignalFactory is resolved and supplied even though the constructor does not keep it.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding(
        "jp.co.sylalio.bepal.android.signal.SignalFactory", 
        DirectEntitlementService.class);
    
    httpUtils = (Binding<HttpUtils>) linker.requestBinding(
        "jp.co.sylalio.bepal.android.utils.HttpUtils", 
        DirectEntitlementService.class);
    
    settingsService = (Binding<SettingsService>) linker.requestBinding(
        "jp.co.sylalio.bepal.android.configuration.SettingsService", 
        DirectEntitlementService.class);
    
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding(
        "jp.co.sylalio.bepal.android.utils.DeviceUtils", 
        DirectEntitlementService.class);
    
    // This key equals the provide key of DirectEntitlementParser$$InjectAdapter, so the parser
    // comes through that adapter.
    xmlParser = (Binding<DirectEntitlementParser>) linker.requestBinding(
        "jp.co.sylalio.bepal.android.entitlement.DirectEntitlementParser", 
        DirectEntitlementService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectableDependencies, Set<Binding<?>> superclassDependencies) {
    // The superclass set is left untouched; every dependency here is a constructor argument.
    injectableDependencies.add(signalFactory);
    injectableDependencies.add(httpUtils);
    injectableDependencies.add(settingsService);
    injectableDependencies.add(deviceUtils);
    injectableDependencies.add(xmlParser);
  }

  @Override
  public DirectEntitlementService get() {
    // Arguments follow the constructor's parameter order: signal factory, HTTP helper, settings,
    // device info, parser.
    return new DirectEntitlementService(
        signalFactory.get(), 
        httpUtils.get(), 
        this.settingsService.get(), 
        this.deviceUtils.get(), 
        this.xmlParser.get());
  }
}

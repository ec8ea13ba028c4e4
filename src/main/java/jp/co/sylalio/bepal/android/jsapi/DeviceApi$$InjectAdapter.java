/*
 * Registers DeviceApi with the injector as a singleton. attach looks up DeviceUtils, NetworkUtils,
 * PurchasingServiceFactory and the JsApiService members binding. getDependencies reports the three
 * constructor bindings as provision dependencies and the parent binding as a members dependency.
 * get builds the instance from the three before applying inherited member injection. attach must
 * run before get or injectMembers, since both use the bindings it stores.
 */
package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;

/**
 * Dependency injection adapter for DeviceApi
 *
 */
public final class DeviceApi$$InjectAdapter extends Binding<DeviceApi> implements MembersInjector<DeviceApi>, Provider<DeviceApi> {
  private Binding<DeviceUtils> deviceUtils;
  private Binding<NetworkUtils> networkUtils;
  private Binding<PurchasingServiceFactory> purchasingServiceFactory;
  private Binding<JsApiService> supertype;

  public DeviceApi$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.jsapi.DeviceApi", "members/jp.co.sylalio.bepal.android.jsapi.DeviceApi", true, DeviceApi.class);
  }

  @Override
  public void attach(Linker linker) {
    deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", DeviceApi.class);
    networkUtils = (Binding<NetworkUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils", DeviceApi.class);
    purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory", DeviceApi.class);
    // The false flag lets the parent members binding resolve even if the parent declares no
    // injected fields of its own.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/jp.co.sylalio.bepal.android.jsapi.JsApiService", DeviceApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(deviceUtils);
    getBindings.add(networkUtils);
    getBindings.add(purchasingServiceFactory);
    injectMembersBindings.add(supertype);
  }

  @Override
  public DeviceApi get() {
    // Argument order must match the DeviceApi constructor: device utilities, network utilities,
    // then the purchasing factory.
    DeviceApi result = new DeviceApi(deviceUtils.get(), networkUtils.get(), purchasingServiceFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DeviceApi object) {
      supertype.injectMembers(object);
  }
}

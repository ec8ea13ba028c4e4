/*
 * Wires DistributionService into a Dagger 1 object graph. attach looks up one binding per
 * dependency by its fully qualified class name, getDependencies reports them with the
 * constructor's argument separated from the field dependencies, and get builds the service from
 * the signal factory before filling its fields through injectMembers. attach has to run before get
 * or injectMembers, because both read the bindings it stores and those stay null until then.
 */
package jp.co.sylalio.bepal.android.distribution;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.logging.LoggingService;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory;
import jp.co.sylalio.bepal.android.utils.TimeUtils;

/**
 * A {@code dagger.internal.Binding} for {@link jp.co.sylalio.bepal.android.distribution.DistributionService}.
 */
public final class DistributionService$$InjectAdapter extends Binding<DistributionService> implements MembersInjector<DistributionService>, Provider<DistributionService> {
  /**
   * Bindings for the service's field dependencies; they are null until attach runs and are read
   * each time injectMembers fills an instance.
   */
  private Binding<SettingsService> _settingsService;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<EntitlementService> _entitlementService;
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
  private Binding<TimeUtils> _timeUtils;
  private Binding<LoggingService> _loggingService;
  /**
   * The only dependency passed to the constructor, which is why getDependencies reports it
   * separately from the others.
   */
  private Binding<SignalFactory> signalFactory;

  public DistributionService$$InjectAdapter() {
    // The first key is the one under which the service is provided and the second is its
    // members-injection key; true marks the binding as a singleton, in line with the @Singleton
    // annotation on the service.
    super("jp.co.sylalio.bepal.android.distribution.DistributionService", "members/jp.co.sylalio.bepal.android.distribution.DistributionService", true, DistributionService.class);
  }

  /**
   * Used internally to link bindings/providers together at runtime
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Passing DistributionService.class names the type that requested each binding when the linker
    // resolves these keys.
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", DistributionService.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", DistributionService.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.image.BitmapFactory", DistributionService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", DistributionService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.HttpUtils", DistributionService.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("jp.co.sylalio.bepal.android.entitlement.EntitlementService", DistributionService.class);
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory", DistributionService.class);
    _timeUtils = (Binding<TimeUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.TimeUtils", DistributionService.class);
    _loggingService = (Binding<LoggingService>) linker.requestBinding("jp.co.sylalio.bepal.android.logging.LoggingService", DistributionService.class);
  }

  /**
   * Collects the bindings needed for construction and for member injection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Construction needs only the signal factory; the eight remaining bindings matter only once
    // the instance exists and its fields are set.
    getBindings.add(signalFactory);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_sharedPreferencesFactory);
    injectMembersBindings.add(_timeUtils);
    injectMembersBindings.add(_loggingService);
  }

  @Override
  public DistributionService get() {
    // The constructor runs before injectMembers, so the injected fields are still null inside it
    // and it can use only the signal factory.
    DistributionService result = new DistributionService(signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DistributionService object) {
    // The assignments write the service's package-private fields directly, which works because
    // this class sits in the same package.
    object._settingsService = _settingsService.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._entitlementService = _entitlementService.get();
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
    object._timeUtils = _timeUtils.get();
    object._loggingService = _loggingService.get();
  }

}

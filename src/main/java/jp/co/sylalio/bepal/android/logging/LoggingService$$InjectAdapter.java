/*
 * Builds and fills LoggingService instances for Dagger's object graph. attach looks up the four
 * dependency bindings by key, and getDependencies reports them as member-injection dependencies.
 * get then constructs the service with its no-argument constructor and assigns each field from its
 * binding. attach must run before get or injectMembers, since both read the binding fields it
 * sets.
 */
package jp.co.sylalio.bepal.android.logging;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * A binding for {@link jp.co.sylalio.bepal.android.logging.LoggingService}.
 */
public final class LoggingService$$InjectAdapter extends Binding<LoggingService>
    implements MembersInjector<LoggingService>, Provider<LoggingService> {
  private Binding<SettingsService> _settingsService;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<HttpUtils> _httpUtils;
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public LoggingService$$InjectAdapter() {
    // Registers both the provide key and the members key for LoggingService. The true flag marks
    // the binding as a singleton, in line with the class's @Singleton annotation.
    super("jp.co.sylalio.bepal.android.logging.LoggingService", "members/jp.co.sylalio.bepal.android.logging.LoggingService", true, LoggingService.class);
  }
  @Override public void attach(Linker linker) {
    _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", LoggingService.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", LoggingService.class);
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.HttpUtils", LoggingService.class);
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", LoggingService.class);
  }
  /**
   * Only injectMembersBindings gets entries because every dependency is an injected field.
   * getBindings stays empty because the constructor takes no arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_backgroundExecutor);
  }
  @Override public LoggingService get() {
    LoggingService result = new LoggingService();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(LoggingService object) {
    // These assignments write package-private fields of LoggingService, so this adapter must stay
    // in the same package as that class.
    object._settingsService = _settingsService.get();
    object._deviceUtils = _deviceUtils.get();
    object._httpUtils = _httpUtils.get();
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}

/*
 * Dagger binding that creates AnalyticsAppStartCloseMonitor and fills its injected
 * SharedPreferencesFactory field. The linker calls attach first to resolve the factory binding.
 * get then builds the monitor with its no-argument constructor and calls injectMembers, which
 * reads the factory from that binding, so neither works before attach has run.
 */
package jp.co.sylalio.bepal.android.analytics;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory;

/**
 * A binding for {@link AnalyticsAppStartCloseMonitor}.
 */
public final class AnalyticsAppStartCloseMonitor$$InjectAdapter extends Binding<AnalyticsAppStartCloseMonitor> implements Provider<AnalyticsAppStartCloseMonitor>, MembersInjector<AnalyticsAppStartCloseMonitor> {
  private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;

  public AnalyticsAppStartCloseMonitor$$InjectAdapter() {
    // The true flag asks for one shared instance, matching the @Singleton annotation on the
    // monitor.
    super("jp.co.sylalio.bepal.android.analytics.AnalyticsAppStartCloseMonitor", "members/jp.co.sylalio.bepal.android.analytics.AnalyticsAppStartCloseMonitor", true, AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void attach(Linker linker) {
    _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory", AnalyticsAppStartCloseMonitor.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed only as a members dependency because the constructor takes no arguments.
    injectMembersBindings.add(_sharedPreferencesFactory);
  }

  @Override
  public AnalyticsAppStartCloseMonitor get() {
    AnalyticsAppStartCloseMonitor result = new AnalyticsAppStartCloseMonitor();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsAppStartCloseMonitor object) {
    object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
  }

}

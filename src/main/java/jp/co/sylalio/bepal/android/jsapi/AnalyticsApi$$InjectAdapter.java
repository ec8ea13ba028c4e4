/*
 * Lets the injector build and populate AnalyticsApi as a singleton: attach looks up the tracker
 * binding and the JsApiService members binding, getDependencies reports both for graph checks, and
 * get constructs the instance with the tracker before running member injection. attach must run
 * before get or injectMembers, since both read the bindings it stores.
 */
package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.analytics.TrackerService;

/**
 * Dependency injection adapter for AnalyticsApi
 *
 */
public final class AnalyticsApi$$InjectAdapter extends Binding<AnalyticsApi> implements MembersInjector<AnalyticsApi>, Provider<AnalyticsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public AnalyticsApi$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class annotation, and the
    // members key names the field-injection entry.
    super("jp.co.sylalio.bepal.android.jsapi.AnalyticsApi", "members/jp.co.sylalio.bepal.android.jsapi.AnalyticsApi", true, AnalyticsApi.class);
  }

  @Override
  public void attach(Linker linker) {
    trackerService = (Binding<TrackerService>) linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerService", AnalyticsApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/jp.co.sylalio.bepal.android.jsapi.JsApiService", AnalyticsApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AnalyticsApi get() {
    AnalyticsApi result = new AnalyticsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AnalyticsApi object) {
      supertype.injectMembers(object);
  }
}

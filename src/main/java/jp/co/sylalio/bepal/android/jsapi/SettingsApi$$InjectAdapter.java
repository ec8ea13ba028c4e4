package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.analytics.TrackerService;

/**
 * A binding for {@code jp.co.sylalio.bepal.android.jsapi.SettingsApi}
 * and its members.
 */
public final class SettingsApi$$InjectAdapter extends Binding<SettingsApi>
  implements Provider<SettingsApi>, MembersInjector<SettingsApi> {
  private Binding<TrackerService> trackerService;
  private Binding<JsApiService> supertype;

  public SettingsApi$$InjectAdapter() {
	  // Both a provide key and a members key are given, so the graph can construct SettingsApi
	  // itself. The false argument means it is not a singleton.
	  super("jp.co.sylalio.bepal.android.jsapi.SettingsApi", "members/jp.co.sylalio.bepal.android.jsapi.SettingsApi", false, SettingsApi.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
	  trackerService = (Binding<TrackerService>)linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerService", SettingsApi.class);
	  supertype = (Binding<JsApiService>)linker.requestBinding("members/jp.co.sylalio.bepal.android.jsapi.JsApiService", SettingsApi.class, /* mustHaveInjections=*/ false, /* library=*/ true);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
	  // TrackerService is a constructor argument, so it goes into bindings rather than
	  // injectMembersBindings.
	  bindings.add(trackerService);
	  injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public SettingsApi get() {
    // Constructor injection runs first, then member injection. SettingsApi has no @Inject fields,
    // so injectMembers only delegates to JsApiService.
    SettingsApi result = new SettingsApi(trackerService.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject}ed fields in {@code object}, and its supertypes.
   */
  @Override
  public void injectMembers(SettingsApi object) {
    supertype.injectMembers(object);
  }

}

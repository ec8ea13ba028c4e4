/*
 * Builds TrackerServiceUtils for the Dagger object graph. The linker calls attach first to resolve
 * the AlertUtils and PreferencesService bindings by their type keys, and getDependencies reports
 * both bindings to the graph. Only after that can get pass their current values to the
 * constructor.
 */
package jp.co.sylalio.bepal.android.analytics;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.AlertUtils;
import jp.co.sylalio.bepal.android.utils.PreferencesService;

/**
 * A binding representing a type directly, using {@literal @}Inject on its constructor.
 */
public final class TrackerServiceUtils$$InjectAdapter extends Binding<TrackerServiceUtils> implements Provider<TrackerServiceUtils> {
  private Binding<AlertUtils> alertUtils;
  private Binding<PreferencesService> preferenceService;

  public TrackerServiceUtils$$InjectAdapter() {
    // The arguments are the provide key, the members key, a singleton flag set to true, and the
    // class.
    super("jp.co.sylalio.bepal.android.analytics.TrackerServiceUtils", "members/jp.co.sylalio.bepal.android.analytics.TrackerServiceUtils", true, TrackerServiceUtils.class);
  }

  @Override
  public void attach(Linker linker) {
    // The casts are unchecked; each key names the type the binding is cast to.
    alertUtils = (Binding<AlertUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.AlertUtils", TrackerServiceUtils.class);
    preferenceService = (Binding<PreferencesService>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.PreferencesService", TrackerServiceUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> r, Set<Binding<?>> w) {
    r.add(alertUtils);
    r.add(preferenceService);
  }

  @Override
  public TrackerServiceUtils get() {
    // If attach has not run yet, both fields are still null and this call throws.
    return new TrackerServiceUtils(alertUtils.get(), preferenceService.get());
  }

}

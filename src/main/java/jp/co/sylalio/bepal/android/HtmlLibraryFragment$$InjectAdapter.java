/*
 * Dagger binding that builds HtmlLibraryFragment and fills its three injected service fields.
 * attach must run first: it looks up each service binding from the linker by class-name key,
 * getDependencies reports them as member dependencies, and get or injectMembers then read a value
 * from each.
 */
package jp.co.sylalio.bepal.android;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.analytics.TrackerServiceUtils;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.utils.PreferencesService;

public final class HtmlLibraryFragment$$InjectAdapter extends Binding<HtmlLibraryFragment> implements Provider<HtmlLibraryFragment>, MembersInjector<HtmlLibraryFragment> {
  private Binding<PreferencesService> _preferencesService;
  private Binding<SettingsService> _settingsService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;

  public HtmlLibraryFragment$$InjectAdapter() {
    // The second key, prefixed with members/, lets other bindings ask for member injection alone;
    // false marks the binding as not a singleton.
    super("jp.co.sylalio.bepal.android.HtmlLibraryFragment", "members/jp.co.sylalio.bepal.android.HtmlLibraryFragment", false, HtmlLibraryFragment.class);
  }

  @Override 
  public void attach(Linker linker) {
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.PreferencesService", HtmlLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", HtmlLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerServiceUtils", HtmlLibraryFragment.class);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because the constructor takes no injected arguments.
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_trackerServiceUtils);
  }

  @Override 
  public HtmlLibraryFragment get() {
    // The fragment's own constructor already injects from the application graph, so the fields are
    // assigned twice.
    HtmlLibraryFragment result = new HtmlLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override 
  public void injectMembers(HtmlLibraryFragment object) {
    object._preferencesService = _preferencesService.get();
    object._settingsService = _settingsService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
  }

}

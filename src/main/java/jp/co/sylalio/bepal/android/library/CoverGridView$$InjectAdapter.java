/*
 * Dagger binding that injects the fields of an existing CoverGridView; the null provide key means
 * it never constructs one. The view's own constructors request injection through the application
 * graph. attach resolves four bindings, getDependencies lists them as members-injection
 * dependencies, and injectMembers assigns each value to its field. No supertype binding is
 * requested, so no ListView fields are injected. attach must come first, since the binding fields
 * are null until it runs.
 */
package jp.co.sylalio.bepal.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.utils.AssetUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;

/**
 * A binding for members of {@code jp.co.sylalio.bepal.android.library.CoverGridView}.
 */
public final class CoverGridView$$InjectAdapter extends Binding<CoverGridView>
  implements MembersInjector<CoverGridView> {
  /**
   * One binding for each injected field of CoverGridView; each is set by attach and read by
   * injectMembers.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<AssetUtils> _assetUtils;

  public CoverGridView$$InjectAdapter() {
	  // The null provide key leaves only the "members/" key, so this binding serves inject(this)
	  // calls.
	  super(null, "members/jp.co.sylalio.bepal.android.library.CoverGridView", false, CoverGridView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
	  // Bindings are requested by fully qualified type name, with CoverGridView recorded as the
	  // requesting class.
	  _deviceUtils = (Binding<DeviceUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", CoverGridView.class);
	  _settingsService = (Binding<SettingsService>)linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", CoverGridView.class);
	  _libraryModel = (Binding<LibraryModel>)linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", CoverGridView.class);
	  _assetUtils = (Binding<AssetUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.AssetUtils", CoverGridView.class);
  }

  /**
   * Returns the binding's dependencies, such as {@code @Inject Foo foo}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
	  // All four are field dependencies, so bindings stays empty.
	  injectMembersBindings.add(_deviceUtils);
	  injectMembersBindings.add(_settingsService);
	  injectMembersBindings.add(_libraryModel);
	  injectMembersBindings.add(_assetUtils);
  }

  /**
   * Injects any {@code @Inject}ed fields in {@code object}, and its supertypes.
   */
  @Override
  public void injectMembers(CoverGridView object) {
	  // Assigns directly to package-private fields, which is why those fields are not private.
	  object._deviceUtils = _deviceUtils.get();
	  object._settingsService = _settingsService.get();
	  object._libraryModel = _libraryModel.get();
	  object._assetUtils = _assetUtils.get();
  }
}

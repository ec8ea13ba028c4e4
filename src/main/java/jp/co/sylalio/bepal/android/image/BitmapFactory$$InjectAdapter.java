/*
 * Supplies BitmapFactory instances to the Dagger object graph and fills their seven injected
 * fields. attach asks the Linker for one binding per field. getDependencies reports those bindings
 * as members-injection dependencies. get builds the object and then runs injectMembers, which
 * copies each binding's value into the matching field. attach must run before get or
 * injectMembers, because the binding fields stay null until then.
 */
package jp.co.sylalio.bepal.android.image;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code Binding<jp.co.sylalio.bepal.android.image.BitmapFactory>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the Field members of BitmapFactory
 * </ul>
 */
public final class BitmapFactory$$InjectAdapter
    extends Binding<jp.co.sylalio.bepal.android.image.BitmapFactory>
    implements javax.inject.Provider<jp.co.sylalio.bepal.android.image.BitmapFactory>, dagger.MembersInjector<jp.co.sylalio.bepal.android.image.BitmapFactory> {
  /**
   * Each field holds the graph's binding for the type of one injected BitmapFactory field, keyed
   * by that type's fully qualified name.
   */
  private Binding<jp.co.sylalio.bepal.android.utils.FileUtils> _fileUtils;
  private Binding<jp.co.sylalio.bepal.android.configuration.SettingsService> _settingService;
  private Binding<jp.co.sylalio.bepal.android.utils.BitmapUtils> _bitmapUtils;
  private Binding<jp.co.sylalio.bepal.android.image.BitmapPool> _bitmapPool;
  private Binding<jp.co.sylalio.bepal.android.folioview.model.FolioViewModel> _model;
  private Binding<jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils> _instantViewingUtils;
  private Binding<jp.co.sylalio.bepal.android.content.MemoryManager> _memoryManager;

  public BitmapFactory$$InjectAdapter() {
    // The first two arguments are the provider key and the members-injection key for
    // BitmapFactory. The true flag marks the binding as a singleton, matching the @Singleton
    // annotation on the class.
    super("jp.co.sylalio.bepal.android.image.BitmapFactory", "members/jp.co.sylalio.bepal.android.image.BitmapFactory", true, jp.co.sylalio.bepal.android.image.BitmapFactory.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request names BitmapFactory.class as the class that requires the binding. The unchecked
    // cast relies on the Linker returning a binding for the requested key.
    _fileUtils = (Binding<jp.co.sylalio.bepal.android.utils.FileUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.FileUtils", jp.co.sylalio.bepal.android.image.BitmapFactory.class);
    _settingService = (Binding<jp.co.sylalio.bepal.android.configuration.SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", jp.co.sylalio.bepal.android.image.BitmapFactory.class);
    _bitmapUtils = (Binding<jp.co.sylalio.bepal.android.utils.BitmapUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.BitmapUtils", jp.co.sylalio.bepal.android.image.BitmapFactory.class);
    _bitmapPool = (Binding<jp.co.sylalio.bepal.android.image.BitmapPool>) linker.requestBinding("jp.co.sylalio.bepal.android.image.BitmapPool", jp.co.sylalio.bepal.android.image.BitmapFactory.class);
    _model = (Binding<jp.co.sylalio.bepal.android.folioview.model.FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", jp.co.sylalio.bepal.android.image.BitmapFactory.class);
    _instantViewingUtils = (Binding<jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils", jp.co.sylalio.bepal.android.image.BitmapFactory.class);
    _memoryManager = (Binding<jp.co.sylalio.bepal.android.content.MemoryManager>) linker.requestBinding("jp.co.sylalio.bepal.android.content.MemoryManager", jp.co.sylalio.bepal.android.image.BitmapFactory.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All seven go to injectMembersBindings and none to getBindings, because they feed field
    // injection rather than constructor parameters.
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_settingService);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_bitmapPool);
    injectMembersBindings.add(_model);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_memoryManager);
  }

  @Override
  public jp.co.sylalio.bepal.android.image.BitmapFactory get() {
    // BitmapFactory's constructor already calls inject(this) on the application graph, so the
    // fields are set once there and then again by injectMembers.
    jp.co.sylalio.bepal.android.image.BitmapFactory result = new jp.co.sylalio.bepal.android.image.BitmapFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(jp.co.sylalio.bepal.android.image.BitmapFactory object) {
    // These package-private fields can be written directly only because this class sits in the
    // same package.
    object._fileUtils = _fileUtils.get();
    object._settingService = _settingService.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._bitmapPool = _bitmapPool.get();
    object._model = _model.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._memoryManager = _memoryManager.get();
  }

}

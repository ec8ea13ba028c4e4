/*
 * Creates and field-injects RenditionUtils objects for the Dagger 1 object graph. The linker first
 * calls attach, which looks up a binding for each of the three dependency types by its class-name
 * key. getDependencies then reports those bindings so the graph can link them. After that, get
 * builds an instance with the no-argument constructor, and injectMembers copies each binding's
 * value into the matching package-private field. Calling get or injectMembers before attach fails,
 * because the binding fields are still null.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.library.model.LibraryModel;

/**
 * A {@code javax.inject.Provider}-binding for {@link RenditionUtils}
 * and it's related members.
 */
public final class RenditionUtils$$InjectAdapter extends Binding<RenditionUtils> implements MembersInjector<RenditionUtils>, Provider<RenditionUtils> {


  private Binding<DeviceUtils> _deviceUtils;
  private Binding<LibraryModel> _libraryModel;
  private Binding<FolioDescriptorUtils> _folioDescriptorUtils;

  public RenditionUtils$$InjectAdapter() {
    // The true argument marks the binding as a singleton, matching the @Singleton annotation on
    // RenditionUtils.
    super("jp.co.sylalio.bepal.android.utils.RenditionUtils", "members/jp.co.sylalio.bepal.android.utils.RenditionUtils", true, RenditionUtils.class);
  }

  /**
   * Initialize field JIT bindings for this adapter.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
      _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils",RenditionUtils.class);
      _libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel",RenditionUtils.class);
      _folioDescriptorUtils = (Binding<FolioDescriptorUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.FolioDescriptorUtils",RenditionUtils.class);
    }

  /**
   * Returns the JIT bindings to inject into this adapter's members.
   */
  @Override
  public void getDependencies(Set<Binding<?>> eagerBindings, Set<Binding<?>> injectMembersBindings) {
        // These are listed as members-injection dependencies rather than eager ones, because all
        // three are injected into fields and not passed to the constructor.
        injectMembersBindings.add(_deviceUtils);
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_folioDescriptorUtils);
    }

  /**
   * Creates a {@code RenditionUtils} and injects its {@code @Inject} member fields.
   */
  @Override
  public RenditionUtils get() {
    RenditionUtils result = new RenditionUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(RenditionUtils object) {
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._folioDescriptorUtils = _folioDescriptorUtils.get();
  }

}

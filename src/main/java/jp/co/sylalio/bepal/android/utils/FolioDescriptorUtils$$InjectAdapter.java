/*
 * Supplies FolioDescriptorUtils to the Dagger graph. The no-argument constructor builds it, and
 * injectMembers then sets _libraryModel from the binding that attach resolved. Because the class
 * is also a MembersInjector, an existing instance can have its field filled without being created
 * here.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.library.model.LibraryModel;

public final class FolioDescriptorUtils$$InjectAdapter extends Binding<FolioDescriptorUtils> implements MembersInjector<FolioDescriptorUtils>, Provider<FolioDescriptorUtils> {
  private Binding<LibraryModel> _libraryModel;

  public FolioDescriptorUtils$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.utils.FolioDescriptorUtils", "members/jp.co.sylalio.bepal.android.utils.FolioDescriptorUtils", true, FolioDescriptorUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", FolioDescriptorUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }

  @Override
  public FolioDescriptorUtils get() {
    // Construction and injection happen in this order, so a caller of get never receives the
    // object with _libraryModel unset.
    FolioDescriptorUtils result = new FolioDescriptorUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(FolioDescriptorUtils object) {
    object._libraryModel = _libraryModel.get();
  }

}

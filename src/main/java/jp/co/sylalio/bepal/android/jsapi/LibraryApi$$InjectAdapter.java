/*
 * Lets Dagger create and inject LibraryApi. attach resolves the LibraryModel binding and the
 * members binding of FolioApiService, and get constructs the service with the model and then
 * injects inherited members. getDependencies keeps the constructor dependency separate from the
 * members one.
 */
package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.library.model.LibraryModel;

public final class LibraryApi$$InjectAdapter extends Binding<LibraryApi> implements Provider<LibraryApi>, MembersInjector<LibraryApi> {
  private Binding<LibraryModel> libraryModel;
  private Binding<FolioApiService> supertype;

  public LibraryApi$$InjectAdapter() {
    // The true flag marks the binding as singleton, matching @Singleton, so all mediators share
    // one LibraryApi and its activation state.
    super("jp.co.sylalio.bepal.android.jsapi.LibraryApi", "members/jp.co.sylalio.bepal.android.jsapi.LibraryApi", true, jp.co.sylalio.bepal.android.jsapi.LibraryApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", LibraryApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/jp.co.sylalio.bepal.android.jsapi.FolioApiService", LibraryApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(libraryModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public LibraryApi get() {
    LibraryApi result = new LibraryApi(libraryModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryApi object) {
    supertype.injectMembers(object);
  }
}

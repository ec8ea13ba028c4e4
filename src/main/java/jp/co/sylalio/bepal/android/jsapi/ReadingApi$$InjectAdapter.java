/*
 * Lets Dagger create and inject ReadingApi. attach resolves the FolioViewModel binding and the
 * members binding of FolioApiService, and get calls the constructor with the view model and then
 * injects inherited members. getDependencies keeps the constructor dependency apart from the
 * members one.
 */
package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;

public final class ReadingApi$$InjectAdapter extends Binding<ReadingApi> implements Provider<ReadingApi>, MembersInjector<ReadingApi> {
  private Binding<FolioViewModel> folioViewModel;
  private Binding<FolioApiService> supertype;

  public ReadingApi$$InjectAdapter() {
    // Marked singleton, matching @Singleton on ReadingApi, so the graph hands out one shared
    // instance.
    super("jp.co.sylalio.bepal.android.jsapi.ReadingApi", "members/jp.co.sylalio.bepal.android.jsapi.ReadingApi", true, jp.co.sylalio.bepal.android.jsapi.ReadingApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", ReadingApi.class);
    supertype = (Binding<FolioApiService>) linker.requestBinding("members/jp.co.sylalio.bepal.android.jsapi.FolioApiService", ReadingApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(folioViewModel);
    injectMembersBindings.add(supertype);
  }

  @Override
  public ReadingApi get() {
    ReadingApi result = new ReadingApi(folioViewModel.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ReadingApi object) {
    // Only inherited fields are injected; ReadingApi's own state comes in through its constructor.
    supertype.injectMembers(object);
  }
}

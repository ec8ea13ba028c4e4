/*
 * Dagger binding that builds and injects AuthenticationHandlerFactory. attach resolves the
 * LibraryModel binding through the linker, and getDependencies reports it as a members-injection
 * dependency. get creates the factory with its no-argument constructor and then fills
 * _libraryModel through injectMembers. attach must run before get or injectMembers, because both
 * read the binding it stores.
 */
package jp.co.sylalio.bepal.android.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.library.model.LibraryModel;

public final class AuthenticationHandlerFactory$$InjectAdapter extends Binding<AuthenticationHandlerFactory> implements MembersInjector<AuthenticationHandlerFactory>, Provider<AuthenticationHandlerFactory> {
  private Binding<LibraryModel> _libraryModel;

  public AuthenticationHandlerFactory$$InjectAdapter() {
    // The true argument marks the binding as a singleton, which matches the @Singleton annotation
    // on the factory.
    super("jp.co.sylalio.bepal.android.auth.AuthenticationHandlerFactory", "members/jp.co.sylalio.bepal.android.auth.AuthenticationHandlerFactory", true, AuthenticationHandlerFactory.class);
  }
  @Override
  public void attach(Linker linker) {
    _libraryModel = (Binding<LibraryModel>)linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", AuthenticationHandlerFactory.class);
  }
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_libraryModel);
  }
  @Override
  public AuthenticationHandlerFactory get() {
    AuthenticationHandlerFactory result = new AuthenticationHandlerFactory();
    // The field is filled only after construction, so the factory's constructor cannot read
    // _libraryModel.
    injectMembers(result);
    return result;
  }
  @Override
  public void injectMembers(AuthenticationHandlerFactory object) {
    object._libraryModel = _libraryModel.get();
  }
}

/*
 * Wires AuthenticationApi into the injector as a singleton. attach looks up the
 * AuthenticationProvider binding and the JsApiService members binding, and getDependencies puts
 * the first in the provision set and the second in the members set. get constructs the instance
 * with the provider before applying inherited member injection. attach has to run first, because
 * every other method reads the bindings it assigns.
 */
package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;

/**
 * Dependency injection adapter for AuthenticationApi
 *
 */
public final class AuthenticationApi$$InjectAdapter extends Binding<AuthenticationApi> implements MembersInjector<AuthenticationApi>, Provider<AuthenticationApi> {
  private Binding<AuthenticationProvider> authenticationProvider;
  private Binding<JsApiService> supertype;

  public AuthenticationApi$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.jsapi.AuthenticationApi", "members/jp.co.sylalio.bepal.android.jsapi.AuthenticationApi", true, AuthenticationApi.class);
  }

  @Override
  public void attach(Linker linker) {
    authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("jp.co.sylalio.bepal.android.auth.AuthenticationProvider", AuthenticationApi.class);
    supertype = (Binding<JsApiService>) linker.requestBinding("members/jp.co.sylalio.bepal.android.jsapi.JsApiService", AuthenticationApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(authenticationProvider);
    injectMembersBindings.add(supertype);
  }

  @Override
  public AuthenticationApi get() {
    // Construction comes before injectMembers, so inherited fields are set on a fully built
    // object.
    AuthenticationApi result = new AuthenticationApi(authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(AuthenticationApi object) {
      supertype.injectMembers(object);
  }
}

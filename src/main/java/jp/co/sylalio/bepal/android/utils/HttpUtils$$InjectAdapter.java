/*
 * Supplies HttpUtils to the Dagger graph through field injection. attach resolves the
 * HttpUrlConnectionFactory binding, get builds the object with its empty constructor, and
 * injectMembers sets _httpFactory.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.net.HttpUrlConnectionFactory;

public final class HttpUtils$$InjectAdapter extends Binding<HttpUtils> implements MembersInjector<HttpUtils>, Provider<HttpUtils> {
  private Binding<HttpUrlConnectionFactory> _httpFactory;

  public HttpUtils$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.utils.HttpUtils", "members/jp.co.sylalio.bepal.android.utils.HttpUtils", true, HttpUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _httpFactory = (Binding<HttpUrlConnectionFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.net.HttpUrlConnectionFactory", HttpUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The factory is reported as a members dependency because it is set on a field after
    // construction, not passed to the constructor.
    injectMembersBindings.add(_httpFactory);
  }

  @Override
  public HttpUtils get() {
    HttpUtils result = new HttpUtils();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(HttpUtils object) {
    object._httpFactory = _httpFactory.get();
  }

}

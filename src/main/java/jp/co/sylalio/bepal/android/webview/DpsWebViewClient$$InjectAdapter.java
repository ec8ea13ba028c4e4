/*
 * Dagger binding for DpsWebViewClient. attach looks up the NetworkUtils binding, and get then
 * constructs a client and fills its _networkUtils field through injectMembers. attach must run
 * before get or injectMembers, because both read the binding it stores.
 */
package jp.co.sylalio.bepal.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.NetworkUtils;

/**
 * A binding representing fields and a no arguments constructor that have been annotated.
 */
public final class DpsWebViewClient$$InjectAdapter extends Binding<DpsWebViewClient>
        implements MembersInjector<DpsWebViewClient>, Provider<DpsWebViewClient> {
  private Binding<NetworkUtils> _networkUtils;

  public DpsWebViewClient$$InjectAdapter() {
    // False means this is not a singleton, so each call to get builds a new client.
    super("jp.co.sylalio.bepal.android.webview.DpsWebViewClient", "members/jp.co.sylalio.bepal.android.webview.DpsWebViewClient", false, DpsWebViewClient.class);
  }

  @Override public void attach(Linker linker) {
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils", DpsWebViewClient.class);
  }

  /**
   * NetworkUtils is listed only as a members dependency, because the constructor takes no
   * arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_networkUtils);
  }

  @Override public DpsWebViewClient get() {
    DpsWebViewClient result = new DpsWebViewClient();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(DpsWebViewClient object) {
    object._networkUtils = _networkUtils.get();
  }

}

/*
 * Dagger members-injection binding for EntitlementBannerView: attach resolves the WebViewUtils
 * binding, getDependencies reports it as a field dependency, and injectMembers writes it into the
 * view's field. It never creates views itself.
 */
package jp.co.sylalio.bepal.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.web.WebViewUtils;

public final class EntitlementBannerView$$InjectAdapter extends Binding<EntitlementBannerView> implements MembersInjector<EntitlementBannerView> {
  private Binding<WebViewUtils> _webViewUtils;

  public EntitlementBannerView$$InjectAdapter() {
    // A null provide key means only members can be injected, since the view is built by the layout
    // inflater; false marks the binding as not a singleton.
    super(null, "members/jp.co.sylalio.bepal.android.library.EntitlementBannerView", false, EntitlementBannerView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.web.WebViewUtils", EntitlementBannerView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings) {
    injectMembersFieldBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(EntitlementBannerView object) {
    object._webViewUtils = _webViewUtils.get();
  }
}

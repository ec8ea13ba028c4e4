/*
 * Dagger members-injection binding for HtmlLibraryView: attach looks up the WebViewUtils binding,
 * getDependencies lists it, and injectMembers assigns it to the view's field. With a null provide
 * key, it never creates views.
 */
package jp.co.sylalio.bepal.android.library;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.web.WebViewUtils;

public final class HtmlLibraryView$$InjectAdapter extends Binding<HtmlLibraryView> implements MembersInjector<HtmlLibraryView> {
  private Binding<WebViewUtils> _webViewUtils;

  public HtmlLibraryView$$InjectAdapter() {
    super(null, "members/jp.co.sylalio.bepal.android.library.HtmlLibraryView", false, HtmlLibraryView.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _webViewUtils = (Binding<WebViewUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.web.WebViewUtils", HtmlLibraryView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> injectMembersBindings, Set<Binding<?>> injectMembersFieldBindings) {
    injectMembersFieldBindings.add(_webViewUtils);
  }

  @Override
  public void injectMembers(HtmlLibraryView object) {
    // Requires attach to have run first, since _webViewUtils is null until then.
    object._webViewUtils = _webViewUtils.get();
  }
}

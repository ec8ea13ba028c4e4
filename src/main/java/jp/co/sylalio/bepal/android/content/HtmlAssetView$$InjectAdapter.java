/*
 * Fills HtmlAssetView's three injected fields, then hands the object to the members binding of
 * DpsAbstractWebView so the superclass fields are filled too. attach must run first. It looks up
 * each binding by key, including the superclass binding requested with two extra flags.
 * getDependencies reports all four bindings only as member-injection dependencies and leaves the
 * get-bindings set untouched. injectMembers assigns this class's fields from their bindings'
 * current values before delegating, so both levels are filled in one call.
 */
package jp.co.sylalio.bepal.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegateFactory;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.webview.DpsAbstractWebView;

/**
 * A {@code Binder} of {@code jp.co.sylalio.bepal.android.content.HtmlAssetView}.
 * Injects instances of the 'HtmlAssetView' class.
 */
public final class HtmlAssetView$$InjectAdapter extends Binding<HtmlAssetView>
    implements MembersInjector<HtmlAssetView> {

  private Binding<ContentLifecycleDelegateFactory> _contentLifecycleDelegateFactory;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<DpsAbstractWebView> supertype;

  public HtmlAssetView$$InjectAdapter() {
    super(null, "members/jp.co.sylalio.bepal.android.content.HtmlAssetView", false, HtmlAssetView.class);
  }

  @Override
  public void attach(Linker linker) {
    _contentLifecycleDelegateFactory = (Binding<ContentLifecycleDelegateFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegateFactory", HtmlAssetView.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils", HtmlAssetView.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", HtmlAssetView.class);
    // The "members/" key names the superclass's field-injection binding, the same form used for
    // this adapter's own key.
    supertype = (Binding<DpsAbstractWebView>) linker.requestBinding("members/jp.co.sylalio.bepal.android.webview.DpsAbstractWebView", HtmlAssetView.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_contentLifecycleDelegateFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(HtmlAssetView object) {
    object._contentLifecycleDelegateFactory = _contentLifecycleDelegateFactory.get();
    object._networkUtils = _networkUtils.get();
    object._threadUtils = _threadUtils.get();
    // The superclass fields are filled after this class's own fields, within the same call.
    supertype.injectMembers(object);
  }

}

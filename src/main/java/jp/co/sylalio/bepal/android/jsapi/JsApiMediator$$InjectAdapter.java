/*
 * Supplies Dagger with the member injection for JsApiMediator. attach resolves the ThreadUtils
 * binding through the linker, getDependencies reports it as a members dependency, and
 * injectMembers copies the resolved instance into the mediator's field.
 */
package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public final class JsApiMediator$$InjectAdapter extends Binding<JsApiMediator> implements MembersInjector<JsApiMediator> {
  private Binding<ThreadUtils> _threadUtils;

  public JsApiMediator$$InjectAdapter() {
    // There is no provide key, so the graph can only inject an existing mediator and cannot create
    // one; mediators need a WebView and are built by code.
    super(null, "members/jp.co.sylalio.bepal.android.jsapi.JsApiMediator", false, jp.co.sylalio.bepal.android.jsapi.JsApiMediator.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", JsApiMediator.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);
  }

  @Override
  public void injectMembers(JsApiMediator object) {
    object._threadUtils = _threadUtils.get();
  }
}

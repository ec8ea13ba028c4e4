/*
 * Dagger members injector for DpsWebViewJavascriptInterface. attach looks up the
 * NavigationController and ExternalIntentHandler bindings, and injectMembers copies one instance
 * of each into the object's fields. With a null provide key it never constructs the interface; the
 * interface's own constructor takes a listener and an overlay id, then asks the graph to inject
 * it.
 */
package jp.co.sylalio.bepal.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.folioview.controller.NavigationController;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;

/**
 * A binding representing fields that have been annotated.
 */
public final class DpsWebViewJavascriptInterface$$InjectAdapter extends Binding<DpsWebViewJavascriptInterface>
        implements MembersInjector<DpsWebViewJavascriptInterface> {
  private Binding<NavigationController> _navigationController;
  private Binding<ExternalIntentHandler> _externalIntentHandler;

  public DpsWebViewJavascriptInterface$$InjectAdapter() {
    super(null, "members/jp.co.sylalio.bepal.android.webview.DpsWebViewJavascriptInterface", false, DpsWebViewJavascriptInterface.class);
  }

  @Override public void attach(Linker linker) {
    _navigationController = (Binding<NavigationController>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.NavigationController", DpsWebViewJavascriptInterface.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ExternalIntentHandler", DpsWebViewJavascriptInterface.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are members dependencies only, because nothing is injected through a constructor.
    injectMembersBindings.add(_navigationController);
    injectMembersBindings.add(_externalIntentHandler);
  }

  @Override public void injectMembers(DpsWebViewJavascriptInterface object) {
    // Each call to get on a binding supplies the instance the graph holds for that type.
    object._navigationController = _navigationController.get();
    object._externalIntentHandler = _externalIntentHandler.get();
  }

}

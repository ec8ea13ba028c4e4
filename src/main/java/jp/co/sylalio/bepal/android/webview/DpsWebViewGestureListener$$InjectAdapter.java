/*
 * Dagger members injector for DpsWebViewGestureListener. It sets _trackerService and then hands
 * the same object to the binding for the superclass OnGestureListener.SimpleOnGestureListener, so
 * that inherited injected fields are filled as well. It never creates listeners itself, and attach
 * must run before injectMembers.
 */
package jp.co.sylalio.bepal.android.webview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.folioview.gesture.OnGestureListener;

/**
 * A binding representing fields and a no arguments constructor that have been annotated.
 */
public final class DpsWebViewGestureListener$$InjectAdapter extends Binding<DpsWebViewGestureListener>
        implements MembersInjector<DpsWebViewGestureListener> {
  private Binding<TrackerService> _trackerService;
  private Binding<OnGestureListener.SimpleOnGestureListener> supertype;

  public DpsWebViewGestureListener$$InjectAdapter() {
    // The null provide key means this binding cannot construct the listener, whose constructor
    // needs a web view argument.
    super(null, "members/jp.co.sylalio.bepal.android.webview.DpsWebViewGestureListener", false, DpsWebViewGestureListener.class);
  }

  @Override public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerService", DpsWebViewGestureListener.class);
    // The request uses the superclass's members key; the false flag means the superclass is not
    // required to have any injectable members.
    supertype = (Binding<OnGestureListener.SimpleOnGestureListener>) linker.requestBinding("members/jp.co.sylalio.bepal.android.folioview.gesture.OnGestureListener$SimpleOnGestureListener", DpsWebViewGestureListener.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(DpsWebViewGestureListener object) {
    // The listener's own field is set first, then the superclass's members are injected.
    object._trackerService = _trackerService.get();
    supertype.injectMembers(object);
  }

}

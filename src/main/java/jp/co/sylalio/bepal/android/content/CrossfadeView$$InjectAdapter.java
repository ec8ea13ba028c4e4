/*
 * Fills CrossfadeView's injected ThreadUtils field from a binding. attach must run before
 * injectMembers, because it looks up by key the ThreadUtils binding that injectMembers later
 * reads. getDependencies reports that binding only as a member-injection dependency and adds
 * nothing to the get-bindings set.
 */
package jp.co.sylalio.bepal.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * A {@code Binder} of {@code jp.co.sylalio.bepal.android.content.CrossfadeView}.
 * Injects instances of the 'CrossfadeView' class.
 */
public final class CrossfadeView$$InjectAdapter extends Binding<CrossfadeView>
    implements MembersInjector<CrossfadeView> {

  private Binding<ThreadUtils> _threadUtils;

  public CrossfadeView$$InjectAdapter() {
    super(null, "members/jp.co.sylalio.bepal.android.content.CrossfadeView", false, CrossfadeView.class);
  }

  @Override
  public void attach(Linker linker) {
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", CrossfadeView.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_threadUtils);

  }

  @Override
  public void injectMembers(CrossfadeView object) {
    // Each call reads the binding's current value, so whether views share one ThreadUtils is up to
    // that binding.
    object._threadUtils = _threadUtils.get();
  }

}

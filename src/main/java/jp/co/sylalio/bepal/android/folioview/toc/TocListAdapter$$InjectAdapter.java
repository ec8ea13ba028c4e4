package jp.co.sylalio.bepal.android.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * A binding for the members of TocListAdapter, used at runtime to inject
 * its dependencies.
 */
public final class TocListAdapter$$InjectAdapter extends Binding<TocListAdapter>
    implements MembersInjector<TocListAdapter> {
  private Binding<ThreadUtils> _threadUtils;

  public TocListAdapter$$InjectAdapter() {
    super(null, "members/jp.co.sylalio.bepal.android.folioview.toc.TocListAdapter", false, TocListAdapter.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Looks up the ThreadUtils binding by its class-name key while the graph is linked.
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", TocListAdapter.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Listed as a member dependency because it fills an @Inject field, not a constructor argument.
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(TocListAdapter object) {
    // Runs inside the inject call in the adapter constructor, before any handler can reach
    // _threadUtils.
    object._threadUtils = _threadUtils.get();
  }

}

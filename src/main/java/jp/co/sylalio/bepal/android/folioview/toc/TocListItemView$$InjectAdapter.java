package jp.co.sylalio.bepal.android.folioview.toc;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.image.BitmapFactory;

/**
 * A binding for the members of TocListItemView, used at runtime to inject
 * its dependencies.
 */
public final class TocListItemView$$InjectAdapter extends Binding<TocListItemView>
    implements MembersInjector<TocListItemView> {
  private Binding<BitmapFactory> _bitmapFactory;

  public TocListItemView$$InjectAdapter() {
    super(null, "members/jp.co.sylalio.bepal.android.folioview.toc.TocListItemView", false, TocListItemView.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Looks up the BitmapFactory binding by its class-name key while the graph is linked.
    // Resolution fails if the graph provides none.
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.image.BitmapFactory", TocListItemView.class);
  }

  /**
   * Returns the binding's dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Registered as a member dependency because it fills an @Inject field rather than a
    // constructor parameter.
    injectMembersBindings.add(_bitmapFactory);
  }

  /**
   * Injects any {@code @Inject} annotated fields in the given instance,
   * satisfying its dependencies.
   */
  @Override
  public void injectMembers(TocListItemView object) {
    // Runs from the inject call in the view constructor, before any sync decodes a thumbnail.
    object._bitmapFactory = _bitmapFactory.get();
  }

}

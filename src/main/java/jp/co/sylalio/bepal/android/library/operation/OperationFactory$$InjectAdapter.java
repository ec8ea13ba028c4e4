package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code Binding<OperationFactory>} implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Injecting the OperationFactory class fields marked with @Inject</li>
 * </ul>
 */
public final class OperationFactory$$InjectAdapter extends Binding<OperationFactory> implements MembersInjector<OperationFactory>, Provider<OperationFactory> {
  /**
   * Resolved in attach; handed to each OperationFactory in injectMembers.
   */
  private Binding<ObjectGraph> _applicationGraph;

  public OperationFactory$$InjectAdapter() {
    // Registered under both the provide key and the members key. The true flag marks the binding
    // as a singleton, matching @Singleton on OperationFactory.
    super("jp.co.sylalio.bepal.android.library.operation.OperationFactory", "members/jp.co.sylalio.bepal.android.library.operation.OperationFactory", true, OperationFactory.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is only called once
   * all linked {@code Binding}s have been created.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // The key string must be the fully qualified ObjectGraph class name, or linking cannot find
    // the binding.
    _applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", OperationFactory.class);
  }

  /**
   * Used internally get the complete set of transitive dependencies
   * for this {@code Binding}. This method is only called once all
   * related {@code Binding}s have been linked
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Added to injectMembersBindings rather than getBindings because the graph fills a field, not
    // a constructor argument.
    injectMembersBindings.add(_applicationGraph);
  }

  /**
   * Used internally to create an instance of the OperationFactory class
   * and inject its @Inject fields.
   */
  @Override public OperationFactory get() {
    // The constructor takes nothing, so _applicationGraph stays null until injectMembers runs on
    // the next line.
    OperationFactory result = new OperationFactory();
    injectMembers(result);
    return result;
  }

  /**
   * Used internally to inject the @Inject fields of an OperationFactory instance.
   */
  @Override public void injectMembers(OperationFactory object) {
    object._applicationGraph = _applicationGraph.get();
  }

}

package jp.co.sylalio.bepal.android.library.operation;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<OperationManager>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the OperationManager class</li>
 * </ul>
 * 
 * OperationManager$$InjectAdapter has a direct dependency on
 * BackgroundExecutor so if this binding is in the wrong graph you may have
 * difficulty. This adapter does not have any parent or child dependencies.
 */
public final class OperationManager$$InjectAdapter extends Binding<OperationManager> implements Provider<OperationManager> {
    /**
     * Resolved in attach and passed to the OperationManager constructor in get.
     */
    private Binding<BackgroundExecutor> executor;

    public OperationManager$$InjectAdapter() {
      // The true flag marks the binding as a singleton, matching @Singleton on OperationManager.
      // It has no MembersInjector because the class has no @Inject fields.
      super("jp.co.sylalio.bepal.android.library.operation.OperationManager", "members/jp.co.sylalio.bepal.android.library.operation.OperationManager", true, OperationManager.class);
    }

    /**
     * Used internally to link bindings/providers together at run time
     * according to their dependencies. This method is only called once
     * all linked {@code Binding}s have been created.
     */
    @SuppressWarnings("unchecked")
    @Override public void attach(Linker linker) {
      // The key must be the fully qualified BackgroundExecutor name, or linking cannot resolve the
      // executor.
      executor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", OperationManager.class);
    }

    /**
     * Used internally get the complete set of transitive dependencies
     * for this {@code Binding}. This method is only called once all
     * related {@code Binding}s have been linked
     */
    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      // Added to getBindings because the executor is a constructor argument, not an injected
      // field.
      getBindings.add(executor);
    }

    /**
     * Used internally to create an instance of the OperationManager class
     * through its injectable constructor.
     */
    @Override public OperationManager get() {
      // Each call builds a new manager, which queues a new ID task on the executor.
      return new OperationManager(executor.get());
    }

}

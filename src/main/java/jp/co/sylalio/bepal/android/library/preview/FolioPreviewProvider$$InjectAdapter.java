/*
 * Builds the singleton FolioPreviewProvider for the Dagger object graph. attach looks up the
 * dependency factory, signal factory and executor bindings by type name through the Linker.
 * getDependencies reports all three as constructor dependencies, and get calls the constructor
 * with their current values. attach must run before get or getDependencies, since the binding
 * fields stay null until then.
 */
package jp.co.sylalio.bepal.android.library.preview;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation for the {@code FolioPreviewProvider} class.
 */
public final class FolioPreviewProvider$$InjectAdapter
    extends Binding <FolioPreviewProvider>
    implements Provider <FolioPreviewProvider>
{
    /**
     * Filled by attach and null before it; get dereferences all three without a check.
     */
    private Binding <FolioPreviewProviderDependencyFactory> dependencyFactory;
    private Binding <jp.co.sylalio.bepal.android.signal.SignalFactory> signalFactory;
    private Binding <jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor> executor;
    
    public FolioPreviewProvider$$InjectAdapter ()
    {
        // The provide key and members key are built from the class name, and true marks the
        // binding as a singleton to match the @Singleton class.
        super(
            "jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider",
            "members/jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider",
            true,
            FolioPreviewProvider.class
        );
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void attach (Linker linker)
    {
        // Each lookup is keyed by fully qualified type name with FolioPreviewProvider.class as the
        // requester; requestBinding returns an untyped binding, hence the unchecked casts.
        dependencyFactory = (Binding <FolioPreviewProviderDependencyFactory>)linker.requestBinding(
            "jp.co.sylalio.bepal.android.library.preview.FolioPreviewProviderDependencyFactory", FolioPreviewProvider.class
        );
        signalFactory = (Binding <jp.co.sylalio.bepal.android.signal.SignalFactory>)linker.requestBinding(
            "jp.co.sylalio.bepal.android.signal.SignalFactory", FolioPreviewProvider.class
        );
        executor = (Binding <jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor>)linker.requestBinding(
            "jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", FolioPreviewProvider.class
        );
    }
    
    /**
     * All three go into getBindings because the constructor uses them; nothing goes into
     * injectMembersBindings since no field of the class is injected.
     */
    @Override
    public void getDependencies (Set <Binding <?>> getBindings, Set <Binding <?>> injectMembersBindings)
    {
        getBindings.add(dependencyFactory);
        getBindings.add(signalFactory);
        getBindings.add(executor);
    }
    
    @Override
    public FolioPreviewProvider get ()
    {
        // Argument order must match the constructor: dependency factory, then signal factory, then
        // executor.
        return new FolioPreviewProvider(
            dependencyFactory.get(),
            signalFactory.get(),
            executor.get()
        );
    }
}

/*
 * Builds the singleton FolioPreviewProviderDependencyFactory and fills its injected field. attach
 * looks up six constructor dependencies and the ApplicationOpenHelper by type name.
 * getDependencies puts the six into getBindings and the helper into injectMembersBindings. get
 * calls the constructor and then injectMembers, so the returned instance already has _helper set.
 * attach must run before get, getDependencies or injectMembers, since every binding field is null
 * until then.
 */
package jp.co.sylalio.bepal.android.library.preview;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@code dagger.internal.Binding} implementation for the {@code FolioPreviewProviderDependencyFactory} class.
 */
public final class FolioPreviewProviderDependencyFactory$$InjectAdapter
    extends Binding <FolioPreviewProviderDependencyFactory>
    implements MembersInjector <FolioPreviewProviderDependencyFactory>, Provider <FolioPreviewProviderDependencyFactory>
{
    /**
     * Constructor dependencies, passed to the constructor in this declaration order.
     */
    private Binding <jp.co.sylalio.bepal.android.signal.SignalFactory> signalFactory;
    private Binding <jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor> executor;
    private Binding <jp.co.sylalio.bepal.android.utils.FileUtils> fileUtils;
    private Binding <jp.co.sylalio.bepal.android.image.BitmapFactory> bitmapFactory;
    private Binding <jp.co.sylalio.bepal.android.utils.factories.StreamFactory> streamFactory;
    private Binding <jp.co.sylalio.bepal.android.distribution.DistributionService> distributionService;
    
    /**
     * A field dependency rather than a constructor argument; injectMembers writes it into the
     * instance's package-visible _helper field.
     */
    private Binding <jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper> helper;
    
    public FolioPreviewProviderDependencyFactory$$InjectAdapter ()
    {
        // The provide and members keys are built from the class name, and true marks the binding
        // as a singleton, matching the @Singleton class.
        super(
            "jp.co.sylalio.bepal.android.library.preview.FolioPreviewProviderDependencyFactory",
            "members/jp.co.sylalio.bepal.android.library.preview.FolioPreviewProviderDependencyFactory",
            true,
            FolioPreviewProviderDependencyFactory.class
        );
    }
    
    @SuppressWarnings("unchecked")
    @Override
    public void attach (Linker linker)
    {
        // Each lookup is keyed by fully qualified type name with this factory class as the
        // requester; requestBinding returns an untyped binding, hence the suppressed unchecked
        // casts.
        signalFactory = (Binding <jp.co.sylalio.bepal.android.signal.SignalFactory>)linker.requestBinding(
            "jp.co.sylalio.bepal.android.signal.SignalFactory", FolioPreviewProviderDependencyFactory.class
        );
        executor = (Binding <jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor>)linker.requestBinding(
            "jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", FolioPreviewProviderDependencyFactory.class
        );
        fileUtils = (Binding <jp.co.sylalio.bepal.android.utils.FileUtils>)linker.requestBinding(
            "jp.co.sylalio.bepal.android.utils.FileUtils", FolioPreviewProviderDependencyFactory.class
        );
        bitmapFactory = (Binding <jp.co.sylalio.bepal.android.image.BitmapFactory>)linker.requestBinding(
            "jp.co.sylalio.bepal.android.image.BitmapFactory", FolioPreviewProviderDependencyFactory.class
        );
        streamFactory = (Binding <jp.co.sylalio.bepal.android.utils.factories.StreamFactory>)linker.requestBinding(
            "jp.co.sylalio.bepal.android.utils.factories.StreamFactory", FolioPreviewProviderDependencyFactory.class
        );
        distributionService = (Binding <jp.co.sylalio.bepal.android.distribution.DistributionService>)linker.requestBinding(
            "jp.co.sylalio.bepal.android.distribution.DistributionService", FolioPreviewProviderDependencyFactory.class
        );
        helper = (Binding <jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper>)linker.requestBinding(
            "jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper", FolioPreviewProviderDependencyFactory.class
        );
    }
    
    @Override
    public void getDependencies (Set <Binding <?>> getBindings, Set <Binding <?>> injectMembersBindings)
    {
        getBindings.add(signalFactory);
        getBindings.add(executor);
        getBindings.add(fileUtils);
        getBindings.add(bitmapFactory);
        getBindings.add(streamFactory);
        getBindings.add(distributionService);
        
        injectMembersBindings.add(helper);
    }
    
    @Override
    public FolioPreviewProviderDependencyFactory get ()
    {
        // Argument order matches the constructor's parameter list.
        FolioPreviewProviderDependencyFactory instance = new FolioPreviewProviderDependencyFactory(
            signalFactory.get(),
            executor.get(),
            fileUtils.get(),
            bitmapFactory.get(),
            streamFactory.get(),
            distributionService.get()
        );
        // Must run before the instance is returned, because createDiskCache reads _helper; without
        // it _helper stays null.
        injectMembers(instance);
        return instance;
    }
    
    @Override
    public void injectMembers (FolioPreviewProviderDependencyFactory object)
    {
        // Also usable on an instance built elsewhere; it overwrites _helper with the binding's
        // current value.
        object._helper = helper.get();
    }
}

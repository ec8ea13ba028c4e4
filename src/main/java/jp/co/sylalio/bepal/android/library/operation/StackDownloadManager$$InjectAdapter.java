/*
 * Builds StackDownloadManager instances and fills their injected fields as a Dagger 1 binding.
 * attach() looks up one binding per dependency by fully qualified type name. getDependencies()
 * reports the Context binding as needed for construction and the other six as needed for member
 * injection. get() calls the constructor with the Context and then runs injectMembers() on the new
 * object. attach() has to run before get() or injectMembers(), since until then every binding
 * field is null.
 */
package jp.co.sylalio.bepal.android.library.operation;

import android.content.Context;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.library.FolioOpenController;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;
import jp.co.sylalio.bepal.android.utils.NotificationHelper;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

public final class StackDownloadManager$$InjectAdapter
        extends
        Binding<StackDownloadManager>
        implements
        MembersInjector<StackDownloadManager>,
        Provider<StackDownloadManager> {
    /**
     * Set in attach() and read in get(); this is the only dependency passed to the constructor
     * rather than assigned to a field.
     */
    private Binding<Context>                     contextBinding;
    /**
     * Each of the six bindings below feeds the same-named package-visible field of
     * StackDownloadManager in injectMembers().
     */
    private Binding<BackgroundExecutor>          executorBinding;
    private Binding<FolioOpenController>         folioOpenControllerBinding;
    private Binding<NotificationHelper>          notificationHelperBinding;
    private Binding<FolioPreviewProvider>        folioPreviewProviderBinding;
    private Binding<BitmapFactory>               bitmapFactoryBinding;
    private Binding<SettingsService>             settingsServiceBinding;

    public StackDownloadManager$$InjectAdapter() {
        // Dagger 1 takes the provide key, the members key, a singleton flag (false here, so this
        // adapter does not scope the instance itself) and the class the binding belongs to.
        super(
            "jp.co.sylalio.bepal.android.library.operation.StackDownloadManager",
            "members/jp.co.sylalio.bepal.android.library.operation.StackDownloadManager",
            false, StackDownloadManager.class);
    }

    /**
     * Requests the bindings for the constructor parameter and injected fields.
     */
    @Override
    public void attach(Linker linker) {
        // The linker returns bindings by key string, so each key must match the fully qualified
        // name of the requested type; the cast is unchecked.
        contextBinding = (Binding<Context>) linker.requestBinding(
            "android.content.Context", StackDownloadManager.class);
        executorBinding =
            (Binding<BackgroundExecutor>) linker.requestBinding(
                "jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor",
                StackDownloadManager.class);
        folioOpenControllerBinding =
            (Binding<FolioOpenController>) linker.requestBinding(
                "jp.co.sylalio.bepal.android.library.FolioOpenController",
                StackDownloadManager.class);
        notificationHelperBinding =
            (Binding<NotificationHelper>) linker.requestBinding(
                "jp.co.sylalio.bepal.android.utils.NotificationHelper",
                StackDownloadManager.class);
        folioPreviewProviderBinding =
            (Binding<FolioPreviewProvider>) linker.requestBinding(
                "jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider",
                StackDownloadManager.class);
        bitmapFactoryBinding = (Binding<BitmapFactory>) linker.requestBinding(
            "jp.co.sylalio.bepal.android.image.BitmapFactory",
            StackDownloadManager.class);
        settingsServiceBinding =
            (Binding<SettingsService>) linker.requestBinding(
                "jp.co.sylalio.bepal.android.configuration.SettingsService",
                StackDownloadManager.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings,
        Set<Binding<?>> injectMembersBindings) {
        // Only the Context goes into getBindings because only the constructor uses it; the rest
        // are needed by injectMembers() alone.
        getBindings.add(contextBinding);
        injectMembersBindings.add(executorBinding);
        injectMembersBindings.add(folioOpenControllerBinding);
        injectMembersBindings.add(notificationHelperBinding);
        injectMembersBindings.add(folioPreviewProviderBinding);
        injectMembersBindings.add(bitmapFactoryBinding);
        injectMembersBindings.add(settingsServiceBinding);
    }

    @Override
    public StackDownloadManager get() {
        // The object is constructed first so the members step has an instance to write into.
        StackDownloadManager result = new StackDownloadManager(contextBinding
            .get());
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(StackDownloadManager object) {
        // The fields are assigned directly, so they must stay non-private in StackDownloadManager
        // for this adapter to compile.
        object._executor = executorBinding.get();
        object._folioOpenController = folioOpenControllerBinding.get();
        object._notificationHelper = notificationHelperBinding.get();
        object._folioPreviewProvider = folioPreviewProviderBinding.get();
        object._bitmapFactory = bitmapFactoryBinding.get();
        object._settingsService = settingsServiceBinding.get();
    }
}

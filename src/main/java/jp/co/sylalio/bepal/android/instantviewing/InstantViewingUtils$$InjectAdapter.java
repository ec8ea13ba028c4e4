package jp.co.sylalio.bepal.android.instantviewing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

/**
 * A {@code dagger.internal.Binding<InstantViewingUtils>} implementation
 * which uses {@code @javax.inject.Inject}-annotated constructor.
 */
public final class InstantViewingUtils$$InjectAdapter extends Binding<InstantViewingUtils> implements MembersInjector<InstantViewingUtils>, Provider<InstantViewingUtils> {
    private Binding<FolioViewModel> _folioModel;
    private Binding<StreamFactory> _streamFactory;
    private Binding<BackgroundExecutor> _backgroundExecutor;
    private Binding<HttpUtils> _httpUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ThreadUtils> _threadUtils;

    /**
     * Creates a binding to {@code jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils}
     * using {@code @javax.inject.Inject}-annotated constructor.
     */
    public InstantViewingUtils$$InjectAdapter() {
        // The true flag marks this binding singleton, matching @Singleton on the class, so the
        // graph keeps a single instance.
        super("jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils", "members/jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils", true, InstantViewingUtils.class);
    }

    /**
     * Links this binding to other bindings in the graph.
     * @param linker   the binding linker.
     */
    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Keys are fully qualified type names. InstantViewingUtils.class names the requester of
        // each binding.
        _folioModel = (Binding<FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", InstantViewingUtils.class);
        _streamFactory = (Binding<StreamFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.factories.StreamFactory", InstantViewingUtils.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", InstantViewingUtils.class);
        _httpUtils = (Binding<HttpUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.HttpUtils", InstantViewingUtils.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", InstantViewingUtils.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", InstantViewingUtils.class);
    }

    /**
     * Adds the bindings of all {@code @Inject}-annotated fields to the
     *     dependencies of this binding.
     * @param getBindings an injection {@code java.util.Set} which needs all the
     *     dependent {@code dagger.internal.Binding}s injected.
     * @param dependentBindings a set to which an binding dependencies
     *     (transitive too) for this binding should be {@code add()-ed}.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> dependentBindings) {
        // Every injected field must appear here so the linker links it before get() runs.
        dependentBindings.add(_folioModel);
        dependentBindings.add(_streamFactory);
        dependentBindings.add(_backgroundExecutor);
        dependentBindings.add(_httpUtils);
        dependentBindings.add(_settingsService);
        dependentBindings.add(_threadUtils);
    }

    /**
     * Creates an object using {@code @Inject}-annotated constructor
     *     with dependencies prepared in {@link #getDependencies(Set, Set)}.
     *     After creation, member injection is performed.
     * @return an fully-injected object.
     */
    @Override
    public InstantViewingUtils get() {
        // The constructor takes nothing, so all dependencies arrive through injectMembers. A new
        // field needs entries in attach, getDependencies and injectMembers.
        InstantViewingUtils result = new InstantViewingUtils();
        injectMembers(result);
        return result;
    }

    /**
     * Injects dependencies on fields annotated with {@code @Inject}.
     * @param object of which @Inject-annotated fields need injection
     */
    @Override
    public void injectMembers(InstantViewingUtils object) {
        // Each get() resolves from the graph, so singleton dependencies hand back their shared
        // instance.
        object._folioModel = _folioModel.get();
        object._streamFactory = _streamFactory.get();
        object._backgroundExecutor = _backgroundExecutor.get();
        object._httpUtils = _httpUtils.get();
        object._settingsService = _settingsService.get();
        object._threadUtils = _threadUtils.get();
    }
}

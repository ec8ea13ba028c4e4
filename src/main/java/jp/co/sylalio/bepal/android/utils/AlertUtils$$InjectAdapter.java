/*
 * Dagger 1 binding that creates AlertUtils through its no-argument constructor and then fills its
 * three package-private fields. attach resolves the PreferencesService, NetworkUtils and
 * ThreadUtils bindings, and getDependencies lists them as members-injection dependencies. get
 * builds the object and then calls injectMembers, which can also be applied to an instance created
 * elsewhere.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

public final class AlertUtils$$InjectAdapter extends Binding<AlertUtils> implements MembersInjector<AlertUtils>, Provider<AlertUtils> {

    private Binding<PreferencesService> _preferencesService;

    private Binding<NetworkUtils> _networkUtils;

    private Binding<ThreadUtils> _threadUtils;

    public AlertUtils$$InjectAdapter() {
        super("jp.co.sylalio.bepal.android.utils.AlertUtils", "members/jp.co.sylalio.bepal.android.utils.AlertUtils", true, AlertUtils.class);
    }

    @Override
    public void attach(Linker linker) {
        _preferencesService = (Binding<PreferencesService>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.PreferencesService", AlertUtils.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils", AlertUtils.class);
        _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", AlertUtils.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // Field injection puts these three in the second set. The first set stays empty because
        // the constructor takes no arguments.
        injectMembersBindings.add(_preferencesService);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_threadUtils);
    }

    @Override
    public AlertUtils get() {
        AlertUtils result = new AlertUtils();
        // The fields are set only after construction, so the AlertUtils constructor must not use
        // them.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(AlertUtils object) {
        object._preferencesService = _preferencesService.get();
        object._networkUtils = _networkUtils.get();
        object._threadUtils = _threadUtils.get();
    }
}

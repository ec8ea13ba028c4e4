/*
 * Creates and fills UpgradeHelper instances through Dagger's runtime linker. attach looks up a
 * binding for each of the four dependencies, getDependencies reports them, and get or
 * injectMembers takes a value from each binding and writes it into the helper's package-visible
 * fields. attach must run before get or injectMembers, because the binding fields stay null until
 * then.
 */
package jp.co.sylalio.bepal.android.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * A class used by Dagger to inject the fields into UpgradeHelper
 */
public final class UpgradeHelper$$InjectAdapter extends Binding<UpgradeHelper> implements MembersInjector<UpgradeHelper>, Provider<UpgradeHelper> {
    private Binding<SharedPreferencesFactory> _sharedPreferencesFactory;
    private Binding<EntitlementService> _entitlementService;
    private Binding<FileUtils> _fileUtils;
    private Binding<BackgroundExecutor> _backgroundExecutor;

    public UpgradeHelper$$InjectAdapter() {
        // The first key names the provided type and the second the members-injection key. The
        // boolean marks the binding as a singleton, matching the @Singleton annotation on
        // UpgradeHelper, and the class is passed as the requiring type.
        super("jp.co.sylalio.bepal.android.persistence.UpgradeHelper", "members/jp.co.sylalio.bepal.android.persistence.UpgradeHelper", true, UpgradeHelper.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        // Each request uses the dependency's fully qualified class name as the key and names
        // UpgradeHelper as the requester, so a missing binding is reported against it.
        _sharedPreferencesFactory = (Binding<SharedPreferencesFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory", UpgradeHelper.class);
        _entitlementService = (Binding<EntitlementService>) linker.requestBinding("jp.co.sylalio.bepal.android.entitlement.EntitlementService", UpgradeHelper.class);
        _fileUtils = (Binding<FileUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.FileUtils", UpgradeHelper.class);
        _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", UpgradeHelper.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        // All four go into the members set rather than getBindings, because they are written into
        // fields, not passed to a constructor.
        injectMembersBindings.add(_sharedPreferencesFactory);
        injectMembersBindings.add(_entitlementService);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_backgroundExecutor);
    }

    @Override
    public UpgradeHelper get() {
        // The no-argument constructor leaves all four fields null, and injectMembers fills them
        // before the instance is returned.
        UpgradeHelper result = new UpgradeHelper();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(UpgradeHelper object) {
        object._sharedPreferencesFactory = _sharedPreferencesFactory.get();
        object._entitlementService = _entitlementService.get();
        object._fileUtils = _fileUtils.get();
        object._backgroundExecutor = _backgroundExecutor.get();
    }
}

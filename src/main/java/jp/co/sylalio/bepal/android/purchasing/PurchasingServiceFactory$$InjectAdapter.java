/*
 * Dagger binding that both provides and member-injects PurchasingServiceFactory. attach must
 * resolve the SettingsService binding first. get then builds the factory with its no-argument
 * constructor and calls injectMembers to set _settingsService from that binding. The true flag
 * passed to the superclass constructor marks the binding as a singleton, matching the class's
 * @Singleton annotation.
 */
package jp.co.sylalio.bepal.android.purchasing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.configuration.SettingsService;

/**
 * A binding for {@code jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory}
 */
public final class PurchasingServiceFactory$$InjectAdapter extends Binding<PurchasingServiceFactory>
    implements MembersInjector<PurchasingServiceFactory>, Provider<PurchasingServiceFactory> {
    private Binding<SettingsService> _settingsService;

    public PurchasingServiceFactory$$InjectAdapter() {
        super("jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory",
            "members/jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory", true,
            PurchasingServiceFactory.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(Linker linker) {
        _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService",
            PurchasingServiceFactory.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_settingsService);
    }

    @Override
    public PurchasingServiceFactory get() {
        PurchasingServiceFactory result = new PurchasingServiceFactory();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(PurchasingServiceFactory object) {
        object._settingsService = _settingsService.get();
    }
}

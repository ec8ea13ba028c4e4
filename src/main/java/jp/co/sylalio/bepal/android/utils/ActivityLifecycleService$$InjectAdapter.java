/*
 * Dagger 1 binding that builds ActivityLifecycleService by constructor injection. The linker first
 * calls attach to resolve the MainApplication and SignalFactory bindings. getDependencies then
 * reports both as construction dependencies, and get asks each binding for its instance and passes
 * them to the constructor.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

public final class ActivityLifecycleService$$InjectAdapter extends Binding<ActivityLifecycleService> implements Provider<ActivityLifecycleService> {

    private Binding<MainApplication> app;

    private Binding<SignalFactory> signalFactory;

    public ActivityLifecycleService$$InjectAdapter() {
        // The true flag marks the binding as a singleton, matching the @Singleton annotation on
        // ActivityLifecycleService.
        super("jp.co.sylalio.bepal.android.utils.ActivityLifecycleService", "members/jp.co.sylalio.bepal.android.utils.ActivityLifecycleService", true, ActivityLifecycleService.class);
    }

    @Override
    public void attach(Linker linker) {
        // The requesting class is passed with each key so the linker can name the class that needs
        // the binding.
        app = (Binding<MainApplication>) linker.requestBinding("jp.co.sylalio.bepal.android.MainApplication", ActivityLifecycleService.class);
        signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", ActivityLifecycleService.class);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        getBindings.add(app);
        getBindings.add(signalFactory);
    }

    @Override
    public ActivityLifecycleService get() {
        return new ActivityLifecycleService(app.get(), signalFactory.get());
    }
}

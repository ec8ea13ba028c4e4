/*
 * Lets Dagger build and inject FolioFactory. attach resolves the ObjectGraph binding, and get
 * constructs a factory with the no-argument constructor, then fills applicationGraph through
 * injectMembers.
 */
package jp.co.sylalio.bepal.android.model;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class FolioFactory$$InjectAdapter extends Binding<FolioFactory> implements Provider<FolioFactory>, MembersInjector<FolioFactory> {
    private Binding<ObjectGraph> applicationGraph;

    public FolioFactory$$InjectAdapter() {
        // Giving both a provide key and a members key lets this adapter create instances as well
        // as inject them, and true makes the binding a singleton, matching FolioFactory's
        // @Singleton annotation.
        super("jp.co.sylalio.bepal.android.model.FolioFactory", "members/jp.co.sylalio.bepal.android.model.FolioFactory", true, FolioFactory.class);
    }

    @Override public void attach(Linker linker) {
        applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", FolioFactory.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(applicationGraph);
    }

    @Override public FolioFactory get() {
        FolioFactory result = new FolioFactory();
        injectMembers(result);
        return result;
    }

    @Override public void injectMembers(FolioFactory object) {
        object.applicationGraph = applicationGraph.get();
    }
}

/*
 * Fills the three injected fields of an already-built ContentImpl from Dagger's object graph.
 * attach asks the Linker for the persistence manager, signal factory and background executor
 * bindings, getDependencies reports them as members-injection dependencies, and injectMembers
 * copies each binding's value into the target's package-private fields. attach must run before
 * injectMembers, because the binding fields stay null until then.
 */
package jp.co.sylalio.bepal.android.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

public final class ContentImpl$$InjectAdapter extends Binding<ContentImpl> implements MembersInjector<ContentImpl> {
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<SignalFactory> _signalFactory;
    private Binding<BackgroundExecutor> _executor;

    public ContentImpl$$InjectAdapter() {
        // A null provide key means this adapter never constructs a ContentImpl, which is abstract,
        // and only injects members; false makes the binding non-singleton.
        super(null, "members/jp.co.sylalio.bepal.android.model.ContentImpl", false, ContentImpl.class);
    }

    @Override public void attach(Linker linker) {
        _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("jp.co.sylalio.bepal.android.persistence.PersistenceManager", ContentImpl.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", ContentImpl.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", ContentImpl.class);
    }

    @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_executor);
    }

    /**
     * postConstruct is not called here; FolioFactory calls it after injecting, so _signalFactory
     * is already set when the changed signal is made.
     */
    @Override public void injectMembers(ContentImpl object) {
        object._persistenceManager = _persistenceManager.get();
        object._signalFactory = _signalFactory.get();
        object._executor = _executor.get();
    }
}

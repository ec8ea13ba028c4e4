/*
 * Dagger members-injection binding for BaseSectionDownload. attach looks up the bindings for the
 * five injected instance fields and for Operation's members. getDependencies reports all six as
 * members-injection dependencies. injectMembers sets each field from its binding, then passes the
 * object to the Operation binding so inherited fields are filled too. attach must run before
 * injectMembers.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * Dagger Adapter
 */
public final class BaseSectionDownload$$InjectAdapter extends Binding<BaseSectionDownload> implements MembersInjector<BaseSectionDownload> {

    private Binding<PersistenceUtils> _persistenceUtils;
    private Binding<OperationFactory> _operationFactory;
    private Binding<BackgroundExecutor> _executor;
    private Binding<SignalFactory> _signalFactory;
    private Binding<FolioViewModel> _folioViewModel;
    private Binding<Operation> supertype;

    /**
     * The binding is registered only under the members key. The null provide key means this
     * binding never constructs instances, and false makes it non-singleton.
     */
    public BaseSectionDownload$$InjectAdapter() {
        super(null, "members/jp.co.sylalio.bepal.android.library.operation.BaseSectionDownload", false, BaseSectionDownload.class);
    }

    @Override
    public void attach(Linker linker) {
        _persistenceUtils = (Binding<PersistenceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.PersistenceUtils", BaseSectionDownload.class);
        _operationFactory = (Binding<OperationFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.OperationFactory", BaseSectionDownload.class);
        _executor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", BaseSectionDownload.class);
        _signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", BaseSectionDownload.class);
        _folioViewModel = (Binding<FolioViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.folioview.model.FolioViewModel", BaseSectionDownload.class);
        // This is the superclass's members-only key, so injection also covers the fields declared
        // on Operation.
        supertype = (Binding<Operation>) linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", BaseSectionDownload.class, false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_persistenceUtils);
        injectMembersBindings.add(_operationFactory);
        injectMembersBindings.add(_executor);
        injectMembersBindings.add(_signalFactory);
        injectMembersBindings.add(_folioViewModel);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(BaseSectionDownload baseSectionDownload) {
        // Each get() returns the instance that the linked binding provides for that key.
        baseSectionDownload._persistenceUtils = _persistenceUtils.get();
        baseSectionDownload._operationFactory = _operationFactory.get();
        baseSectionDownload._executor = _executor.get();
        baseSectionDownload._signalFactory = _signalFactory.get();
        baseSectionDownload._folioViewModel = _folioViewModel.get();
        // Superclass injection runs last, after this class's own fields have been set.
        supertype.injectMembers(baseSectionDownload);
    }
}

/*
 * Lets Dagger fill the injected field of FolioParse. attach asks the linker for the
 * OperationFactory binding and for the members binding of the Operation superclass.
 * getDependencies reports both as injection dependencies, and injectMembers sets _operationFactory
 * before passing the same object to the superclass injector. attach must run before injectMembers,
 * because both bindings stay null until then.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for the {@link FolioParse}.
 * 
 */
public final class FolioParse$$InjectAdapter extends Binding<FolioParse>
        implements MembersInjector<FolioParse>
{
    private Binding<OperationFactory> _operationFactory;

    private Binding<Operation> supertype;

    public FolioParse$$InjectAdapter()
    {
        // With a null provide key this binding can only inject members into an existing
        // FolioParse; it cannot construct one.
        super(null, "members/jp.co.sylalio.bepal.android.library.operation.FolioParse",
                false, FolioParse.class);
    }

    @Override
    @SuppressWarnings("unchecked")
    public void attach(final Linker linker)
    {
        _operationFactory = 
                (Binding<OperationFactory>) linker.requestBinding(
                "jp.co.sylalio.bepal.android.library.operation.OperationFactory",
                FolioParse.class);
        supertype = 
                (Binding<Operation>) linker.requestBinding(
                "members/jp.co.sylalio.bepal.android.library.operation.Operation",
                FolioParse.class, false, true);
    }

    @Override
    public void getDependencies(final Set<Binding<?>> getDependencies,
            final Set<Binding<?>> injectDependencies)
    {
        injectDependencies.add(_operationFactory);
        injectDependencies.add(supertype);
    }

    @Override
    public void injectMembers(final FolioParse t)
    {
        t._operationFactory = _operationFactory.get();
        // The superclass injector runs after the subclass field is set, so the Operation fields
        // are filled last.
        supertype.injectMembers(t);
    }

}

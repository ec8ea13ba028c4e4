/*
 * Dagger static-injection hook for SignalingArrayList. attach asks the linker for the
 * SignalFactory binding, and inject then stores the factory in the class's static field. inject
 * must run before any SignalingArrayList is constructed, because its field initializers call
 * _signalFactory.createSignal().
 */
package jp.co.sylalio.bepal.android.signal.collection;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import jp.co.sylalio.bepal.android.signal.SignalFactory;

/**
 * Injection binding for completing SignalingArrayList static dependencies.
 *
 */
public final class SignalingArrayList$$StaticInjection extends StaticInjection {

    private Binding<SignalFactory> _signalFactory;

    /**
     * Default constructor for the object graph to utilize.
     */
    public SignalingArrayList$$StaticInjection() {
    }

    @Override
    public void attach(Linker linker) {
        // The binding is looked up by the fully qualified type name, with SignalingArrayList as
        // the class that needs it.
        this._signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", SignalingArrayList.class);
    }

    @Override
    public void inject() {
        // Writes the package-private static field directly, which works because this class is in
        // the same package.
        SignalingArrayList._signalFactory = _signalFactory.get();
    }
}

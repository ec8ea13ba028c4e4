package jp.co.sylalio.bepal.android.signal;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection binding for creating SignalFactory instances.
 *
 */
public final class SignalFactory$$InjectAdapter extends Binding<SignalFactory> implements Provider<SignalFactory> {

    /**
     * Default constructor for the object graph to utilize.
     */
    public SignalFactory$$InjectAdapter() {
        // The key must match SignalFactory's fully qualified name. true marks the binding as a
        // singleton, matching @Singleton.
        super("jp.co.sylalio.bepal.android.signal.SignalFactory", "members/jp.co.sylalio.bepal.android.signal.SignalFactory", true, SignalFactory.class);
    }

    public SignalFactory get() {
        return new SignalFactory();
    }
}

package jp.co.sylalio.bepal.android.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection binding for creating SignalingArrayList instances.
 *
 */
public final class SignalingArrayList$$InjectAdapter extends Binding<SignalingArrayList> implements Provider<SignalingArrayList> {

    /**
     * Default constructor for the object graph to utilize.
     */
    public SignalingArrayList$$InjectAdapter() {
        // false means not a singleton, so each get returns a new, empty list. The key keeps the
        // type parameter as part of the name.
        super("jp.co.sylalio.bepal.android.signal.collection.SignalingArrayList<E>", "members/jp.co.sylalio.bepal.android.signal.collection.SignalingArrayList", false, SignalingArrayList.class);
    }

    public SignalingArrayList get() {
        return new SignalingArrayList();
    }
}

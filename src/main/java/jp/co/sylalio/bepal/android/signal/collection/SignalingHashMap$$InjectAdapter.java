package jp.co.sylalio.bepal.android.signal.collection;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * Injection binding for creating SignalingHashMap instances.
 *
 */
public final class SignalingHashMap$$InjectAdapter extends Binding<SignalingHashMap> implements Provider<SignalingHashMap> {

    /**
     * Default constructor for the object graph to utilize.
     */
    public SignalingHashMap$$InjectAdapter() {
        // false means not a singleton, so each get returns a new, empty map. The key keeps the
        // type parameters as part of the name.
        super("jp.co.sylalio.bepal.android.signal.collection.SignalingHashMap<K, V>", "members/jp.co.sylalio.bepal.android.signal.collection.SignalingHashMap", false, SignalingHashMap.class);
    }

    public SignalingHashMap get() {
        return new SignalingHashMap();
    }
}

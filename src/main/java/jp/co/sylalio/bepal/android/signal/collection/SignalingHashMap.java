/*
 * A HashMap that sends values, not keys, to add and remove handlers after each mutation. Bulk
 * operations are batched into one signal. The factory is a static field injected by Dagger, and it
 * must be set before any map is constructed.
 */
package jp.co.sylalio.bepal.android.signal.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

public class SignalingHashMap<K, V> extends HashMap<K, V> implements SignalingMap<K, V> {

    private static final long serialVersionUID = 6199928296346095212L;

    @Inject
    static SignalFactory _signalFactory;

    protected final SignalFactory.SignalImpl<List<V>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<V>> _removeSignal = _signalFactory.createSignal();

    @Override
    public void clear() {
        // The values are copied before clearing, so handlers get what was removed. An empty map
        // sends nothing.
        @SuppressWarnings("unchecked")
        List<V> data = new ArrayList<>(this.values());
        super.clear();
        if (!data.isEmpty()) {
            _removeSignal.dispatch(data);
        }
    }

    /**
     * Sends the new value even when it replaces an existing one. The replaced value is only
     * returned, never signaled as removed.
     */
    public V put(K key, V value) {
        V reply = super.put(key, value);
        List<V> eList = new ArrayList<>();
        eList.add(value);
        _addSignal.dispatch(eList);
        return reply;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        for (Entry<? extends K, ? extends V> entry : map.entrySet()) {
            // Uses super.put so each entry does not send its own signal. One batch with all the
            // argument's values follows.
            super.put(entry.getKey(), entry.getValue());
        }
        if (!map.isEmpty()) {
            _addSignal.dispatch(new ArrayList<>(map.values()));
        }
    }

    @Override
    public V remove(Object key) {
        V reply = super.remove(key);
        // A key that is absent, or mapped to null, sends nothing.
        if (reply != null) {
            List<V> data = new ArrayList<>();
            data.add(reply);
            _removeSignal.dispatch(data);
        }
        return reply;
    }

    /**
     * Removes each listed key and sends one batch of the non-null values removed. Missing keys are
     * skipped.
     */
    public void removeAll(List<? extends K> keys) {
        List<V> removed = new ArrayList<>();
        for (K key : keys) {
            V reply = super.remove(key);
            if (reply != null) {
                removed.add(reply);
            }
        }
        if (!removed.isEmpty()) {
            _removeSignal.dispatch(removed);
        }
    }

    public Signal<List<V>> getAddSignal() {
        return _addSignal;
    }

    public Signal<List<V>> getRemoveSignal() {
        return _removeSignal;
    }

    /**
     * Returns a plain HashMap copy with no signals attached, so changes to it notify no one.
     */
    @Override
    public Map<K, V> clone() {
        return new HashMap<K, V>(this);
    }
}

/*
 * A read-only map view with add and remove signals that carry affected values. Its clone returns a
 * copy of the map's entries as a Map, not a SignalingMap.
 */
package jp.co.sylalio.bepal.android.signal.collection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jp.co.sylalio.bepal.android.signal.Signal;

public interface SignalingMap<K, V> {

    public Signal<List<V>> getAddSignal();

    public Signal<List<V>> getRemoveSignal();

    public boolean isEmpty();

    public int size();

    public boolean containsKey(Object key);

    public boolean containsValue(Object value);

    public V get(Object key);

    public Collection<V> values();

    Set<K> keySet();

    public Map<K, V> clone();

}

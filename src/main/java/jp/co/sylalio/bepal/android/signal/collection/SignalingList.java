/*
 * A read-only list view that exposes add, remove and reorder signals. Each signal carries the
 * affected elements as a List.
 */
package jp.co.sylalio.bepal.android.signal.collection;

import java.util.List;

import jp.co.sylalio.bepal.android.signal.Signal;

public interface SignalingList<E> extends Iterable<E> {
    public Signal<List<E>> getAddSignal();

    public Signal<List<E>> getRemoveSignal();

    public Signal<List<E>> getReorderSignal();

    public E get(int location);

    public int size();

    public <T> T[] toArray(T[] array);
}

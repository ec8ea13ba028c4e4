/*
 * An ArrayList that, after each add or remove, sends the affected elements as a new List to the
 * registered handlers. The handlers run synchronously on the calling thread. The mutation finishes
 * first, so handlers see the updated list. Every instance shares one static SignalFactory that
 * must be injected before construction.
 */
package jp.co.sylalio.bepal.android.signal.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

public class SignalingArrayList<E> extends ArrayList<E> implements SignalingList<E> {
    private static final long serialVersionUID = 4281171889657403472L;

    @Inject
    static SignalFactory _signalFactory;

    /**
     * These initializers dereference the static factory, so constructing a list before injection
     * throws NullPointerException.
     */
    protected final SignalFactory.SignalImpl<List<E>> _addSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _removeSignal = _signalFactory.createSignal();
    protected final SignalFactory.SignalImpl<List<E>> _reorderSignal = _signalFactory.createSignal();

    /**
     * ArrayList.add returns true, so every call sends a one-element list.
     */
    @Override
    public boolean add(E data) {
        boolean success = false;
        if (super.add(data)) {
            List<E> eList = new ArrayList<>();
            eList.add(data);
            _addSignal.dispatch(eList);
            success = true;
        }
        return success;
    }

    /**
     * super.add throws IndexOutOfBoundsException for a bad index before any signal is sent.
     */
    @Override
    public void add(int index, E data) {
        super.add(index, data);
        List<E> eList = new ArrayList<>();
        eList.add(data);
        _addSignal.dispatch(eList);
    }

    /**
     * An empty argument makes super.addAll return false, so no signal is sent. Otherwise handlers
     * get a copy of the argument, in its iteration order.
     */
    @Override
    public boolean addAll(Collection<? extends E> dataCollection) {
        boolean success = false;
        if (super.addAll(dataCollection)) {
            _addSignal.dispatch(new ArrayList<>(dataCollection));
            success = true;
        }
        return success;
    }

    @Override
    public boolean addAll(int index, Collection<? extends E> collection) {
        boolean success = false;
        if (super.addAll(index, collection)) {
            _addSignal.dispatch(new ArrayList<>(collection));
            success = true;
        }
        return success;
    }

    @Override
    public void clear() {
        // The snapshot is cloned before the list is cleared, so handlers receive the removed
        // elements. An empty list sends nothing.
        if (!this.isEmpty()) {
            @SuppressWarnings("unchecked")
            List<E> data = (List<E>) this.clone();
            super.clear();
            _removeSignal.dispatch(data);
        }
    }

    @Override
    public E remove(int index) {
        List<E> data = new ArrayList<>();
        E reply = super.remove(index);
        // If the element removed at that index is null, no signal is sent.
        if (reply != null) {
            data.add(reply);
            _removeSignal.dispatch(data);
        }
        return reply;
    }

    @Override
    public boolean remove(Object obj) {
        boolean success = false;
        if (super.remove(obj)) {
            @SuppressWarnings({
                "unchecked", "rawtypes"
            })
            List<E> data = new ArrayList();
            // Sends the argument object, which equals the element removed. When duplicates exist,
            // only the first match is removed.
            data.add((E) obj);
            _removeSignal.dispatch(data);
            success = true;
        }
        return success;
    }

    @Override
    public boolean removeAll(Collection<?> dataCollection) {
        boolean success = false;
        List<E> removed = new ArrayList<>();
        // The matches are collected before removal and include duplicates. For example, removing
        // {a} from [a, b, a] sends [a, a].
        for (E item : this) {
            if (dataCollection.contains(item)) {
                removed.add(item);
            }
        }
        if (super.removeAll(dataCollection)) {
            // Handlers receive the elements that were actually removed from the list.
            _removeSignal.dispatch(removed);
            success = true;
        }
        return success;
    }

    public Signal<List<E>> getAddSignal() {
        return _addSignal;
    }

    public Signal<List<E>> getRemoveSignal() {
        return _removeSignal;
    }

    public Signal<List<E>> getReorderSignal() {
        return _reorderSignal;
    }
}

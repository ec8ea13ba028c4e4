package jp.co.sylalio.bepal.android.signal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * <p>A factory to create {@link Signal}s. This instance can/should be injected (using Dagger)
 * inside your class to safely create {@link Signal} instances.</p>
 */
@Singleton
public class SignalFactory {

    /**
     * Handlers are held weakly. A handler with no other strong reference can disappear without
     * remove being called, so keep a reference for as long as it should fire. The Boolean marks
     * one-off handlers.
     */
    public static class SignalImpl<T> implements Signal<T> {
        private WeakHashMap<Handler<T>, Boolean> _listeners = new WeakHashMap<>();

        /**
         * Instances come only from createSignal.
         */
        private SignalImpl() {
        }

        public void add(Handler<T> listener) {
            synchronized (this) {
                // Re-adding a handler overwrites its flag, so calling add after addOnce makes it
                // permanent.
                _listeners.put(listener, false);
            }
        }

        public void addOnce(Handler<T> listener) {
            synchronized (this) {
                _listeners.put(listener, true);
            }
        }

        public void remove(Handler<T> listener) {
            synchronized (this) {
                _listeners.remove(listener);
            }
        }

        public void removeAll() {
            synchronized (this) {
                _listeners.clear();
            }
        }

        /**
         * Handlers added or removed during a dispatch take effect from the next dispatch. Dispatch
         * order follows WeakHashMap iteration and is not defined. An exception from one handler
         * skips the rest.
         */
        public void dispatch(T data) {
            List<Handler<T>> listenersCopy = new ArrayList<Handler<T>>();

            // Copy the handlers under the lock so they are notified outside of it;
            // one-off handlers are dropped as they are copied.
            synchronized (this) {
                Iterator<Map.Entry<Handler<T>, Boolean>> it = _listeners.entrySet().iterator();

                while (it.hasNext()) {
                    Map.Entry<Handler<T>, Boolean> entry = it.next();
                    listenersCopy.add(entry.getKey());
                    if (entry.getValue()) {
                        it.remove();
                    }
                }
            }

            for (Handler<T> handler : listenersCopy) {
                handler.onDispatch(data);
            }
        }
    }

    @Inject
    public SignalFactory() {
    }

    /**
     * Creates a new Signal instance.
     */
    public <T> SignalImpl<T> createSignal() {
        return new SignalImpl<>();
    }
}

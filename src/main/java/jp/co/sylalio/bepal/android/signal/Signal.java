package jp.co.sylalio.bepal.android.signal;

/**
 * A simple event dispatcher. Listeners are notified when the signal is dispatched.
 */
public interface Signal<T> {

    /**
     * Adds a signal handler for the current signal context. Adding a handler that is already
     * registered replaces its previous registration.
     *
     * @param handler
     *            Signal handler.
     * @see #remove
     */
    public void add(Handler<T> handler);

    /**
     * Adds a signal handler that will get automatically removed on dispatch the first time it is
     * dispatched. In all other respects this works just like add. Note that when multiple
     * once only handlers are attached, the order of dispatch for them is NOT guaranteed.
     *
     * @param handler
     *            The one-off handler.
     */
    public void addOnce(Handler<T> handler);

    /**
     * Removes the given handler.
     *
     * @param handler
     *            Handler to remove.
     * @see #add
     */
    public void remove(Handler<T> handler);

    /**
     * Removes all handlers.
     */
    public void removeAll();

    /**
     * A signal handler.
     */
    public interface Handler<T> {
        /**
         * A dispatch occurred.
         */
        public void onDispatch(T data);
    }
}

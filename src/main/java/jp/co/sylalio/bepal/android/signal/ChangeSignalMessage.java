package jp.co.sylalio.bepal.android.signal;

/**
 * Signal payload that carries both sides of a change. The new value is stored as the base
 * message's data, so getData and getNewValue return the same object.
 */
public class ChangeSignalMessage<T> extends SignalMessage<T> {
    private T _oldValue;

    public ChangeSignalMessage(T oldValue, T newValue, Object sender) {
        super(newValue, sender);
        _oldValue = oldValue;
    }

    /**
     * Get the new value of this instance.
     *
     * @return The new value, as held in {@link SignalMessage#getData()}.
     */
    public T getNewValue() {
        return getData();
    }

    /**
     * get the {@link ChangeSignalMessage#_oldValue} of this instance.
     *
     * @return The <code>T _oldValue</code> of this instance.
     */
    public T getOldValue() {
        return _oldValue;
    }
}

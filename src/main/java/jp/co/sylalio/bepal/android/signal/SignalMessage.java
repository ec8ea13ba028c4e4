package jp.co.sylalio.bepal.android.signal;

/**
 * Base signal payload: the data plus the object that sent it, which may be of any type.
 */
public class SignalMessage<T> {
    private T _data;
    private Object _sender;

    public SignalMessage(T data, Object sender) {
        _data = data;
        _sender = sender;
    }

    /**
     * Get the value. In the case of a ChangeSignalMessage, this will be the new value.
     */
    public T getData() {
        return _data;
    }

    /**
     * Get the sender of this instance.
     *
     * @return The <code>Object _sender</code> of this instance.
     */
    public Object getSender() {
        return _sender;
    }
}

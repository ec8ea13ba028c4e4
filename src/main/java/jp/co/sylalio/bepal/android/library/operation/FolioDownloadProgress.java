package jp.co.sylalio.bepal.android.library.operation;

/**
 * Holder for a download's progress.
 */
@SuppressWarnings("UnusedDeclaration")
public class FolioDownloadProgress extends DownloadProgress {

    /**
     * Enum for download state
     */
    public enum State {
        QUOTA_PENDING,
        QUOTA,
        ENTITLEMENT,
        METADATA,
        DOWNLOADING,
        NONCE,
        COMPLETED
    }

    /**
     * Holder to keep track of the download state
     */
    private State _state = State.QUOTA_PENDING;

    /**
     * Holder to keep track of the total requested bytes by the download
     * (including disk storage)
     */
    private long _totalRequestedBytes = 0;

    /**
     * Standard constructor
     * @param totalBytes The total bytes of this download.
     */
    public FolioDownloadProgress(final long totalBytes) {
        super(totalBytes);
    }

    /**
     * Returns the state for this progress instance
     * @return Returns the {@link jp.co.sylalio.bepal.android.library.operation.FolioDownloadProgress.State} of this progress object
     */
    public State getState() {
        return _state;
    }

    /**
     * Returns the total of bytes requested by this download (including disk space)
     * @return Returns the {@code long} number of bytes requested by the folio download
     */
    public long getTotalRequestedBytes() {
        return _totalRequestedBytes;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        final int hash = super.hashCode();
        int result = hash;
        result = prime * result + ((_state == null) ? 0 : _state.hashCode());
        // Folds the high half of the long into the low half. For 0x100000002 that is 0x100000002 ^
        // 1 = 0x100000003, which casts to the int 3.
        result = prime * result + (int) (_totalRequestedBytes ^ (_totalRequestedBytes >>> 32));
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }

        // Requires an exact class match, so a subclass instance never equals a
        // FolioDownloadProgress, even with the same values.
        if (getClass() != obj.getClass()) {
            return false;
        }

        FolioDownloadProgress other = (FolioDownloadProgress) obj;
        if (_state != other._state) {
            return false;
        }
        if (_totalRequestedBytes != other._totalRequestedBytes) {
            return false;
        }
        return true;
    }

    /**
     * Returns a new instance initialized from this one, where every non-null argument <br>
     * overrides the corresponding value.
     *
     * @param totalBytes
     *            A new total bytes to override the current package total bytes
     * @return A new instance of the current sub-class
     */
    public FolioDownloadProgress cloneForUpdate(final Long totalBytes, final Long totalRequestedBytes,
           final Long bytesDownloaded, final Long bytesPending, final Long bytesFailed,
            final State state) {
        final FolioDownloadProgress object = new FolioDownloadProgress(null == totalBytes ? getTotalBytes() : totalBytes.longValue());
        super.override(object, totalBytes, bytesDownloaded, bytesPending, bytesFailed);
        // A null argument keeps this instance's value, and this instance is not modified. For
        // example, a null totalRequestedBytes with state DOWNLOADING copies the requested byte
        // count and changes only the state.
        override(object, totalRequestedBytes, state);
        return object;
    }

    /**
     * Sets the given instance's fields to the argument values, or to this instance's values <br>
     * where an argument is null.
     *
     * @param object will be mutated by overriding relevant fields
     */
    protected void override(final FolioDownloadProgress object, final Long totalRequestedBytes, final State state) {
        // Null means keep the current value. A value of 0 is a real override.
        object._totalRequestedBytes = (null == totalRequestedBytes) ? this._totalRequestedBytes : totalRequestedBytes.longValue();
        object._state = (null == state) ? this._state : state;
    }

}

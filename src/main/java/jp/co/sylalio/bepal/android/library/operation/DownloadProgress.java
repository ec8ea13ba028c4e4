package jp.co.sylalio.bepal.android.library.operation;

/**
 * Represents the byte counts of a download: total, downloaded, validated and extracted.
 */
public class DownloadProgress
{
    /**
     * All counts are byte counts. Validated and extracted counts have no setter here and change
     * only through override.
     */
    private long _totalBytes = 0;
    private long _bytesDownloaded = 0;
    private long _bytesValidated = 0;
    private long _bytesExtracted = 0;

    /**
     * Constructs a DownloadProgress object with the given download size.
     * @param totalBytes
     */
    public DownloadProgress(final long totalBytes)
    {
        _totalBytes = totalBytes;
    }

    /**
     * Updates the number of bytes downloaded.
     * @param bytesDownloaded
     */
    protected void setBytesDownloaded(long bytesDownloaded)
    {
        _bytesDownloaded = bytesDownloaded;
    }

    /**
     * Returns the number of bytes to be downloaded for this download.
     * @return the number of bytes to be downloaded for this download.
     */
    public long getTotalBytes()
    {
        return _totalBytes;
    }

    /**
     * Returns the number of bytes downloaded so far for this download.
     * @return the number of bytes downloaded so far for this download.
     */
    public long getBytesDownloaded()
    {
        return _bytesDownloaded;
    }

    /**
     * Returns the number of bytes validated so far for this download.
     * @return the number of bytes validated so far for this download.
     */
    public long getBytesValidated()
    {
        return _bytesValidated;
    }

    /**
     * Returns the number of bytes extracted so far for this download.
     * @return the number of bytes extracted so far for this download.
     */
    public long getBytesExtracted()
    {
        return _bytesExtracted;
    }

    /**
     * Returns the hashCode of the progress, which is gained from all byte counts.
     * @return
     */
    @Override
    public int hashCode()
    {
        // Uses the same four fields as equals. Keep the two in step.
        final int prime = 31;
        int result = 1;
        // Folds the long into an int by XOR of its halves: 0x100000001 gives 1 ^ 1 in the low
        // word, so 0.
        result = prime * result + (int) (_bytesDownloaded ^ (_bytesDownloaded >>> 32));
        result = prime * result + (int) (_bytesExtracted ^ (_bytesExtracted >>> 32));
        result = prime * result + (int) (_bytesValidated ^ (_bytesValidated >>> 32));
        result = prime * result + (int) (_totalBytes ^ (_totalBytes >>> 32));
        return result;
    }

    /**
     * Returns true if all byte counts are equal.
     * @param obj
     * @return
     */
    @Override
    public boolean equals(Object obj)
    {
        boolean result = false;

        if(this == obj) {
            result = true;
        }
        else if(obj == null) {
            result = false;
        }
        else if(this.getClass() != obj.getClass()) {
            result = false;
        }
        else {
            DownloadProgress other = (DownloadProgress) obj;
            if (_bytesDownloaded != other._bytesDownloaded) {
                result = false;
            }
            else if (_bytesExtracted != other._bytesExtracted) {
                result = false;
            }
            else if (_bytesValidated != other._bytesValidated) {
                result = false;
            }
            else if (_totalBytes != other._totalBytes) {
                result = false;
            }
            else {
                result = true;
            }
        }

        return result;
    }

    /**
     * Sets the byte counts of the given progress instance to the given non-null values, or to
     * this object's values where a given value is null.
     * @param updateProgress
     * @param totalByte
     * @param downloadedByte
     * @param extractedByte
     * @param validatedByte
     */
    protected void override(DownloadProgress updateProgress,
                            Long totalByte,
                            Long downloadedByte,
                            Long extractedByte,
                            Long validatedByte) {
        updateProgress._totalBytes = totalByte != null ? totalByte : _totalBytes;
        updateProgress._bytesDownloaded = downloadedByte != null ? downloadedByte : _bytesDownloaded;
        updateProgress._bytesValidated = validatedByte != null ? validatedByte : _bytesValidated;
        updateProgress._bytesExtracted = extractedByte != null ? extractedByte : _bytesExtracted;
    }
}

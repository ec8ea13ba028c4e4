/*
 * Maps download priority levels to lowercase labels, and back again, ignoring case, from text.
 */
package jp.co.sylalio.bepal.android.model.vo;

public enum DownloadPriority {
    LOW("low"),
    MEDIUM("medium"),
    HIGH("high");

    private final String _priority;

    private DownloadPriority(String priority) {
        _priority = priority;
    }

    /**
     * Matches on the lowercase label and ignores case, so "High" gives HIGH. Null or an unknown
     * word such as "urgent" gives null.
     */
    public static DownloadPriority fromString(String downloadPriority) {
        if (downloadPriority != null) {
            for (DownloadPriority p : DownloadPriority.values()) {
                if (downloadPriority.equalsIgnoreCase(p.toString())) {
                    return p;
                }
            }
        }

        return null;
    }

    @Override
    public String toString() {
        return _priority;
    }
}

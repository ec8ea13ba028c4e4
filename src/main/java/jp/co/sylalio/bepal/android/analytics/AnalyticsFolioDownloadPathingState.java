/*
 * Lists folio download states as labels, where toString yields the label and fromString maps a
 * label back to its constant.
 */
package jp.co.sylalio.bepal.android.analytics;

/**
 * Macros for Folio Download State Values.
 *
 */
public enum AnalyticsFolioDownloadPathingState {
	
	USER_STARTED("user started"),
	PAUSED_BY_ERROR("paused by error"),
	PAUSED_BY_USER("user paused"),
	PAUSED_BY_DOWNLOAD("paused by another download"),
	FAILED("terminated"),
	CANCELLED("cancelled"),
	COMPLETED("completed"),
	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");
	
	String _downloadStatus;
	
	AnalyticsFolioDownloadPathingState(String status) {
		this._downloadStatus = status;
	}
	
	@Override
	public String toString() {
		return this._downloadStatus;
	}
	
	public static AnalyticsFolioDownloadPathingState fromString(String text) {
		if (text != null) {
			for (AnalyticsFolioDownloadPathingState state : AnalyticsFolioDownloadPathingState.values()) {
				// Matching ignores case but compares labels, not constant names, so "Completed"
				// gives COMPLETED while "PAUSED_BY_USER" matches nothing.
				if (text.equalsIgnoreCase(state.toString())) {
					return state;
				}
			}
		}
		
		// Null or unmatched text throws instead of returning null.
		throw new IllegalArgumentException("Unknown Pathing State");
	}
}

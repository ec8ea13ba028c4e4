package jp.co.sylalio.bepal.android.analytics;

/**
 * How an overlay was started: on its own, or by the reader.
 */
public enum EngagementType {

	AUTO_STARTED("AutoStarted"),
	USER_INITIATED("UserInitiated");

	/**
	 * Internal value presented to metrics provider
	 */
	private String _engagementType;

	EngagementType(String engagementType) {
		_engagementType = engagementType;
	}

	@Override
	public String toString() {
		return _engagementType;
	}
}

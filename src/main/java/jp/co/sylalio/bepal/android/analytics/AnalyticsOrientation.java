/*
 * Names screen orientations with labels returned by toString; OTHER carries null, so its toString
 * returns null.
 */
package jp.co.sylalio.bepal.android.analytics;

public enum AnalyticsOrientation {
	
	PORTRAIT("Portrait"),
	PORTRAIT_FLIPPED("PortraitFlipped"),
	LANDSCAPE("Landscape"),
	LANDSCAPE_FLIPPED("LandscapeFlipped"),
	OTHER(null);
	
	String _orientation;
	
	AnalyticsOrientation(String orientation) {
		this._orientation = orientation;
	}
	
	@Override
	public String toString() {
		return this._orientation;
	}	
	
	/**
	 * Only the two flipped constants report true; OTHER counts as not flipped.
	 */
	public boolean isFlipped() {
		// only the portrait and landscape flipped orientations
		// count as flipped
		return this == AnalyticsOrientation.PORTRAIT_FLIPPED 
				||this == AnalyticsOrientation.LANDSCAPE_FLIPPED;
	}
}

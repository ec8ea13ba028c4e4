/*
 * Two screen orientations whose toString gives a capitalized label instead of the constant name.
 */
package jp.co.sylalio.bepal.android.model;

public enum Orientation
{
	PORTRAIT("Portrait"),
	LANDSCAPE("Landscape");
	
	String _orientation;
	
	private Orientation(String orientationStr)
	{
		this._orientation = orientationStr;
	}
	
	@Override
	public String toString()
	{
		return this._orientation;
	}
}

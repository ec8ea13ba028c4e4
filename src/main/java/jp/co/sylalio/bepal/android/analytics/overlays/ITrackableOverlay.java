/*
 * Lets an overlay expose the tracker that reports its analytics.
 */
package jp.co.sylalio.bepal.android.analytics.overlays;

public interface ITrackableOverlay {

	public OverlayTracker getTracker();
}

/*
 * Plain mutable record of a video overlay: a URI plus playback flags whose initializers supply
 * defaults until assigned.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.net.Uri;

public class VideoOverlay extends Overlay {

	public Uri uri;
	public boolean playInContext = true;
	public boolean showControlsByDefault = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean hideWhenFinishedPlaying = true;
	public boolean allowPause = true;

	public VideoOverlay(String resourceId) {
		super(resourceId);
	}

}

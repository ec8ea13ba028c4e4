/*
 * Plain mutable record of a web view overlay: a URI plus display and start-up flags, with defaults
 * from field initializers.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.net.Uri;

public class WebviewOverlay extends Overlay {

	public Uri uri;
	public boolean hasSoftBottom = false;
	public boolean autoStart = false;
	public int autoStartDelay = 0;
	public boolean useTransparentBackground = false;
	public boolean userInteractionEnabled = true;
	public boolean scaleContentToFit = false;
	public boolean isTrustedContent = false;

	public WebviewOverlay(String resourceId) {
		super(resourceId);
	}

}

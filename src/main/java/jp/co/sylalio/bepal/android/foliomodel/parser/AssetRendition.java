/*
 * Mutable record of one rendition: type, size, source URI and two flags defaulting to false.
 */
package jp.co.sylalio.bepal.android.foliomodel.parser;

import android.net.Uri;

import jp.co.sylalio.bepal.android.foliomodel.Dimension;

class AssetRendition {
	public AssetType type;
	public Dimension size;
	public Uri source;
	public boolean includesOverlays = false;
	public boolean paginated = false;

}

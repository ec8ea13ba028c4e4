/*
 * Mutable record of one overlay asset; type defaults to RASTER, isLandscape to false.
 */
package jp.co.sylalio.bepal.android.foliomodel.parser;

import jp.co.sylalio.bepal.android.foliomodel.Dimension;

class OverlayAsset {
	public String id;
	public AssetType type = AssetType.RASTER;
	public String source;
	public String tag;
	public boolean isLandscape;
	public Dimension size;

}

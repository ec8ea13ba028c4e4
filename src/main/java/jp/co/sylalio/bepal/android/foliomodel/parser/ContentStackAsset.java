/*
 * Groups three renditions of one stack asset; each starts null.
 */
package jp.co.sylalio.bepal.android.foliomodel.parser;

class ContentStackAsset {
	public AssetRendition content;
	public AssetRendition thumbnail;
	public AssetRendition scrubber;
}

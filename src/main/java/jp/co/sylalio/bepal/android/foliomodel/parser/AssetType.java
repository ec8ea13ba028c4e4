/*
 * Maps asset type names to constants, so "web" resolves to HTML.
 */
package jp.co.sylalio.bepal.android.foliomodel.parser;

enum AssetType {
	RASTER("raster"),
	PDF("pdf"),
	HTML("web");
	
	private String _name;
	
	private AssetType(String name) {
		_name = name;
	}
	
	@Override
	public String toString() {
		return _name;
	}
	
	static AssetType fromString(String assetType) {
		for (AssetType a : AssetType.values()) {
			// Matching ignores case, so "PDF" or "Web" match; a null argument throws
			// NullPointerException here instead.
			if (assetType.equalsIgnoreCase(a.toString())) {
				return a;
			}
		}
		
		throw new IllegalArgumentException("Unknown asset type");
	}
}

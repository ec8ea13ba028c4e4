/*
 * Records whether a folio can be viewed instantly and where its file is, and recomputes the asset
 * base directory every time that location is set.
 */
package jp.co.sylalio.bepal.android.instantviewing;

public class ContentProviderLocationReponse {
	private boolean _isInstantViewable = false;
	private String _assetBase;
	private String _folioLocation;
	
	public void setInstantViewable(boolean isInstantViewable) {
		_isInstantViewable = isInstantViewable;
	}
	public boolean getInstantViewable() {
		return _isInstantViewable;
	}
	
	public void setFolioLocation(String fileLocation)
	{
		_folioLocation = fileLocation;
		
		calcAssetBase();
	}
	public String getAssetBase() {
		return _assetBase;
	}
	
	private void calcAssetBase()
	{
		// For "a/b/c.xml" this gives three parts, and joining all but the last gives "a/b". A
		// location without "/" gives an empty base.
		String[] pathParts = _folioLocation.split("/");
		String assetBase = "";
		int numberOfParts = pathParts.length;
		for (int pathIndex=0; pathIndex<numberOfParts-1; pathIndex++)
		{
			assetBase += pathParts[pathIndex];
			if (pathIndex < numberOfParts-2)  { assetBase += "/"; }
		}
		
		_assetBase = assetBase;
	}
}

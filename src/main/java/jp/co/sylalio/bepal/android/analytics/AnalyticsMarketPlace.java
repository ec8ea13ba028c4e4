package jp.co.sylalio.bepal.android.analytics;

import com.google.common.base.Strings;

import jp.co.sylalio.bepal.android.library.model.Marketplace;

public enum AnalyticsMarketPlace {
	 
	AMAZON_STORE("amazonStore"),
	ANDROID_STORE("androidStore"),
	SAMSUNG_STORE("samsungStore"),
	OTHER_STORE("otherStore"),
	NONE("");
	
	String _marketPlace;
	
	AnalyticsMarketPlace(String store) {
		this._marketPlace = store;
	}
	
	@Override
	public String toString() {
		return this._marketPlace;
	}
	
	/**
	 * Returns the store matching the package name of the installer of the application.
	 * 
	 * @return NONE if packageNameString is null or empty. Amazon, Android, Samsung or other store if can be found. 
	 */
	public static AnalyticsMarketPlace getDistributionChannel(String packageNameString) {
		// Matching is by prefix, so package names that start with a listed store's name map to
		// that store. Any other non-empty name gives OTHER_STORE.
		if (Strings.isNullOrEmpty(packageNameString)) {
			return NONE;
		} else if (packageNameString.startsWith("com.android.vending")) {
			return ANDROID_STORE;
		} else if (packageNameString.startsWith("com.amazon.venezia")) {
			return AMAZON_STORE;
		} else if (packageNameString.startsWith("com.sec.android.app.samsungapps")) {
			return SAMSUNG_STORE;
		}
		
		return OTHER_STORE;
	}
	
	/**
	 * Return AnalyticsMarketPlace for the given marketPlace, if available.
	 * 
	 * @param marketplace
	 * @return NONE if the marketPlace is not known, otherwise, the AnalyticsMarketPlace.
	 */
	public static AnalyticsMarketPlace getAnalyticsMarketplace(Marketplace marketplace) {
		// This method never returns OTHER_STORE. A null or unlisted marketplace falls through to
		// NONE.
		if (marketplace == Marketplace.GOOGLE) {
			return AnalyticsMarketPlace.ANDROID_STORE;
		} else if (marketplace == Marketplace.AMAZON) {
			return AnalyticsMarketPlace.AMAZON_STORE;
		} else if (marketplace == Marketplace.SAMSUNG) {
			return AnalyticsMarketPlace.SAMSUNG_STORE;
		} else {
			return AnalyticsMarketPlace.NONE;
		}
	}
}

/*
 * Maps Android connection info to one of three labels whose string form is a lowercase name, so
 * callers can print the label or pass it on as text.
 */
package jp.co.sylalio.bepal.android.utils;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public enum NetworkType {
	UNKNOWN("unknown"),
	MOBILE("mobile"),
	WIFI("wifi");
	
	/**
	 * Returned by toString, so string concatenation yields "wifi" rather than the constant name
	 * WIFI.
	 */
	String _jsName;
	
	private NetworkType(String jsName) {
		_jsName = jsName;
	}
	
	public String toString() {
		return _jsName;
	}
	
	/**
	 * Null info gives UNKNOWN; WiMAX counts as WIFI, every listed mobile subtype as MOBILE, and
	 * any other type as UNKNOWN.
	 */
	public static NetworkType getNetworkType(NetworkInfo info) {
		NetworkType networkType;
		if (info == null) {
			networkType = UNKNOWN;
		} else {
			switch (info.getType()) {
			case ConnectivityManager.TYPE_WIFI:
			case ConnectivityManager.TYPE_WIMAX:
			    networkType = WIFI;
			    break;
			case ConnectivityManager.TYPE_MOBILE:
			case ConnectivityManager.TYPE_MOBILE_DUN:
			case ConnectivityManager.TYPE_MOBILE_HIPRI:
			case ConnectivityManager.TYPE_MOBILE_MMS:
			case ConnectivityManager.TYPE_MOBILE_SUPL:
			    networkType = MOBILE;
			    break;
			default:
				networkType = UNKNOWN;
			}
		}
		return networkType;
	}
}

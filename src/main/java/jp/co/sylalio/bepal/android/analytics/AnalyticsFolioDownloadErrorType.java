/*
 * Lists folio download error kinds, each carrying a display label that toString returns in place
 * of the constant name.
 */
package jp.co.sylalio.bepal.android.analytics;

/**
 * Macros for Folio Download Error Event Values.
 *
 */
public enum AnalyticsFolioDownloadErrorType {

	NETWORK_ERROR("Network Error"),
	DISK_ERROR("Disk Space Error"),
	VIEWER_ERROR("Viewer Error"),
	FULFILLMENT_ERROR("Fulfillment Service Error");

	String _errorType;

	AnalyticsFolioDownloadErrorType( String errorType ) {
		this._errorType = errorType;
	}

	@Override
	public String toString() {
		return this._errorType;
	}

}

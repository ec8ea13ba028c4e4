package jp.co.sylalio.bepal.android.entitlement;

/**
 * Represents a response from the Direct Entitlement service.
 */
public class DirectEntitlementResponse {
	
	/** The HTTP response code from the Direct Entitlement server */
	public int httpResponseCode = -1;
	
	/** The token string of the user */
	public String token = null;
	
	/** The error code, if any, returned by the Direct Entitlement server. */
	public String errorCode = null;
}

package jp.co.sylalio.bepal.android.entitlement;

/**
 * Represents the details of one integrator returned with the entitlements.
 */
public class IntegratorDetails {

	/** The integrator ID */
	public String id = null;

	/** The auth token of the signed-in user at this integrator; null or empty when none */
	public String authToken = null;
}

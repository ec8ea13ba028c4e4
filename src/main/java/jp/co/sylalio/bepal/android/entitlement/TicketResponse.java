package jp.co.sylalio.bepal.android.entitlement;

/**
 * Represents the ticket part of a response from the entitlement server. Every reply of the
 * entitlement server carries it, and EntitlementService applies it to its stored state.
 */
public class TicketResponse {

	/** The device ticket; null means the reply carried none and the stored ticket is kept. */
	public String ticket = null;

	/** The login state of the ticket; only the exact text "true" in the reply makes it true. */
	public boolean isLoggedIn = false;
}

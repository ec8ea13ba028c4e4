package jp.co.sylalio.bepal.android.entitlement;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents a response from the entitlement server to an entitlements request.
 */
public class EntitlementsResponse {

	/** The ticket and login state of the response; never null. */
	public TicketResponse ticketResponse = new TicketResponse();

	/** The integrators of the response, in document order; null when the reply has none. */
	public List<IntegratorDetails> integrators = null;

	/** The entitlements of the response; empty when the reply lists none. */
	public List<Entitlement> entitlements = new ArrayList<Entitlement>();
}

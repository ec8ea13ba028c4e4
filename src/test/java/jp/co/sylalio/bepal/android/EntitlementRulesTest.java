/*
 * Drives the app's EntitlementXmlParser and EntitlementService, injected from the application's
 * own graph, against crafted XML replies and against the stub entitlement server. The parser
 * checks map each reply's error code, or a missing reply, onto a ViewerExceptionCode and the
 * temporary flag. The service checks sign Google-style receipts with the store key from
 * PurchaseJobsTestBase and expect each mismatch to be refused with its own code.
 */
package jp.co.sylalio.bepal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Base64;

import javax.inject.Inject;

import dagger.Module;
import jp.co.sylalio.bepal.android.entitlement.EntitlementParserException;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.entitlement.EntitlementXmlParser;
import jp.co.sylalio.bepal.android.entitlement.exceptions.EntitlementException;
import jp.co.sylalio.bepal.android.entitlement.exceptions.ReceiptRegistrationException;
import jp.co.sylalio.bepal.android.purchasing.Receipt;

/** The entitlement replies' error paths, and what the stub entitlement server refuses, as the app's service meets them. */
public class EntitlementRulesTest extends AppTestBase {

	/**
	 * Declared incomplete so it need provide nothing itself: the bindings for the two fields come
	 * from the app graph it is added to in injectFromApp.
	 */
	@Module(injects = EntitlementRulesTest.class, complete = false)
	static class Graph {
	}

	@Inject EntitlementService _entitlementService;
	@Inject EntitlementXmlParser _parser;

	@Test
	public void errorRepliesAlwaysThrowTheCodeTheyCarryOrUnknownError() throws Exception {
		// Must run before the fields are used; until then both are null.
		injectFromApp(new Graph());
		// A null stream fails parsing outright, while throwTicketParseError(null) still throws an
		// EntitlementException that falls back to UNKNOWN_ERROR.
		assertThrows(EntitlementParserException.class, () -> _parser.parseTicketResponse(null));
		EntitlementException noBody = assertThrows(EntitlementException.class, () -> _parser.throwTicketParseError(null));
		assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, noBody.getErrorCode());

		// An errorCode outside ViewerExceptionCode falls back to UNKNOWN_ERROR and is not marked
		// temporary.
		EntitlementException unknown = assertThrows(EntitlementException.class, () -> _parser.throwEntitlementsRetrievalError(
				xml("<result httpResponseCode=\"400\" errorCode=\"NO_SUCH_CODE\">bad</result>")));
		assertEquals(ViewerExceptionCode.UNKNOWN_ERROR, unknown.getErrorCode());
		assertFalse(unknown.temporary);

		EntitlementException credentials = assertThrows(EntitlementException.class, () -> _parser.throwTicketParseError(
				xml("<result httpResponseCode=\"401\" errorCode=\"INVALID_CREDENTIALS\"/>")));
		assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, credentials.getErrorCode());
		assertEquals(MainApplication.getResourceString(2131296319), credentials.getUserFacingErrorMessage());

		// A 503 with SERVICE_UNAVAILABLE keeps its code and is marked temporary.
		ReceiptRegistrationException down = assertThrows(ReceiptRegistrationException.class, () -> _parser.throwReceiptRegistrationError(
				xml("<result httpResponseCode=\"503\" errorCode=\"SERVICE_UNAVAILABLE\">later</result>")));
		assertEquals(ViewerExceptionCode.SERVICE_UNAVAILABLE, down.getErrorCode());
		assertTrue(down.temporary);
	}

	@Test
	public void theEntitlementServerRefusesWhatTheStoreDidNotSellToThisApp() throws Exception {
		injectFromApp(new Graph());
		// A token the stub never issued is refused as INVALID_CREDENTIALS.
		EntitlementException token = assertThrows(EntitlementException.class, () -> _entitlementService.authenticate(null, null, "never-issued"));
		assertEquals(ViewerExceptionCode.INVALID_CREDENTIALS, token.getErrorCode());

		PrivateKey key = PurchaseJobsTestBase.storeKey();
		// Four refusals: another product than the folio's, the right product in a non-zero
		// purchaseState, the f0001 product registered for f0001, and the folio product registered
		// as a subscription; only the last registration, ISSUE for f0002 in state 0, is accepted.
		assertRefused(ViewerExceptionCode.INVALID_PURCHASE, "f0002", purchase(key, "jp.co.sylalio.bepal.f0003", 0));
		assertRefused(ViewerExceptionCode.INVALID_PURCHASE, "f0002", purchase(key, PurchaseJobsTestBase.ISSUE, 2));
		assertRefused(ViewerExceptionCode.NOT_FOUND, "f0001", purchase(key, "jp.co.sylalio.bepal.f0001", 0));
		assertRefused(ViewerExceptionCode.PUBLICATION_CONFIGURATION, null, purchase(key, PurchaseJobsTestBase.ISSUE, 0));
		_entitlementService.registerReceipt("f0002", purchase(key, PurchaseJobsTestBase.ISSUE, 0));
		// The accepted receipt comes back as the first entitlement, of type receipt.
		assertEquals("receipt", _entitlementService.getEntitlements().get(0).type);
	}

	/** A Google purchase in the given purchaseState, signed with the key. */
	private static Receipt purchase(PrivateKey key, String productId, int state) throws Exception {
		// The token follows the product, e.g. token-jp.co.sylalio.bepal.f0001, so each product's
		// receipt carries its own token.
		String data = new JSONObject().put("packageName", "jp.co.sylalio.bepal.android").put("productId", productId)
				.put("purchaseState", state).put("purchaseToken", "token-" + productId).toString();
		// The signature covers this exact JSON string, so the data is passed on as signed.
		return new Receipt(data, Base64.getEncoder().encodeToString(PurchaseJobsTestBase.sign(key, data)));
	}

	/** Registered for the folio (null: as a subscription), the receipt is refused with the code. */
	private void assertRefused(ViewerExceptionCode code, String folioId, Receipt receipt) {
		// Only a ReceiptRegistrationException passes; any other exception type fails the
		// assertion.
		ReceiptRegistrationException refused = assertThrows(ReceiptRegistrationException.class, () -> {
			if (folioId == null) {
				_entitlementService.registerSubscriptionReceipt(receipt);
			} else {
				_entitlementService.registerReceipt(folioId, receipt);
			}
		});
		assertEquals(code, refused.getErrorCode());
	}

	private static InputStream xml(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}

/*
 * Stand-in for the entitlement servers: the direct-entitlement sign-in service (Endpoints/DirectEntitlement,
 * http://127.0.0.1:8765/direct) and the entitlement service (Endpoints/EntitlementOrigin,
 * http://127.0.0.1:8765/entitlement). It checks e-mail and password against the hashed users of the shared
 * Entitlements, issues sign-in tokens and device tickets, binds a token's user to a ticket, lists what a
 * ticket is entitled to, registers store receipts, and signs out. A receipt is accepted only when the store's
 * signature verifies with the public key stubs/data/store/public-key.txt (the billing stand-ins' paid mode,
 * which only tests set, signs with the matching private key) and it names the product, the app and a
 * completed purchase. Replies use the <result httpResponseCode errorCode> documents of the README.
 */
package jp.co.sylalio.bepal.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.google.common.xml.XmlEscapers;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

public final class EntitlementHandler implements HttpHandler {
	public static final String DIRECT = "/direct";
	public static final String PREFIX = "/entitlement";
	/** Signature algorithm of the store's signed purchase data and purchase tokens. */
	private static final String SIGNATURE = "SHA1withRSA";
	private static final String XML = "application/xml; charset=utf-8";
	private static final Pattern TICKETS = Pattern.compile("/integrators/([^/]+)/accounts/([^/]+)/tickets");
	private static final Pattern ACCOUNT = Pattern.compile("/accounts/([^/]+)(/issues/([^/]+))?(/receipt)?");

	private final Entitlements _entitlements;
	private final FulfillmentHandler _catalog;
	private final PublicKey _storeKey;

	public EntitlementHandler(File dataDir, Entitlements entitlements, FulfillmentHandler catalog) throws IOException {
		_entitlements = entitlements;
		_catalog = catalog;
		try {
			byte[] key = Base64.getMimeDecoder().decode(Files.readAllBytes(new File(dataDir, "store/public-key.txt").toPath()));
			_storeKey = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(key));
		} catch (GeneralSecurityException e) {
			throw new IOException("Cannot read the store's public key", e);
		}
	}

	/** A refused request: the HTTP status and its ViewerExceptionCode name. */
	private static final class Refusal extends Exception {
		final int status;
		final String code;

		Refusal(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String method = exchange.getRequestMethod();
		try {
			if (path.startsWith(DIRECT + "/")) {
				if (!path.equals(DIRECT + "/SignInWithCredentials")) {
					throw new Refusal(404, "NOT_FOUND", "Not found: " + path);
				}
				signIn(exchange);
				return;
			}
			path = path.substring(PREFIX.length());
			Map<String, List<String>> form = StubServer.form(exchange);
			String ticket = first(form, "ticket");
			Matcher tickets = TICKETS.matcher(path);
			Matcher account = ACCOUNT.matcher(path);
			if (path.equals("/ticket") && method.equals("GET")) {
				registerDevice(exchange, form, ticket);
			} else if (tickets.matches() && method.equals("POST")) {
				checkAccount(tickets.group(2));
				if (!tickets.group(1).equals(_catalog.library("integratorId"))) {
					throw new Refusal(404, "NOT_FOUND", "Unknown integrator " + tickets.group(1));
				}
				checkTicket(ticket);
				if (!_entitlements.bindToken(ticket, first(form, "authToken"))) {
					throw new Refusal(401, "INVALID_CREDENTIALS", "Unknown token");
				}
				sendTicket(exchange, ticket, "");
			} else if (account.matches() && method.equals("POST")) {
				checkAccount(account.group(1));
				checkTicket(ticket);
				if (account.group(4) == null && account.group(2) == null) {
					sendEntitlements(exchange, form, ticket);
				} else if (account.group(4) != null) {
					registerReceipt(form, ticket, account.group(3));
					sendTicket(exchange, ticket, "");
				} else {
					throw new Refusal(404, "NOT_FOUND", "Not found: " + path);
				}
			} else if (path.equals("/user/logout") && method.equals("POST")) {
				checkTicket(ticket);
				_entitlements.signOut(ticket);
				sendTicket(exchange, ticket, "");
			} else {
				throw new Refusal(404, "NOT_FOUND", "Not found: " + path);
			}
		} catch (Refusal refusal) {
			StubServer.send(exchange, refusal.status, XML, "<result httpResponseCode=\"" + refusal.status + "\" errorCode=\""
					+ refusal.code + "\">" + escape(refusal.getMessage()) + "</result>");
		}
	}

	/** S1: the credentials of a version 2 XML body, or of version 1 query parameters. */
	private void signIn(HttpExchange exchange) throws IOException, Refusal {
		String email;
		String password;
		if (exchange.getRequestMethod().equals("POST")) {
			try {
				Document credentials = DocumentBuilderFactory.newInstance().newDocumentBuilder()
						.parse(exchange.getRequestBody());
				email = credentials.getElementsByTagName("emailAddress").item(0).getTextContent();
				password = credentials.getElementsByTagName("password").item(0).getTextContent();
			} catch (Exception e) {
				throw new Refusal(400, "INVALID_ARGUMENTS", "No credentials");
			}
		} else {
			Map<String, String> params = StubServer.params(exchange);
			email = params.get("emailAddress");
			password = params.get("password");
		}
		String token = _entitlements.issueToken(email, password);
		if (token == null) {
			throw new Refusal(401, "InvalidCredentials", "Wrong e-mail address or password");
		}
		StubServer.send(exchange, 200, XML, "<result httpResponseCode=\"200\"><authToken>" + token + "</authToken></result>");
	}

	/** S2: a new ticket for a new device, or a known ticket renewed. */
	private void registerDevice(HttpExchange exchange, Map<String, List<String>> form, String ticket) throws IOException, Refusal {
		if (!Arrays.asList("android", "amazon", "samsung").contains(first(form, "store")) || first(form, "deviceId").isEmpty()
				|| first(form, "targetDimension").isEmpty()) {
			throw new Refusal(400, "INVALID_ARGUMENTS", "store, deviceId and targetDimension are required");
		}
		String renewed = _entitlements.renew(ticket);
		sendTicket(exchange, renewed != null ? renewed : _entitlements.issueTicket(null), "");
	}

	/** S4: the ticket's entitlements among the paid products, only the productIds asked for when any are. */
	private void sendEntitlements(HttpExchange exchange, Map<String, List<String>> form, String ticket) throws IOException, Refusal {
		if (!"201402".equals(exchange.getRequestHeaders().getFirst("x-api-version"))) {
			throw new Refusal(400, "INVALID_ARGUMENTS", "Unsupported x-api-version");
		}
		List<String> asked = form.containsKey("productId") ? form.get("productId") : new ArrayList<String>(_catalog.paidProducts().values());
		String user = _entitlements.userOf(ticket);
		StringBuilder xml = new StringBuilder("<entitlements>");
		for (Map.Entry<String, String> entitlement : _entitlements.entitlementsOf(ticket, asked).entrySet()) {
			boolean integrator = entitlement.getValue().equals("integrator");
			xml.append("<entitlement><productId>").append(escape(entitlement.getKey())).append("</productId><type>")
					.append(entitlement.getValue()).append("</type><subscriberId>").append(escape(integrator ? user : ticket))
					.append("</subscriberId><subscriberType>").append(integrator ? "integrator" : "device").append("</subscriberType></entitlement>");
		}
		xml.append("</entitlements>");
		String token = _entitlements.tokenOf(ticket);
		if (token != null) {
			xml.append("<integrators><integrator id=\"").append(escape(_catalog.library("integratorId"))).append("\"><authToken>")
					.append(token).append("</authToken></integrator></integrators>");
		}
		sendTicket(exchange, ticket, xml.toString());
	}

	/** S5 (folioId given) and S6: a store receipt verified, then granted to the ticket. */
	private void registerReceipt(Map<String, List<String>> form, String ticket, String folioId) throws Refusal {
		String productId = folioId == null ? null : _catalog.paidProducts().get(folioId);
		if (folioId != null && productId == null) {
			throw new Refusal(404, "NOT_FOUND", "No paid folio " + folioId);
		}
		String bought;
		try {
			bought = verifiedProduct(new JSONObject(first(form, "receipt")));
		} catch (JSONException e) {
			throw new Refusal(400, "INVALID_PURCHASE", "The receipt is not JSON");
		}
		if (folioId != null && !bought.equals(productId)) {
			throw new Refusal(403, "INVALID_PURCHASE", "The receipt is for " + bought);
		}
		if (folioId == null && !Arrays.asList(_catalog.library("subscriptions").split(" ")).contains(bought)) {
			throw new Refusal(400, "PUBLICATION_CONFIGURATION", bought + " is not a subscription of this publication");
		}
		if (folioId != null) {
			_entitlements.grant(ticket, productId);
		} else {
			_entitlements.grantSubscription(ticket, bought);
		}
	}

	/**
	 * The product a receipt pays for, once its store signature verifies. Google: signedData (the purchase
	 * data) and its base64 signature, for this app and in purchaseState 0. Amazon: the purchaseToken
	 * "base64url(JSON {sku, userId}).base64url(signature over the first part)" of the receipt's userId.
	 */
	private String verifiedProduct(JSONObject receipt) throws JSONException, Refusal {
		if (receipt.has("signedData")) {
			String data = receipt.getString("signedData");
			verify(data.getBytes(StandardCharsets.UTF_8), receipt.optString("signature"), Base64.getDecoder());
			JSONObject purchase = new JSONObject(data);
			if (!purchase.optString("packageName").equals(_catalog.library("packageName")) || purchase.optInt("purchaseState", -1) != 0) {
				throw new Refusal(403, "INVALID_PURCHASE", "Not a completed purchase of this app");
			}
			return purchase.getString("productId");
		}
		String[] token = receipt.optString("purchaseToken").split("\\.");
		if (token.length != 2) {
			throw new Refusal(403, "INVALID_PURCHASE", "Not a store purchase token");
		}
		byte[] data = verify(token[0].getBytes(StandardCharsets.UTF_8), token[1], Base64.getUrlDecoder());
		JSONObject purchase = new JSONObject(new String(Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8));
		if (!purchase.optString("userId").equals(receipt.optString("userId"))) {
			throw new Refusal(403, "INVALID_PURCHASE", "The purchase is another user's");
		}
		return purchase.getString("sku");
	}

	/** The signed data, once the base64 signature verifies over it. */
	private byte[] verify(byte[] data, String signature, Base64.Decoder decoder) throws Refusal {
		try {
			Signature verifier = Signature.getInstance(SIGNATURE);
			verifier.initVerify(_storeKey);
			verifier.update(data);
			if (verifier.verify(decoder.decode(signature))) {
				return data;
			}
		} catch (GeneralSecurityException | IllegalArgumentException e) {
			// A signature that cannot be read is refused like a wrong one.
		}
		throw new Refusal(403, "INVALID_PURCHASE", "The store's signature does not verify");
	}

	private void checkAccount(String accountId) throws Refusal {
		if (!accountId.equals(_catalog.library("accountId"))) {
			throw new Refusal(404, "NOT_FOUND", "Unknown account " + accountId);
		}
	}

	private void checkTicket(String ticket) throws Refusal {
		if (!_entitlements.isKnownTicket(ticket)) {
			throw new Refusal(401, "INVALID_TICKET", "Unknown ticket");
		}
	}

	/** A TicketResponse (plus any more content) carrying the ticket's login state. */
	private void sendTicket(HttpExchange exchange, String ticket, String more) throws IOException {
		StubServer.send(exchange, 200, XML, "<result httpResponseCode=\"200\"><ticket>" + escape(ticket) + "</ticket><isLoggedIn>"
				+ (_entitlements.userOf(ticket) != null) + "</isLoggedIn>" + more + "</result>");
	}

	private static String first(Map<String, List<String>> form, String name) {
		List<String> values = form.get(name);
		return values == null ? "" : values.get(0);
	}

	private static String escape(String text) {
		return XmlEscapers.xmlAttributeEscaper().escape(text);
	}
}

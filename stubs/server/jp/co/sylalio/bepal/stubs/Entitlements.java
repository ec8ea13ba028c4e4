/*
 * Stand-in for the account and entitlement store behind the publisher's servers, shared by the
 * fulfilment stub (catalog check, content-viewer sign-in and ticket renewal) and the entitlement
 * stub: users with salted SHA-256 password hashes and the product ids each owns (stubs/data/users.txt,
 * one "email salt sha256(salt+password) productId,productId" a line), the sign-in tokens issued, the
 * tickets issued (ticket to user, or to no one), and the products granted to a ticket (registered
 * receipts of single issues and of subscriptions; a subscription entitles every paid issue).
 */
package jp.co.sylalio.bepal.stubs;

import org.apache.commons.codec.digest.DigestUtils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class Entitlements {
	private static final class User {
		String salt;
		String hash;
		final Set<String> products = new HashSet<String>();
	}

	private final Map<String, User> _users = new HashMap<String, User>();
	/** Issued tickets; the value is the signed-in user's email, or "" for a ticket bound to no one. */
	private final Map<String, String> _tickets = new HashMap<String, String>();
	private final Map<String, Set<String>> _ticketProducts = new HashMap<String, Set<String>>();
	/** Subscription product ids bought under a ticket. */
	private final Map<String, Set<String>> _ticketSubscriptions = new HashMap<String, Set<String>>();
	/** Issued sign-in tokens to the user's email, and each user's latest token. */
	private final Map<String, String> _tokens = new HashMap<String, String>();
	private final Map<String, String> _userTokens = new HashMap<String, String>();

	public Entitlements(File usersFile) throws IOException {
		if (usersFile.isFile()) {
			for (String line : Files.readAllLines(usersFile.toPath(), StandardCharsets.UTF_8)) {
				String[] fields = line.trim().split("\\s+");
				if (fields.length < 3 || fields[0].startsWith("#")) {
					continue;
				}
				User user = new User();
				user.salt = fields[1];
				user.hash = fields[2];
				if (fields.length > 3) {
					Collections.addAll(user.products, fields[3].split(","));
				}
				_users.put(fields[0], user);
			}
		}
	}

	/** A new ticket bound to the user whose password matches, or null. */
	public synchronized String signIn(String email, String password) {
		return checkPassword(email, password) ? issueTicket(email) : null;
	}

	private boolean checkPassword(String email, String password) {
		User user = email == null ? null : _users.get(email);
		return user != null && password != null && user.hash.equals(DigestUtils.sha256Hex(user.salt + password));
	}

	/** A new sign-in token of the user whose password matches, or null. */
	public synchronized String issueToken(String email, String password) {
		if (!checkPassword(email, password)) {
			return null;
		}
		String token = UUID.randomUUID().toString();
		_tokens.put(token, email);
		_userTokens.put(email, token);
		return token;
	}

	/** Binds the token's user to a known ticket; false for an unknown ticket or token. */
	public synchronized boolean bindToken(String ticket, String token) {
		String email = token == null ? null : _tokens.get(token);
		if (!isKnownTicket(ticket) || email == null) {
			return false;
		}
		_tickets.put(ticket, email);
		return true;
	}

	/** The latest token of the ticket's user, or null. */
	public synchronized String tokenOf(String ticket) {
		String email = userOf(ticket);
		return email == null ? null : _userTokens.get(email);
	}

	/** Unbinds the user of a known ticket. */
	public synchronized void signOut(String ticket) {
		_tickets.replace(ticket, "");
	}

	/** A new ticket, bound to the user (null: to no one). */
	public synchronized String issueTicket(String email) {
		String ticket = UUID.randomUUID().toString();
		_tickets.put(ticket, email == null ? "" : email);
		return ticket;
	}

	public synchronized boolean isKnownTicket(String ticket) {
		return ticket != null && _tickets.containsKey(ticket);
	}

	/** The user a ticket is bound to, or null. */
	public synchronized String userOf(String ticket) {
		String email = ticket == null ? null : _tickets.get(ticket);
		return email == null || email.isEmpty() ? null : email;
	}

	/** Replaces a known ticket by a new one for the same user and products; null for an unknown ticket. */
	public synchronized String renew(String ticket) {
		if (!isKnownTicket(ticket)) {
			return null;
		}
		String renewed = issueTicket(userOf(ticket));
		Set<String> products = _ticketProducts.remove(ticket);
		if (products != null) {
			_ticketProducts.put(renewed, products);
		}
		Set<String> subscriptions = _ticketSubscriptions.remove(ticket);
		if (subscriptions != null) {
			_ticketSubscriptions.put(renewed, subscriptions);
		}
		_tickets.remove(ticket);
		return renewed;
	}

	/** Records a product bought under a ticket (a registered receipt). */
	public synchronized void grant(String ticket, String productId) {
		_ticketProducts.computeIfAbsent(ticket, key -> new HashSet<String>()).add(productId);
	}

	/** Records a subscription bought under a ticket (a registered subscription receipt). */
	public synchronized void grantSubscription(String ticket, String productId) {
		_ticketSubscriptions.computeIfAbsent(ticket, key -> new HashSet<String>()).add(productId);
	}

	/**
	 * What the ticket is entitled to among the paid products, product id to entitlement type: the
	 * user's own products "integrator", products bought under the ticket "receipt", and every paid
	 * product "subscription" while the ticket holds a subscription.
	 */
	public synchronized Map<String, String> entitlementsOf(String ticket, Iterable<String> paidProducts) {
		Map<String, String> result = new LinkedHashMap<String, String>();
		Set<String> bought = _ticketProducts.get(ticket);
		boolean subscribed = _ticketSubscriptions.containsKey(ticket);
		User user = _users.get(userOf(ticket));
		for (String productId : paidProducts) {
			if (user != null && user.products.contains(productId)) {
				result.put(productId, "integrator");
			} else if (bought != null && bought.contains(productId)) {
				result.put(productId, "receipt");
			} else if (subscribed) {
				result.put(productId, "subscription");
			}
		}
		return result;
	}

	/** True when the ticket's user owns the product, or it or a subscription was bought under the ticket. */
	public synchronized boolean isEntitled(String ticket, String productId) {
		return productId != null && entitlementsOf(ticket, Collections.singleton(productId)).containsKey(productId);
	}
}

/*
 * Stand-in for the account and entitlement store behind the publisher's servers, shared by the
 * fulfilment stub (catalog check, content-viewer sign-in and ticket renewal) and the entitlement
 * stub: users with salted SHA-256 password hashes and the product ids each owns (stubs/data/users.txt,
 * one "email salt sha256(salt+password) productId,productId" a line), the tickets issued (ticket to
 * user, or to no one), and the products granted to a ticket (registered receipts).
 */
package jp.co.sylalio.bepal.stubs;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.HashSet;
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
					for (String product : fields[3].split(",")) {
						user.products.add(product);
					}
				}
				_users.put(fields[0], user);
			}
		}
	}

	/** A new ticket bound to the user whose password matches, or null. */
	public synchronized String signIn(String email, String password) {
		User user = email == null ? null : _users.get(email);
		if (user == null || password == null || !user.hash.equals(sha256(user.salt + password))) {
			return null;
		}
		return issueTicket(email);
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
		_tickets.remove(ticket);
		return renewed;
	}

	/** Records a product bought under a ticket (a registered receipt). */
	public synchronized void grant(String ticket, String productId) {
		Set<String> products = _ticketProducts.get(ticket);
		if (products == null) {
			products = new HashSet<String>();
			_ticketProducts.put(ticket, products);
		}
		products.add(productId);
	}

	/** True when the ticket's user owns the product or the product was bought under the ticket. */
	public synchronized boolean isEntitled(String ticket, String productId) {
		if (!isKnownTicket(ticket) || productId == null) {
			return false;
		}
		Set<String> bought = _ticketProducts.get(ticket);
		if (bought != null && bought.contains(productId)) {
			return true;
		}
		User user = _users.get(_tickets.get(ticket));
		return user != null && user.products.contains(productId);
	}

	/** Forgets every ticket and grant (users stay). */
	public synchronized void clearTickets() {
		_tickets.clear();
		_ticketProducts.clear();
	}

	static String sha256(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
			return String.format("%064x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}

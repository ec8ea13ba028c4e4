package jp.co.sylalio.bepal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Test;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import jp.co.sylalio.bepal.android.model.Folio;

/**
 * Buying an issue and subscribing through the store the Marketplace setting names, from the launcher screen.
 * The stand-in store answers unpaid; the receipt paths are reached by setting it paid, here only: what it
 * sells is then signed with the store's key (stubs/data/store/private-key.txt), which the stub entitlement
 * server verifies. Each store's test class says how its store is chosen, set paid and completes a purchase.
 */
public abstract class PurchaseJobsTestBase extends LibraryScreenTestBase {
	static final String ISSUE = "jp.co.sylalio.bepal.f0002";
	static final String SUBSCRIPTION = "jp.co.sylalio.bepal.subscription.monthly";

	/** Chooses the store, before the app first asks for it. */
	abstract void chooseStore() throws Exception;

	/** Sets the stand-in paid, its purchases signed with the key, owning what was bought before. */
	abstract void payWith(PrivateKey key, String... owned) throws Exception;

	/** What the store's purchase screen does once the user confirms (nothing where the store answers by itself). */
	abstract void confirmPurchase() throws Exception;

	/** The app's message when the unpaid store refuses to sell, or null when the store's own screen says so. */
	abstract String unpaidMessage();

	/** The store the device registers for. */
	abstract String store();

	@After
	public void unpaid() {
		com.android.vending.billing.InAppBillingStandInService.setPaidStore(null);
		com.amazon.inapp.purchasing.PurchasingManager.setPaidStore(null);
	}

	@Test
	public void theLibraryUpdateShowsTheStorePriceAndRegistersNoReceipt() throws Exception {
		chooseStore();
		startLibrary(3);
		assertEquals("¥400", state("2014-07"));
		assertEquals("¥400", folio("f0002").getPrice());
		assertEquals(1, count("GET /entitlement/ticket?store=" + store() + "&"));
		assertEquals(0, count("/receipt"));
		assertTrue(shadowOf(activity).getOptionsMenu().findItem(R.id.subscription).isVisible());
	}

	@Test
	public void buyingFromTheUnpaidStoreLeavesTheFolioLocked() throws Exception {
		chooseStore();
		startLibrary(3);
		cover("2014-07").performClick();
		Folio folio = folio("f0002");
		waitFor("the purchase to end", 10000, () -> folio.getCurrentStateChangingOperation() == null && "¥400".equals(state("2014-07")));
		assertMessage(unpaidMessage());
		assertEquals(0, count("/receipt"));
		assertFalse(folio.canDownload());
	}

	@Test
	public void subscribingAtTheUnpaidStoreChangesNothing() throws Exception {
		chooseStore();
		startLibrary(3);
		shadowOf(activity).clickMenuItem(R.id.subscription);
		waitFor("the answer", 10000, () -> unpaidMessage() == null ? count("/receipt") == 0 : alert(unpaidMessage()) != null);
		waitFor("the library", 10000, () -> fragment._libraryModel.getCurrentStateChangingOperation() == null);
		assertEquals(0, count("/receipt"));
		assertEquals("¥400", state("2014-07"));
		assertFalse(fragment._libraryModel.isCurrentlySubscribed());
	}

	@Test
	public void aPaidPurchaseIsRegisteredAndTheFolioDownloads() throws Exception {
		chooseStore();
		payWith(storeKey());
		startLibrary(3);
		cover("2014-07").performClick();
		confirmPurchase();
		waitFor("the receipt", 10000, () -> "Download".equals(state("2014-07")) && folio("f0002").getCurrentStateChangingOperation() == null);
		assertEquals(1, count("POST /entitlement/accounts/sample-account-0001/issues/f0002/receipt?ticket="));
		assertEquals("receipt", download("f0002", "2014-07").getEntitlementType());
	}

	@Test
	public void aPaidSubscriptionIsRegisteredAndUnlocksThePaidFolio() throws Exception {
		chooseStore();
		payWith(storeKey());
		startLibrary(3);
		shadowOf(activity).clickMenuItem(R.id.subscription);
		confirmPurchase();
		waitFor("the subscription", 10000, () -> "Download".equals(state("2014-07")) && fragment._libraryModel.isCurrentlySubscribed()
				&& fragment._libraryModel.getCurrentStateChangingOperation() == null);
		assertEquals(1, count("POST /entitlement/accounts/sample-account-0001/receipt?ticket="));
		assertFalse(shadowOf(activity).getOptionsMenu().findItem(R.id.subscription).isVisible());
		assertEquals("subscription", download("f0002", "2014-07").getEntitlementType());
	}

	@Test
	public void theLibraryUpdateRegistersTheStoresReceiptOfAnIssueBoughtBefore() throws Exception {
		chooseStore();
		payWith(storeKey(), ISSUE);
		startLibrary(3);
		assertEquals(1, count("/issues/f0002/receipt?ticket="));
		assertEquals("Download", state("2014-07"));
		assertEquals("receipt", folio("f0002").getEntitlementType());
	}

	/** The entitlement server refuses what the store's key did not sign: the app says so and the folio stays locked. */
	@Test
	public void aReceiptTheStoreDidNotSignIsRefused() throws Exception {
		chooseStore();
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		payWith(generator.generateKeyPair().getPrivate());
		startLibrary(3);
		cover("2014-07").performClick();
		confirmPurchase();
		String invalid = activity.getString(R.string.purchase_invalid);
		waitFor("the refusal", 10000, () -> alert(invalid) != null && folio("f0002").getCurrentStateChangingOperation() == null);
		assertEquals(1, count("/issues/f0002/receipt?ticket="));
		assertEquals("¥400", state("2014-07"));
		assertTrue(folio("f0002").getEntitlementType() == null || folio("f0002").getEntitlementType().isEmpty());
	}

	static PrivateKey storeKey() throws Exception {
		byte[] key = Base64.getMimeDecoder().decode(Files.readAllBytes(new File("stubs/data/store/private-key.txt").toPath()));
		return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(key));
	}

	static byte[] sign(PrivateKey key, String data) throws Exception {
		Signature signature = Signature.getInstance("SHA1withRSA");
		signature.initSign(key);
		signature.update(data.getBytes(StandardCharsets.UTF_8));
		return signature.sign();
	}

	/** The message is on screen; with none, the app's billing message is not. */
	private void assertMessage(String text) {
		assertEquals(text == null, alert(text == null ? activity.getString(R.string.purchase_billing_unavailable) : text) == null);
	}
}

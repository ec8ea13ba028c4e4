/*
 * Drives the library screen's sign-in dialog against the stub server. Each test starts the library
 * and opens the dialog from the sign-in menu item. submit fills the id and password fields and
 * taps the button, then waitFor polls until the dialog, the library model and the cover state
 * settle. Counts of the stub server's logged requests prove what was or was not sent. The menu
 * item's title switches between the sign-in and sign-out labels. Two tests restart the app to
 * check that a ticket saved in preferences is renewed and used afterwards.
 */
package jp.co.sylalio.bepal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

import jp.co.sylalio.bepal.android.auth.AuthenticationFragment;
import jp.co.sylalio.bepal.android.model.Folio;

/** Sign-in, sign-out and the device ticket, from the launcher screen against the stub entitlement server. */
public class SignInJobsTest extends LibraryScreenTestBase {
	/**
	 * The tests expect these credentials to sign in and the password "wrong-pass" to be refused.
	 */
	private static final String USER = "reader@example.com";
	private static final String PASSWORD = "reader-pass";

	@Test
	public void theMenuOpensOneSignInDialogWithItsLinks() throws Exception {
		startLibrary(3);
		Dialog dialog = openSignIn();
		assertTrue(dialog.isShowing());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.forgot_password_text).getVisibility());
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.new_account_text).getVisibility());
		// Asking for authentication while the dialog is open must reuse the same dialog, not stack
		// a second one.
		activity.showAuthentication();
		assertSame(dialog, authDialog().getDialog());
	}

	@Test
	public void anEmptyIdAnEmptyPasswordAndNoNetworkEachShowTheirMessageAndSendNothing() throws Exception {
		startLibrary(3);
		Dialog dialog = openSignIn();
		submit(dialog, "", PASSWORD);
		assertEquals(activity.getString(R.string.required_input_error_text), error(dialog));
		submit(dialog, USER, "");
		assertEquals(activity.getString(R.string.required_password_error_text), error(dialog));
		// Going offline takes three steps: the shadow network state, the connectivity broadcast,
		// and idling the main looper so that receivers handle it before the submit.
		network(ConnectivityManager.TYPE_WIFI, false);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
		submit(dialog, USER, PASSWORD);
		assertEquals(activity.getString(R.string.unable_to_reach_server_error_text), error(dialog));
		// Idling runs any posted dismissal first, so the dialog that is still showing proves it
		// stays.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(dialog.isShowing());
		// None of the three failed submits reached the direct entitlement path, so each check
		// happens before anything is sent.
		assertEquals(0, count("/direct/"));
		assertEquals(null, fragment._libraryModel.getCurrentStateChangingOperation());
	}

	@Test
	public void aWrongPasswordShowsTheInvalidCredentialsMessageAndTheDialogStays() throws Exception {
		startLibrary(3);
		Dialog dialog = openSignIn();
		submit(dialog, USER, "wrong-pass");
		String invalid = activity.getString(R.string.invalid_id_pass_error_text);
		// The refusal arrives later, so the error text is polled for up to 10 seconds.
		waitFor("the error", 10000, () -> invalid.equals(error(dialog)));
		assertTrue(dialog.isShowing());
		assertEquals(1, count("POST /direct/SignInWithCredentials"));
		assertEquals(activity.getString(R.string.lbl_sign_in), signInItem().getTitle().toString());
	}

	@Test
	public void theRightPasswordClosesTheDialogsAndTheRefreshEntitlesTheUsersFolio() throws Exception {
		startLibrary(3);
		assertEquals("¥400", state("2014-07"));
		submit(openSignIn(), USER, PASSWORD);
		waitForSignIn();
		// The progress dialog shown during sign-in must be gone once sign-in ends.
		assertEquals(null, activity.getFragmentManager().findFragmentByTag("AuthProgressDialog"));
		assertEquals(activity.getString(R.string.lbl_sign_out), signInItem().getTitle().toString());
		// The entitlement type "integrator" comes from the user's sign-in, not from a purchase.
		Folio folio = download("f0002", "2014-07");
		assertEquals("integrator", folio.getEntitlementType());
		assertEquals("Read", state("2014-07"));
	}

	@Test
	public void theForgotPasswordAndCreateAccountLinksOpenTheirSettingsUrls() throws Exception {
		String forgot = "http://127.0.0.1:8765/signin/forgot-password";
		String create = "http://127.0.0.1:8765/signin/create-account";
		browserFor(forgot, create);
		startLibrary(3);
		Dialog dialog = openSignIn();
		dialog.findViewById(R.id.forgot_password_text).performClick();
		// getNextStartedActivity consumes the started intents in order, so the second call sees
		// the create-account intent.
		assertEquals(forgot, shadowOf(activity).getNextStartedActivity().getDataString());
		dialog.findViewById(R.id.new_account_text).performClick();
		assertEquals(create, shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void anErrorClearsAsTheUserTypes() throws Exception {
		startLibrary(3);
		Dialog dialog = openSignIn();
		submit(dialog, "", "");
		assertEquals(activity.getString(R.string.required_input_error_text), error(dialog));
		((EditText) dialog.findViewById(R.id.auth_id)).append("r");
		// Appending a single character is enough to blank the error.
		assertEquals("", error(dialog));
	}

	@Test
	public void signingOutClearsTheUsersEntitlements() throws Exception {
		startLibrary(3);
		submit(openSignIn(), USER, PASSWORD);
		waitForSignIn();
		// The same menu item, now titled with the sign-out label, signs out.
		shadowOf(activity).clickMenuItem(R.id.sign_in);
		waitFor("signed out", 10000, () -> "¥400".equals(state("2014-07"))
				&& fragment._libraryModel.getCurrentStateChangingOperation() == null);
		assertEquals(1, count("POST /entitlement/user/logout"));
		// After sign-out the type is an empty string, not null.
		assertEquals("", folio("f0002").getEntitlementType());
		// Lets pending main-thread work rebuild the menu before its title is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(activity.getString(R.string.lbl_sign_in), signInItem().getTitle().toString());
	}

	/**
	 * An upgrade from below 31.3 re-registers the device (its ticket is renewed) and binds the user to the new ticket.
	 * Legacy graphics: a restart under native graphics now and then aborts the JVM in the native library's JNI set-up.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void theDeviceTicketIsRegisteredOnFirstUseAndRenewedAfterAnUpgrade() throws Exception {
		startLibrary(3);
		assertEquals(1, count("GET /entitlement/ticket?store=android&deviceId="));
		// The ticket from the first registration, compared below with the one issued after the
		// upgrade.
		String ticket = prefs("EntitlementPrefs").getString("entitlementTicket", null);
		submit(openSignIn(), USER, PASSWORD);
		waitForSignIn();
		// The activity is torn down before the restart so that the second startLibrary builds a
		// fresh one.
		controller.pause().stop().destroy();

		// Recording an old version below 31.3 makes the restart take the re-registration path.
		prefs("UpgradePrefs").edit().putString("oldViewerVersion", "31.2.0").commit();
		restartApp();
		// Cleared after the restart, so the counts below cover only the second start.
		server.requests.clear();
		startLibrary(3);
		String renewed = prefs("EntitlementPrefs").getString("entitlementTicket", null);
		assertNotEquals(ticket, renewed);
		assertEquals(1, count("GET /entitlement/ticket?"));
		assertEquals(1, count("&ticket=" + ticket));
		assertEquals(1, count("/tickets?ticket=" + renewed));
		assertEquals(activity.getString(R.string.lbl_sign_out), signInItem().getTitle().toString());
		assertEquals("Download", state("2014-07"));
	}

	/**
	 * The content viewer refuses a wrong password with the invalid-credentials message, signs in at the fulfilment server
	 * with the right one without storing the password, and renews that ticket after a restart; it lists free folios
	 * (legacy graphics as above).
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void theContentViewerSignsInAndRenewsItsTicketAtTheFulfilmentServer() throws Exception {
		// In content viewer mode the library starts with no covers and asks for no issue list
		// until sign-in.
		setting("ContentViewer", "true");
		startLibrary(0);
		assertEquals(0, count("/fulfillment/issues?"));
		Dialog dialog = openSignIn();
		// Cleared after the dialog opens, so the size check below counts the sign-in request
		// alone.
		server.requests.clear();
		submit(dialog, USER, "wrong-pass");
		String invalid = activity.getString(R.string.invalid_id_pass_error_text);
		waitFor("the error", 10000, () -> invalid.equals(error(dialog)));
		assertTrue(dialog.isShowing());
		assertFalse(fragment._libraryModel.isSignedIn());
		assertEquals(null, prefs("DistributionPrefs").getString("distributionTicket", null));
		assertEquals(1, server.requests.size());
		assertEquals(1, count("/fulfillment/signInWithCredentials"));
		submit(dialog, USER, PASSWORD);
		// Signing in lists the two free folios and closes the dialog.
		waitFor("the free folios", 10000, () -> covers().size() == 2 && authDialog() == null);
		String ticket = prefs("DistributionPrefs").getString("distributionTicket", null);
		assertEquals(1, count("/fulfillment/issues?ticket=" + ticket));
		// No saved preference value equals the password.
		assertFalse(prefs("DistributionPrefs").getAll().containsValue(PASSWORD));
		controller.pause().stop().destroy();

		restartApp();
		// The restarted app reads its settings afresh, so the setting has to be applied again.
		setting("ContentViewer", "true");
		startLibrary(2);
		String renewed = prefs("DistributionPrefs").getString("distributionTicket", null);
		assertEquals(1, count("GET /fulfillment/renewTicket?ticket=" + ticket));
		// The resume updates, and so does a connectivity signal that comes first: each with the renewed ticket only.
		assertTrue(count("/fulfillment/issues?ticket=" + renewed) >= 1);
		// Requests were not cleared after the first session, so this single hit is that session's
		// list request; nothing after the restart used the old ticket.
		assertEquals(1, count("/fulfillment/issues?ticket=" + ticket));
	}

	/**
	 * Idling commits the fragment transaction, so the dialog exists before it is looked up.
	 */
	private Dialog openSignIn() {
		shadowOf(activity).clickMenuItem(R.id.sign_in);
		shadowOf(Looper.getMainLooper()).idle();
		return authDialog().getDialog();
	}

	private AuthenticationFragment authDialog() {
		return (AuthenticationFragment) activity.getFragmentManager().findFragmentByTag("authDialog");
	}

	/**
	 * Fills both fields and taps the button without waiting; callers poll for the outcome.
	 */
	private static void submit(Dialog dialog, String id, String password) {
		((EditText) dialog.findViewById(R.id.auth_id)).setText(id);
		((EditText) dialog.findViewById(R.id.auth_password)).setText(password);
		dialog.findViewById(R.id.sign_in_button).performClick();
	}

	private static String error(Dialog dialog) {
		return ((TextView) dialog.findViewById(R.id.error_text)).getText().toString();
	}

	/**
	 * Waits for every sign in effect: the dialog gone, the model signed in and idle, and the paid
	 * cover showing Download.
	 */
	private void waitForSignIn() throws Exception {
		waitFor("signed in", 10000, () -> authDialog() == null && fragment._libraryModel.isSignedIn()
				&& fragment._libraryModel.getCurrentStateChangingOperation() == null && "Download".equals(state("2014-07")));
	}

	private MenuItem signInItem() {
		return shadowOf(activity).getOptionsMenu().findItem(R.id.sign_in);
	}
}

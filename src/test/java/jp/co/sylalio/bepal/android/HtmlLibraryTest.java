/*
 * Tests the HTML library screen from the page's side. Each test starts LibraryActivity and wraps
 * the library fragment's view in a BridgePage. It then sends add and call messages as the page's
 * script would, and reads back the messages the app posts to paths such as libraryService.folioMap
 * or transactionManager._allTransactions['id']. The helpers stack on one another: transaction adds
 * and starts a transaction under a counter-based id, finished polls until the app posts a remove
 * for that id, and pageFolio rebuilds a folio from its folio-map add plus later updates. shipPage
 * runs before every test so the page asset exists when startHtmlLibrary loads it.
 */
package jp.co.sylalio.bepal.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.os.Build;

import com.google.common.io.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import jp.co.sylalio.bepal.android.auth.AuthenticationFragment;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.jsapi.BridgePage;
import jp.co.sylalio.bepal.android.jsapi.LibraryApiMediator;
import jp.co.sylalio.bepal.android.library.HtmlLibraryView;
import jp.co.sylalio.bepal.android.library.settings.SettingsActivity;
import jp.co.sylalio.bepal.android.model.Folio;

/**
 * The HTML library: LibraryActivity shows the page a publisher ships as assets/library/index.html,
 * and each call the page's script makes on the bridge reaches its service and is answered through
 * window.<bridgeLocation>.input.
 */
@Config(shadows = BridgePage.class)
public class HtmlLibraryTest extends LibraryScreenTestBase {
	/**
	 * Set by startHtmlLibrary and null before it, so every helper and assertion that reads the
	 * page needs startHtmlLibrary to have run first.
	 */
	private BridgePage page;
	/**
	 * Starts at zero for each test, because JUnit builds a new instance per test method, so a
	 * test's first transaction is always Library-1.
	 */
	private int transactions;

	/**
	 * The app ships no HTML library page: the test adds one to the app's assets, in an asset package the
	 * asset manager reads beside the app's own (as a device reads an APK's assets).
	 */
	@Before
	public void shipPage() throws Exception {
		// A throwaway zip holding only the library page. deleteOnExit removes it when the JVM
		// exits, not after the test, so one file per test remains until then.
		File apk = File.createTempFile("library", ".apk");
		apk.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
			zip.putNextEntry(new ZipEntry("assets/library/index.html"));
			zip.write("<html><body>Library</body></html>".getBytes("UTF-8"));
		}
		AssetManager.class.getMethod("addAssetPath", String.class).invoke(RuntimeEnvironment.getApplication().getAssets(), apk.getPath());
	}

	/** The app starts at its launcher screen; the page loads and its bridge starts. */
	private void startHtmlLibrary() throws Exception {
		// setup() drives the activity through create, start and resume, so the library fragment
		// and its view exist when the next line looks them up.
		controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		activity = controller.get();
		Fragment library = activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
		// Checking the type first makes a native library show up as a failed assertion here,
		// rather than as a ClassCastException on the cast below.
		assertTrue(library instanceof HtmlLibraryFragment);
		page = BridgePage.of((HtmlLibraryView) library.getView());
		assertEquals("file:///android_asset/library/index.html", page.getLastLoadedUrl());
		// The page's script reaches the app through this interface name, so a different name or
		// mediator type would leave every later act call unanswered.
		assertTrue(page.getJavascriptInterface("_adobedps_native_bridge") instanceof LibraryApiMediator);
		// The same "Library" string is passed to every act call in this file. start comes only
		// after the URL and interface checks above.
		page.start("Library");
	}

	/** The page adds a transaction of the type and starts it; returns its id. */
	private String transaction(String type, String fields) {
		// Pre-increment gives ids Library-1, Library-2 and so on in call order. For example, the
		// download in downloadTransactionReportsItsProgressAndCompletion is Library-2, after the
		// update's Library-1.
		String id = "Library-" + (++transactions);
		// fields is spliced in raw after the id, so it must be empty or start with a comma. For
		// example, ",\"folio\":\"f0001\"" yields
		// {"type":"DownloadTransaction","id":"Library-2","folio":"f0001"}.
		page.act("Library", "add", "transactionManager", "{\"type\":\"" + type + "\",\"id\":\"" + id + "\"" + fields + "}");
		// The start call addresses the transaction by its path in _allTransactions, so it must
		// follow the add that registered the id.
		page.act("Library", "call", "transactionManager._allTransactions['" + id + "']", "{\"method\":\"start\"}");
		return id;
	}

	/** Waits until the app removes the transaction; returns what the page holds of it. */
	private JSONObject finished(String id) throws Exception {
		// A transaction counts as finished only once the app posts a remove naming it, not when
		// its state changes.
		waitFor(id + " removed", 10000, () -> removed(id));
		// merged gives the updates the app posted for this transaction's path, so the caller sees
		// the final state, step, progress or error sent before the remove.
		return page.merged("transactionManager._allTransactions['" + id + "']");
	}

	/**
	 * Scans every message the app posted to _allTransactions. Messages without a remove key, or
	 * whose remove names another id, don't match.
	 */
	private boolean removed(String id) {
		for (JSONObject message : page.at("transactionManager._allTransactions")) {
			if (id.equals(message.optString("remove"))) {
				return true;
			}
		}
		return false;
	}

	private Folio model(String id) {
		return activity._libraryModel.getFolios().get(id);
	}

	/** What the page holds of a folio: the folio as the folio map added it, with its updates. */
	private JSONObject pageFolio(String id) throws Exception {
		// Stays null if no add names the id. Then any update key makes the put below throw
		// NullPointerException, so callers pass only ids that a library update or folio info has
		// added.
		JSONObject folio = null;
		for (JSONObject message : page.at("libraryService.folioMap")) {
			JSONArray added = message.optJSONArray("add");
			// Messages without an add array are skipped. If the same id is added more than once,
			// the last add wins.
			for (int i = 0; added != null && i < added.length(); i++) {
				if (id.equals(added.getJSONObject(i).getString("id"))) {
					// Copied through its text, so the puts below don't alter the message the page
					// stored.
					folio = new JSONObject(added.getJSONObject(i).toString());
				}
			}
		}
		// Updates overwrite the added fields key by key. For example, f0001 added with state 200
		// and later updated to 1000 by its download reads 1000 here.
		JSONObject updates = page.merged("libraryService.folioMap['" + id + "']");
		for (Iterator<String> keys = updates.keys(); keys.hasNext(); ) {
			String key = keys.next();
			folio.put(key, updates.get(key));
		}
		return folio;
	}

	private void libraryUpdate() throws Exception {
		// 400 is the state every successful transaction in these tests ends with, so a failed
		// library update stops the test here.
		assertEquals(400, finished(transaction("LibraryUpdateTransaction", "")).getInt("state"));
	}

	/** Downloads the folio through the page; returns the progress values the page received. */
	private List<Double> download(String folioId) throws Exception {
		String id = transaction("DownloadTransaction", ",\"folio\":\"" + folioId + "\"");
		JSONObject download = finished(id);
		assertEquals(400, download.getInt("state"));
		// A finished download also reports step 2, alongside state 400.
		assertEquals(2, download.getInt("step"));
		List<Double> progress = new ArrayList<Double>();
		// Progress values are collected in the order the app posted them. getJSONObject throws if
		// a message at this exact path has no update, so every message here must carry one.
		for (JSONObject message : page.at("transactionManager._allTransactions['" + id + "']")) {
			if (message.getJSONObject("update").has("progress")) {
				progress.add(message.getJSONObject("update").getDouble("progress"));
			}
		}
		return progress;
	}

	@Test
	public void libraryScreenIsThePageAndItsBridgeGetsTheInitObjects() throws Exception {
		startHtmlLibrary();
		// Waits only for the first message. The loop below then requires every message received so
		// far to be an _initialize.
		waitFor("init", 1000, () -> !page.received.isEmpty());
		List<String> paths = new ArrayList<String>();
		for (JSONObject message : page.received) {
			assertEquals("_initialize", message.getString("input"));
			paths.add(message.getString("path"));
		}
		// The app initializes the services in this fixed order. Adding, dropping or reordering a
		// service breaks this equality.
		assertEquals(Arrays.asList("authenticationService", "libraryService", "transactionManager", "dialogService",
				"deviceService", "configurationService", "analyticsService", "settingsService"), paths);
		// Signed out, both the user name and the token are empty strings.
		assertEquals("{\"isUserAuthenticated\":false,\"userName\":\"\",\"token\":\"\"}", page.merged("authenticationService").toString());
		assertEquals(0, page.merged("libraryService").getJSONArray("folioMap").length());
		assertEquals(0, page.merged("transactionManager").getJSONArray("_allTransactions").length());
		JSONObject device = page.merged("deviceService");
		assertEquals("Android " + Build.VERSION.RELEASE, device.getString("os"));
		assertTrue(device.getBoolean("isOnline"));
		assertEquals("wifi", device.getString("networkType"));
		assertTrue(device.getBoolean("isPurchasingEnabled"));
		// The page gets the device id again as the visitor id.
		assertEquals(device.getString("deviceId"), device.getString("omnitureVisitorId"));
		JSONObject configuration = page.merged("configurationService");
		assertEquals("jp.co.sylalio.bepal.android", configuration.getString("applicationID"));
		assertEquals(MainApplication.VIEWER_VERSION.toString(), configuration.getString("adobeApplicationVersion"));
		assertEquals("{\"analytics\":{\"update\":{\"isEnabled\":false,\"isSupported\":true}}}", page.merged("settingsService").toString());
	}

	@Test
	public void libraryUpdateFillsTheFolioMap() throws Exception {
		startHtmlLibrary();
		String id = transaction("LibraryUpdateTransaction", "");
		JSONObject update = finished(id);
		assertEquals(400, update.getInt("state"));
		assertTrue(update.getBoolean("isCancelable"));
		// Exactly one issues request is made per library update.
		assertEquals(1, count("/fulfillment/issues?"));

		JSONObject free = pageFolio("f0001");
		assertEquals("Folio", free.getString("type"));
		assertEquals("Sample Magazine", free.getString("title"));
		assertEquals("2014-06", free.getString("folioNumber"));
		assertEquals("jp.co.sylalio.bepal.f0001", free.getString("productId"));
		assertEquals(200, free.getInt("state"));
		assertTrue(free.getBoolean("isDownloadable"));
		assertEquals("noChargeStore", free.getString("broker"));
		assertEquals(1, free.getInt("entitlementType"));
		JSONObject paid = pageFolio("f0002");
		assertEquals(100, paid.getInt("state"));
		assertTrue(paid.getBoolean("isPurchasable"));
		// A paid folio carries its price as text, currency sign included.
		assertEquals("¥400", paid.getString("price"));
		assertEquals(200, pageFolio("f0003").getInt("state"));
	}

	@Test
	public void downloadTransactionReportsItsProgressAndCompletion() throws Exception {
		startHtmlLibrary();
		libraryUpdate();
		List<Double> progress = download("f0001");
		// More than two values are required, so a download that reports only its start and end
		// fails.
		assertTrue(progress.toString(), progress.size() > 2);
		for (int i = 1; i < progress.size(); i++) {
			assertTrue(progress.toString(), progress.get(i) >= progress.get(i - 1));
		}
		// A delta of 0 means the last progress value must be exactly 100.
		assertEquals(100, progress.get(progress.size() - 1), 0);
		JSONObject folio = pageFolio("f0001");
		assertEquals(1000, folio.getInt("state"));
		assertTrue(folio.getBoolean("isViewable"));
		assertEquals(0, folio.getJSONArray("currentTransactions").length());
		// Content lands under the model folio's root, which the archive test later checks is
		// removed.
		assertTrue(new File(model("f0001").getRoot(), "raster/Folio.xml").isFile());
	}

	@Test
	public void viewTransactionOpensTheFolio() throws Exception {
		startHtmlLibrary();
		libraryUpdate();
		download("f0001");
		assertEquals(400, finished(transaction("ViewTransaction", ",\"folio\":\"f0001\"")).getInt("state"));
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("f0001", open.getStringExtra("folioId"));
	}

	@Test
	public void archiveTransactionRemovesTheContentAndKeepsTheFolio() throws Exception {
		startHtmlLibrary();
		libraryUpdate();
		// f0003 is used because its downloaded content includes an rb1 directory to check.
		download("f0003");
		File root = model("f0003").getRoot();
		assertTrue(new File(root, "rb1").isDirectory());
		assertEquals(400, finished(transaction("ArchiveTransaction", ",\"folio\":\"f0003\"")).getInt("state"));
		assertFalse(new File(root, "rb1").exists());
		JSONObject folio = pageFolio("f0003");
		assertEquals(200, folio.getInt("state"));
		assertFalse(folio.getBoolean("isViewable"));
		assertTrue(folio.getBoolean("isDownloadable"));
	}

	@Test
	public void updateTransactionBringsAChangedFolioUpToDate() throws Exception {
		startHtmlLibrary();
		libraryUpdate();
		download("f0001");
		// Bumps serverVersion to 2 on f0001, on its sections and on its raster article in the
		// stub's catalog, so only that article counts as changed.
		publish(new String[] { "//folio[@id='f0001']", "serverVersion", "2" },
				new String[] { "//folio[@id='f0001']/section", "serverVersion", "2" },
				new String[] { "//folio[@id='f0001']//article[@id='raster']", "serverVersion", "2" });
		// A second library update is what lets the app see the new version and mark the folio
		// updatable.
		libraryUpdate();
		assertTrue(pageFolio("f0001").getBoolean("isUpdatable"));

		String id = transaction("UpdateTransaction", ",\"folio\":\"f0001\"");
		JSONObject update = finished(id);
		assertEquals(400, update.getInt("state"));
		// Progress counts the changed section once: it ends at 100.
		for (JSONObject message : page.at("transactionManager._allTransactions['" + id + "']")) {
			// optDouble falls back to 0, so messages without progress pass. Any message whose
			// progress went past 100 fails.
			assertTrue(message.toString(), message.getJSONObject("update").optDouble("progress", 0) <= 100);
		}
		assertEquals(100, update.getDouble("progress"), 0);
		JSONObject folio = pageFolio("f0001");
		assertEquals(1000, folio.getInt("state"));
		assertFalse(folio.getBoolean("isUpdatable"));
		// Only version 2 of the changed raster article is fetched, and only once.
		assertEquals(1, count("/issues/f0001/articles/raster/2"));
	}

	@Test
	public void purchaseTransactionIsAnsweredUnpaid() throws Exception {
		startHtmlLibrary();
		libraryUpdate();
		JSONObject purchase = finished(transaction("PurchaseTransaction", ",\"folio\":\"f0002\""));
		// The purchase ends with error code -210 rather than a state. The folio stays purchasable
		// and the model still refuses downloads.
		assertEquals(-210, purchase.getJSONObject("error").getInt("code"));
		JSONObject folio = pageFolio("f0002");
		assertEquals(100, folio.getInt("state"));
		assertTrue(folio.getBoolean("isPurchasable"));
		assertFalse(model("f0002").canDownload());
	}

	@Test
	public void previewImageTransactionGivesThePathOfTheLoadedPreview() throws Exception {
		startHtmlLibrary();
		libraryUpdate();
		JSONObject preview = finished(transaction("PreviewImageTransaction",
				",\"folio\":\"f0001\",\"isPortrait\":true,\"width\":300,\"height\":400"));
		assertEquals(400, preview.getInt("state"));
		// The expected bytes come from the stub's preview file, read relative to the test's
		// working directory.
		assertArrayEquals(Files.toByteArray(new File("stubs/data/previews/f0001-portrait.png")),
				Files.toByteArray(new File(preview.getString("previewImageURL"))));
	}

	@Test
	public void dialogAndSettingsCallsOpenTheirScreens() throws Exception {
		// Called before the activity starts, for the URL that openExternal and canOpenURL use
		// below.
		browserFor("http://127.0.0.1:8765/privacy");
		startHtmlLibrary();
		page.act("Library", "call", "dialogService", "{\"method\":\"open\",\"url\":\"http://127.0.0.1:8765/\"}");
		// getNextStartedActivity takes started intents in order, so each read here matches the
		// call just before it.
		Intent dialog = shadowOf(activity).getNextStartedActivity();
		assertEquals(WebViewActivity.class.getName(), dialog.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/", dialog.getStringExtra("url"));
		page.act("Library", "call", "dialogService", "{\"method\":\"openExternal\",\"url\":\"http://127.0.0.1:8765/privacy\"}");
		Intent external = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://127.0.0.1:8765/privacy", external.getDataString());

		page.act("Library", "call", "settingsService", "{\"method\":\"displaySettingsDialog\"}");
		assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		// The user allows usage tracking in the prompt the library shows: the page is told.
		AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(activity.getString(R.string.UsageTrackingTitle), String.valueOf(shadowOf(prompt).getTitle()));
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Polls, since the page may be told after the click returns.
		waitFor("the page told", 1000, () -> !page.at("settingsService.analytics").isEmpty());
		assertTrue(page.merged("settingsService.analytics").getBoolean("isEnabled"));
	}

	@Test
	public void deviceConfigurationAndAnalyticsCallsAreAnswered() throws Exception {
		browserFor("http://127.0.0.1:8765/privacy");
		startHtmlLibrary();
		page.act("Library", "call", "configurationService", "{\"method\":\"canOpenURL\",\"url\":\"http://127.0.0.1:8765/privacy\",\"callbackId\":\"c1\"}");
		page.act("Library", "call", "configurationService", "{\"method\":\"canOpenURL\",\"url\":\"nothing:here\",\"callbackId\":\"c2\"}");
		List<JSONObject> answers = page.at("configurationService");
		// Answers are read from the end in call order: c1 for the registered browser URL, then c2
		// for a scheme nothing opens.
		assertEquals("{\"callbackId\":\"c1\",\"urlCanBeOpened\":true}", answers.get(answers.size() - 2).getJSONObject("update").toString());
		assertEquals("{\"callbackId\":\"c2\",\"urlCanBeOpened\":false}", answers.get(answers.size() - 1).getJSONObject("update").toString());

		network(ConnectivityManager.TYPE_MOBILE, true);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// A size of 2 means the _initialize message plus exactly one update for this network
		// change.
		waitFor("network change", 1000, () -> page.at("deviceService").size() == 2);
		assertEquals("{\"networkType\":\"mobile\",\"isOnline\":true}", page.at("deviceService").get(1).getJSONObject("update").toString());

		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("tracking allowed", 1000, () -> !page.at("settingsService.analytics").isEmpty());
		page.act("Library", "call", "analyticsService", "{\"method\":\"trackCustomEvent\",\"event\":{\"analyticsEvent\":\"customEvent3\","
				+ "\"variables\":{\"productId\":\"jp.co.sylalio.bepal.f0001\",\"customVariable1\":\"shelf\"}}}");
		List<ShadowLog.LogItem> sent = ShadowLog.getLogsForTag("ANALYTICS");
		String event = sent.get(sent.size() - 1).msg;
		// The event is checked through the ANALYTICS log tag, using only its leading text.
		assertTrue(event, event.startsWith("Track event: Custom Event 3 [event48] page: Custom Event 3;"));
	}

	@Test
	public void refusedTransactionsAreAnsweredWithARemoveAndUnknownCallsAreIgnored() throws Exception {
		startHtmlLibrary();
		libraryUpdate();
		// Holding parts keeps the download in progress, so the transactions below find f0001 still
		// changing.
		server.fulfillment.holdParts = true;
		String download = transaction("DownloadTransaction", ",\"folio\":\"f0001\"");
		// Waiting for an article request makes sure the download owns the folio before the refused
		// transactions are sent.
		waitFor("parts asked for", 5000, () -> count("/issues/f0001/articles/") > 0);
		// a folio already changing, a folio the library lacks, a type nobody knows
		for (String refused : new String[] { transaction("ArchiveTransaction", ",\"folio\":\"f0001\""),
				transaction("ViewTransaction", ",\"folio\":\"f0009\""), transaction("ReadTransaction", ",\"folio\":\"f0003\"") }) {
			// removed is checked without waiting, so each refusal must be posted during the act
			// calls themselves. The empty path means no updates were posted for it.
			assertTrue(refused, removed(refused));
			assertTrue(page.at("transactionManager._allTransactions['" + refused + "']").isEmpty());
		}
		// The refusals leave the running download as the folio's state-changing operation.
		assertEquals(download, model("f0001").getCurrentStateChangingOperation().getId());
		// Calls on a transaction or a service the app does not know change nothing.
		int received = page.received.size();
		page.act("Library", "call", "transactionManager._allTransactions['Library-99']", "{\"method\":\"cancel\"}");
		page.act("Library", "call", "noSuchService", "{\"method\":\"open\"}");
		// An unknown transaction id and an unknown service post nothing back to the page.
		assertEquals(received, page.received.size());
		server.fulfillment.holdParts = false;
		// Releasing the hold lets the kept download finish normally.
		assertEquals(400, finished(download).getInt("state"));
	}

	@Test
	public void pageDownloadIsPausedResumedAndCancelled() throws Exception {
		startHtmlLibrary();
		libraryUpdate();
		server.fulfillment.holdParts = true;
		String id = transaction("DownloadTransaction", ",\"folio\":\"f0001\"");
		String path = "transactionManager._allTransactions['" + id + "']";
		waitFor("parts asked for", 5000, () -> count("/issues/f0001/articles/") > 0);
		page.act("Library", "call", path, "{\"method\":\"pause\"}");
		// While paused the transaction's state is 100, and after resuming it is 200.
		waitFor("paused", 5000, () -> page.merged(path).getInt("state") == 100);
		server.fulfillment.holdParts = false;
		page.act("Library", "call", path, "{\"method\":\"resume\"}");
		waitFor("resumed", 5000, () -> page.merged(path).getInt("state") == 200);
		// The hold is set again so the cancel reaches a download that is still running. A
		// cancelled transaction ends with state -1.
		server.fulfillment.holdParts = true;
		page.act("Library", "call", path, "{\"method\":\"cancel\"}");
		assertEquals(-1, finished(id).getInt("state"));
		server.fulfillment.holdParts = false;
		JSONObject folio = pageFolio("f0001");
		// After the cancel, the folio returns to the downloadable state 200 and is not viewable.
		assertEquals(200, folio.getInt("state"));
		assertFalse(folio.getBoolean("isViewable"));
	}

	@Test
	public void signInTransactionRefusesAWrongPasswordThenSignsInAndOut() throws Exception {
		startHtmlLibrary();
		libraryUpdate();
		JSONObject wrong = finished(transaction("UserSigninTransaction", ",\"username\":\"reader@example.com\",\"password\":\"wrong-pass\""));
		// A wrong password ends with error code -150 and leaves the user signed out.
		assertEquals(-150, wrong.getJSONObject("error").getInt("code"));
		assertFalse(page.merged("authenticationService").getBoolean("isUserAuthenticated"));

		assertEquals(400, finished(transaction("UserSigninTransaction", ",\"username\":\"reader@example.com\",\"password\":\"reader-pass\"")).getInt("state"));
		JSONObject user = page.merged("authenticationService");
		assertTrue(user.getBoolean("isUserAuthenticated"));
		assertEquals("reader@example.com", user.getString("userName"));
		assertFalse(user.getString("token").isEmpty());
		// Two sign-in POSTs: the refused one and the accepted one.
		assertEquals(2, count("POST /direct/SignInWithCredentials"));
		// The page refreshes the library: the user's folio is entitled.
		libraryUpdate();
		JSONObject owned = pageFolio("f0002");
		assertEquals(200, owned.getInt("state"));
		// Signed in, the paid folio becomes downloadable with entitlement type 4, where the free
		// folio had 1.
		assertEquals(4, owned.getInt("entitlementType"));
		page.act("Library", "call", "authenticationService", "{\"method\":\"displaySignIn\"}");
		// While signed in, displaySignIn opens no dialog. After sign-out, the same call below adds
		// the authentication fragment.
		assertNull(activity.getFragmentManager().findFragmentByTag("authDialog"));

		assertEquals(400, finished(transaction("UserSignoutTransaction", "")).getInt("state"));
		assertEquals("{\"isUserAuthenticated\":false,\"userName\":\"\",\"token\":\"\"}", page.merged("authenticationService").toString());
		assertEquals(1, count("POST /entitlement/user/logout"));
		page.act("Library", "call", "authenticationService", "{\"method\":\"displaySignIn\"}");
		assertTrue(activity.getFragmentManager().findFragmentByTag("authDialog") instanceof AuthenticationFragment);
	}

	@Test
	public void folioInfoTransactionFindsTheFolioOfAProductId() throws Exception {
		startHtmlLibrary();
		// No library update runs first, so the folio map gets f0002 from this transaction alone.
		JSONObject info = finished(transaction("FolioInfoTransaction", ",\"productId\":\"jp.co.sylalio.bepal.f0002\""));
		assertEquals(400, info.getInt("state"));
		assertEquals("[\"f0002\"]", info.getJSONArray("folios").toString());
		// The folio info lookup uses the folios endpoint, not the issues endpoint.
		assertEquals(1, count("/fulfillment/folios?"));
		JSONObject folio = pageFolio("f0002");
		assertEquals("2014-07", folio.getString("folioNumber"));
		assertEquals("¥400", folio.getString("price"));
		assertEquals(100, folio.getInt("state"));
	}
}

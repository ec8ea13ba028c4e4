/*
 * Checks the app-level start behaviour without the library screen helpers. It covers the
 * application object and its graph, the upgrade bookkeeping in "UpgradePrefs" and
 * "EntitlementPrefs", and tracking of the current activity across the lifecycle. It also covers a
 * client event sent as a GET to the stub server, and the migration of a version-one database.
 * Tests seed preferences, folders or tables, then call restartApp or first touch a DAO so that the
 * start code runs over that state, and finally read the results back.
 */
package jp.co.sylalio.bepal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;

import dagger.Module;
import jp.co.sylalio.bepal.android.logging.LoggingService;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.OtherFolioPart;
import jp.co.sylalio.bepal.android.placeholder.SdcardBrowserActivity;

/** App start, the viewer upgrade, the current activity and client event logging. */
public class StartTest extends AppTestBase {
	/**
	 * complete = false lets the empty module inject _loggingService, which comes from the
	 * application graph.
	 */
	@Module(injects = StartTest.class, complete = false)
	static class Graph {
	}

	/**
	 * Stays null until injectFromApp; only the client-event test injects it.
	 */
	@Inject LoggingService _loggingService;

	@Test
	public void appStartBuildsTheGraphAndRecordsAFirstInstall() throws Exception {
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		assertSame(app, MainApplication.getApplication());
		assertNotNull(app.getApplicationGraph());
		// Static injection: the model reaches its table through its static PersistenceManager.
		assertEquals(0, Folio.getDao().countOf());
		// A fresh start records the running version as the old one and, with nothing to upgrade
		// from, queues neither entitlement step.
		assertEquals("32.0.0", prefs("UpgradePrefs").getString("oldViewerVersion", null));
		assertFalse(prefs("EntitlementPrefs").getBoolean("entitlementReregisterQueued", false));
		assertFalse(prefs("EntitlementPrefs").getBoolean("entitlementAuthenticateQueued", false));
	}

	@Test
	public void upgradesQueueTheStepsOfTheVersionsTheyPass() throws Exception {
		// The folder sits inside a ".library" folder, and the upgrade is expected to remove that
		// whole parent folder, which is what the wait below checks.
		File legacy = new File(RuntimeEnvironment.getApplication().getExternalFilesDir(null), ".library/old-folio");
		assertTrue(legacy.mkdirs());
		// With 31.2.0 recorded and a ticket saved, the restart must queue both re-registration and
		// authentication, then record the running version.
		prefs("UpgradePrefs").edit().putString("oldViewerVersion", "31.2.0").putBoolean("cleanUpLegacyFoliosDone", false).commit();
		prefs("EntitlementPrefs").edit().putString("entitlementTicket", "ticket-1").commit();
		restartApp();
		assertTrue(prefs("EntitlementPrefs").getBoolean("entitlementReregisterQueued", false));
		assertTrue(prefs("EntitlementPrefs").getBoolean("entitlementAuthenticateQueued", false));
		assertEquals("32.0.0", prefs("UpgradePrefs").getString("oldViewerVersion", null));
		// The removal finishes after the restart returns, so it is polled for up to 5 seconds.
		waitFor("the legacy folders to go", 5000, () -> !legacy.getParentFile().exists());

		// From 31.3 on only the authentication is queued; the same version again queues nothing.
		prefs("EntitlementPrefs").edit().clear().putString("entitlementTicket", "ticket-1").commit();
		prefs("UpgradePrefs").edit().putString("oldViewerVersion", "31.3.0").commit();
		restartApp();
		assertFalse(prefs("EntitlementPrefs").getBoolean("entitlementReregisterQueued", false));
		assertTrue(prefs("EntitlementPrefs").getBoolean("entitlementAuthenticateQueued", false));
		// The previous restart recorded the running version, so this restart crosses no upgrade
		// step and queues nothing.
		prefs("EntitlementPrefs").edit().clear().putString("entitlementTicket", "ticket-1").commit();
		restartApp();
		assertFalse(prefs("EntitlementPrefs").getBoolean("entitlementAuthenticateQueued", false));
	}

	@Test
	public void theResumedActivityIsTheCurrentOne() {
		// setup runs create, start and resume, so the library becomes the current activity.
		ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
		assertSame(library.get(), MainApplication.getCurrentActivity());
		library.pause();
		// Pausing the current activity leaves none current.
		assertNull(MainApplication.getCurrentActivity());
		ActivityController<SdcardBrowserActivity> browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup();
		assertSame(browser.get(), MainApplication.getCurrentActivity());
		// The library comes back before the browser has paused: the browser's pause leaves it current.
		library.resume();
		// A pause clears the current activity only when the paused one is current, so the library
		// that resumed first stays current.
		browser.pause();
		assertSame(library.get(), MainApplication.getCurrentActivity());
	}

	@Test
	public void clientEventsReachTheLoggingService() throws Exception {
		injectFromApp(new Graph());
		// The event is sent in the background; the wait matches the request prefix, the account
		// and issue, the event code, and the data with its space form-encoded as "+".
		_loggingService.logClientEvent("issue-7", LoggingService.ClientEvent.ViewerManifestError, "404",
				LoggingService.ClientEventErrorType.failureResponse, "manifest missing");
		waitFor("the event", 5000, () -> server.requests.stream().anyMatch(r -> r.startsWith(
				"GET /loggingservice/logClientEvent?clientId=") && r.contains("accountId=sample-account-0001&issueId=issue-7"
				+ "&code=ViewerManifestError&description=") && r.endsWith("&data=manifest+missing")));
	}

	@Test
	public void aVersionOneDatabaseIsMigratedWhenFirstOpened() throws Exception {
		SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("jp.co.sylalio.bepal.android.db", 0, null);
		// Columns shared by both part tables; they are appended to the article columns and make up
		// the whole otherfoliopart table.
		String part = "`id` VARCHAR, `folioId` VARCHAR, `section` VARCHAR, `downloadSize` BIGINT, `uncompressedSize` BIGINT, "
				+ "`md5` VARCHAR, `downloadPriority` VARCHAR, `currentServerVersion` INTEGER, `installedVersion` INTEGER, "
				+ "`isInstalled` SMALLINT, `currentStateChangingOperation` VARCHAR, `tempFile` BLOB, `localStorageId` VARCHAR, `localRoot` BLOB";
		old.execSQL("CREATE TABLE `article` (`articleScrollPosition` BLOB, `orientations` VARCHAR, `title` VARCHAR, `description` TEXT, "
				+ "`author` VARCHAR, `kicker` VARCHAR, `hasPhoto` SMALLINT, `hasVideo` SMALLINT, `hasAudio` SMALLINT, `hasSlideshow` SMALLINT, "
				+ "`isAdvertisement` SMALLINT, `hideFromToc` SMALLINT, `portraitPages` INTEGER, `landscapePages` INTEGER, "
				+ "`portraitSmoothScrolling` SMALLINT, `landscapeSmoothScrolling` SMALLINT, `targetDimensions` BLOB, `formatVersion` BLOB, "
				+ "`targetViewerVersion` BLOB, `portraitThumbnail` VARCHAR, `landscapeThumbnail` VARCHAR, `tocThumbnail` VARCHAR, "
				+ "`lastUpdated` VARCHAR, `alwaysDisplayOverlays` SMALLINT, `enableZooming` SMALLINT, `collectionData` TEXT, `index` INTEGER, " + part + ")");
		old.execSQL("CREATE TABLE `otherfoliopart` (" + part + ")");
		// Exists only so that the migration can be seen dropping it.
		old.execSQL("CREATE TABLE `partdownload` (`id` VARCHAR)");
		old.execSQL("CREATE TABLE `folio` (`id` VARCHAR, `formatVersion` BLOB, `targetViewerVersion` BLOB, `orientation` VARCHAR, "
				+ "`isRightBinding` SMALLINT, `targetDimensions` BLOB, `date` VARCHAR, `lastUpdated` VARCHAR, `magazineTitle` VARCHAR, "
				+ "`folioNumber` VARCHAR, `description` TEXT, `issueTitle` VARCHAR, `subpath` VARCHAR, `filter` VARCHAR, `coverDate` VARCHAR, "
				+ "`productId` VARCHAR, `isFree` SMALLINT, `hasSections` SMALLINT, `distributionState` VARCHAR, `landscapePreviewVersion` INTEGER, "
				+ "`portraitPreviewVersion` INTEGER, `issueId` VARCHAR, `price` VARCHAR, `entitlementType` VARCHAR, `subscriberId` VARCHAR, "
				+ "`subscriberType` VARCHAR, `downloadSize` BIGINT, `isViewable` SMALLINT, `scrollPosition` BLOB, `currentServerVersion` INTEGER, "
				+ "`installedVersion` INTEGER, `isInstalled` SMALLINT, `currentStateChangingOperation` VARCHAR, `tempFile` BLOB, "
				+ "`localRoot` BLOB, `localStorageId` VARCHAR)");
		// localStorageId becomes the article key after migration, so queryForId("p1") finds this
		// row.
		old.execSQL("INSERT INTO `article` (`id`, `folioId`, `index`, `title`, `localStorageId`) VALUES ('a1', 'l1', 0, 'Opening', 'p1')");
		old.execSQL("INSERT INTO `otherfoliopart` (`id`, `folioId`, `localStorageId`) VALUES ('cover', 'l1', 'p2')");
		// Three cases: a free folio with no entitlement, a bought folio that is installed, and a
		// bought one with installedVersion -1.
		old.execSQL("INSERT INTO `folio` (`id`, `isFree`, `entitlementType`, `installedVersion`, `localStorageId`) VALUES "
				+ "('free', 1, NULL, 1, 'l1'), ('bought', 0, 'purchase', 2, 'l2'), ('not-installed', 0, 'purchase', -1, 'l3')");
		// Marked as version 1 so that opening it later runs every upgrade from 1 on.
		old.setVersion(1);
		old.close();

		Map<String, String> types = new HashMap<String, String>();
		// The first DAO query opens the database through the app and triggers the migration.
		for (Folio folio : Folio.getDao().queryForAll()) {
			types.put(folio.getId(), folio.getDownloadEntitlementType());
		}
		// Free gets "free", the installed purchase keeps "purchase", and the folio that is not
		// installed gets null.
		assertEquals("free", types.get("free"));
		assertEquals("purchase", types.get("bought"));
		assertNull(types.get("not-installed"));
		assertEquals(3, types.size());
		assertEquals("Opening", Article.getDao().queryForId("p1").getTitle());
		assertEquals("cover", OtherFolioPart.getDao().queryForId("p2").getId());
		SQLiteDatabase db = RuntimeEnvironment.getApplication().openOrCreateDatabase("jp.co.sylalio.bepal.android.db", 0, null);
		// The sql column of sqlite_master holds each table's CREATE statement, which is searched
		// for the new primary key.
		try (Cursor tables = db.rawQuery("SELECT `name`, `sql` FROM `sqlite_master` WHERE `type` = 'table'", null)) {
			Map<String, String> sql = new HashMap<String, String>();
			while (tables.moveToNext()) {
				sql.put(tables.getString(0), tables.getString(1));
			}
			assertFalse(sql.containsKey("partdownload"));
			assertTrue(sql.get("article").contains("PRIMARY KEY (`localStorageId`)"));
			assertTrue(sql.get("otherfoliopart").contains("PRIMARY KEY (`localStorageId`)"));
		}
		// The migration ends at version 5.
		assertEquals(5, db.getVersion());
	}
}

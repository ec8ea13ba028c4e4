/*
 * Drives the native library screen end to end against the stub fulfilment server. The helpers come
 * from the base class: startLibrary opens LibraryActivity, cover and state find a cover by folio
 * number and read its state label, and download installs a folio. Tests click covers, menu items
 * and dialog buttons, then check Folio model state, files under the folio root, request counts and
 * cover labels. server.fulfillment.holdParts keeps article parts from being served, so a download
 * stays in progress long enough to observe, pause or cancel it.
 */
package jp.co.sylalio.bepal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.Arrays;

import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.library.CoverView;
import jp.co.sylalio.bepal.android.library.operation.OperationState;
import jp.co.sylalio.bepal.android.library.settings.SettingsActivity;
import jp.co.sylalio.bepal.android.model.Folio;

/** The library screen's jobs, each from the launcher screen against the stub fulfilment server. */
public class LibraryJobsTest extends LibraryScreenTestBase {

	@Test
	public void showsOneCoverPerFolioNewestFirstWithTitlePreviewAndState() throws Exception {
		// The same 3 is passed in every test that expects the full library. Its meaning is left to
		// the base class.
		startLibrary(3);
		for (CoverView cover : covers()) {
			assertEquals("Sample Magazine", text(cover, R.id.cover_title));
			// Previews load asynchronously, so each cover's image is polled separately.
			waitFor("preview", 5000, () -> ((ImageView) cover.findViewById(R.id.cover_image)).getDrawable() != null);
		}
		// Covers are ordered newest folio number first.
		assertEquals(Arrays.asList("2014-08", "2014-07", "2014-06"),
				Arrays.asList(text(covers().get(0), R.id.cover_subtitle), text(covers().get(1), R.id.cover_subtitle), text(covers().get(2), R.id.cover_subtitle)));
		// A free folio's label offers Download, while a paid one shows its price.
		assertEquals("Download", state("2014-06"));
		assertEquals("¥400", state("2014-07"));
	}

	@Test
	public void downloadsAFreeFolioWithProgressOnTheCoverAndInANotification() throws Exception {
		startLibrary(3);
		// Held before the click so the progress bar and notification can be seen mid-download.
		server.fulfillment.holdParts = true;
		cover("2014-06").performClick();
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		// Waits for all three together: the cover's progress bar, a notification with id 0, and at
		// least one article request.
		waitFor("progress", 5000, () -> cover("2014-06").findViewById(R.id.cover_progress).getVisibility() == View.VISIBLE
				&& shadowOf(notifications).getNotification(0) != null && count("/articles/") > 0);
		assertEquals("Pause", state("2014-06"));
		server.fulfillment.holdParts = false;
		Folio folio = folio("f0001");
		// Installed with no operation left means the download, including its completion report, is
		// over.
		waitFor("installed", 10000, () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);

		assertTrue(folio.isViewable());
		assertTrue(new File(folio.getRoot(), "raster/Folio.xml").isFile());
		assertTrue(new File(folio.getRoot(), "media/video.mp4").isFile());
		assertTrue(new File(folio.getRoot(), "HTMLResources/style.css").isFile());
		assertEquals(1, count("/issues/f0001/catalog/v2/1"));
		// Completion is reported exactly once, with a nonce in the query.
		assertEquals(1, count("/issues/f0001/issueDownloadComplete?nonce="));
		assertEquals("Read", state("2014-06"));
		// When the download finishes, the progress bar is GONE rather than INVISIBLE.
		assertEquals(View.GONE, cover("2014-06").findViewById(R.id.cover_progress).getVisibility());
		assertEquals(activity.getString(R.string.notification_donwloaded),
				shadowOf(shadowOf(notifications).getNotification(0)).getContentText());
	}

	@Test
	public void pausesResumesAndCancelsADownload() throws Exception {
		startLibrary(3);
		server.fulfillment.holdParts = true;
		cover("2014-06").performClick();
		Folio folio = folio("f0001");
		waitFor("download under way", 5000, () -> count("/issues/f0001/articles/") > 0 && "Pause".equals(state("2014-06")));
		// Clicking the cover of a downloading folio pauses it, and clicking it again resumes it.
		cover("2014-06").performClick();
		waitFor("paused", 5000, () -> folio.getCurrentStateChangingOperation().getState() == OperationState.PAUSED && "Resume".equals(state("2014-06")));
		server.fulfillment.holdParts = false;
		cover("2014-06").performClick();
		waitFor("installed", 10000, () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
		assertEquals("Read", state("2014-06"));

		server.fulfillment.holdParts = true;
		cover("2014-08").performClick();
		Folio other = folio("f0003");
		waitFor("download under way", 5000, () -> count("/issues/f0003/articles/") > 0);
		// A long click on a downloading folio cancels it. On an installed folio, the same long
		// click archives it.
		assertTrue(cover("2014-08").performLongClick());
		waitFor("cancelled", 5000, () -> other.getCurrentStateChangingOperation() == null);
		assertFalse(other.isInstalled() || other.isViewable());
		assertEquals("Download", state("2014-08"));
	}

	@Test
	public void archivesAnInstalledFolioKeepingItInTheLibrary() throws Exception {
		startLibrary(3);
		// Returns the model folio once the base class's download has installed it.
		Folio folio = download("f0003", "2014-08");
		File root = folio.getRoot();
		assertTrue(new File(root, "rb1").isDirectory());
		assertTrue(cover("2014-08").performLongClick());
		waitFor("archived", 5000, () -> !folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
		assertFalse(new File(root, "rb1").exists());
		assertEquals(3, covers().size());
		assertEquals("Download", state("2014-08"));
	}

	@Test
	public void updatesAFolioWhoseServerVersionChanged() throws Exception {
		startLibrary(3);
		Folio folio = download("f0001", "2014-06");
		publish(new String[] { "//folio[@id='f0001']", "serverVersion", "2" },
				new String[] { "//folio[@id='f0001']/section", "serverVersion", "2" },
				new String[] { "//folio[@id='f0001']//article[@id='raster']", "serverVersion", "2" });
		// Pausing and resuming the activity triggers a library refresh, which finds the new server
		// version.
		controller.pause().resume();
		waitFor("update offered", 5000, () -> "Update".equals(state("2014-06")));
		cover("2014-06").performClick();
		waitFor("updated", 10000, () -> folio.getCurrentStateChangingOperation() == null && "Read".equals(state("2014-06")));
		assertTrue(folio.isInstalled() && folio.isViewable());
		assertFalse(folio.canUpdate());
		assertEquals(1, count("/issues/f0001/articles/raster/2"));
		// The unchanged pdf article is fetched only once, by the first download, and not again by
		// the update.
		assertEquals(1, count("/issues/f0001/articles/pdf/"));
		assertTrue(new File(folio.getRoot(), "raster/Folio.xml").isFile());
	}

	/** Legacy graphics: the viewer's native file decoding needs java.io opened to Robolectric. */
	@Test
	@GraphicsMode(GraphicsMode.Mode.LEGACY)
	public void opensADownloadedFolioAutomaticallyWhenSetAndOnTap() throws Exception {
		startLibrary(3);
		// Set before downloading so the folio opens on its own when the download completes.
		setting("AutoOpenFolioAfterDownload", "true");
		download("f0001", "2014-06");
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("f0001", open.getStringExtra("folioId"));

		cover("2014-06").performClick();
		open = shadowOf(activity).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("f0001", open.getStringExtra("folioId"));
		// The viewer shows the downloaded first article with its overlays.
		FolioActivity viewer = Robolectric.buildActivity(FolioActivity.class, open).setup().get();
		// The viewer builds overlays asynchronously, so the test polls for the raster image
		// overlay.
		waitFor("the first article's image overlay", 10000, () -> findView(viewer.getWindow().getDecorView(), overlayId("raster-image")) != null);
	}

	@Test
	public void asksBeforeLoadingAndBeforeDownloadingOnAMeteredNetwork() throws Exception {
		// Set before the activity starts, so even the first library load waits for the
		// metered-network prompt.
		network(ConnectivityManager.TYPE_MOBILE, true);
		controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		activity = controller.get();
		fragment = (NativeLibraryFragment) activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
		String loadMessage = activity.getString(R.string.preferences_metered_network_dialog_message);
		waitFor("library prompt", 5000, () -> alert(loadMessage) != null);
		// A rotation while the prompt is open asks again on the new screen.
		AlertDialog beforeRotation = alert(loadMessage);
		// Recreating destroys the old activity, so activity and fragment are looked up again. The
		// wait requires a new dialog, not the old one.
		controller.recreate();
		activity = controller.get();
		fragment = (NativeLibraryFragment) activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
		waitFor("library prompt after rotation", 5000, () -> alert(loadMessage) != null && alert(loadMessage) != beforeRotation);
		// No issues request is made before the prompt is answered.
		assertEquals(0, count("/fulfillment/issues?"));
		alert(loadMessage).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		waitFor("library", 10000, () -> covers().size() == 3);
		// Confirming the load prompt with the positive button stores nothing under this key. The
		// neutral button in the download prompt below stores true.
		assertNull(fragment._preferencesService.getBoolean(2131296257));

		cover("2014-06").performClick();
		String downloadMessage = activity.getString(R.string.Download_restriction_message);
		waitFor("download prompt", 5000, () -> alert(downloadMessage) != null);
		// Nothing is fetched from the catalog until the download prompt is answered.
		assertEquals(0, count("/catalog/"));
		alert(downloadMessage).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		Folio folio = folio("f0001");
		waitFor("installed", 10000, () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
		assertTrue(fragment._preferencesService.getBoolean(2131296257));
	}

	@Test
	public void refreshesOnReconnectAfterAFailedUpdateAndOnResumeKeeps304sList() throws Exception {
		// The outage makes the first library update fail, so the library starts with no covers.
		server.fulfillment.outage = true;
		startLibrary(0);
		assertEquals(1, count("/fulfillment/issues?"));
		server.fulfillment.outage = false;
		network(ConnectivityManager.TYPE_WIFI, false);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Runs the queued broadcast handling, so the unchanged count shows no retry while the
		// network is down.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, count("/fulfillment/issues?"));
		network(ConnectivityManager.TYPE_WIFI, true);
		activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
		// Reconnecting retries the failed update on its own.
		waitFor("library after reconnecting", 10000, () -> covers().size() == 3);

		// The stub's counter of not-modified answers. The resume refresh must add exactly one, and
		// the three covers must remain.
		int notModified = server.fulfillment.notModified.get();
		controller.pause().resume();
		waitFor("refresh on resume", 5000, () -> server.fulfillment.notModified.get() == notModified + 1
				&& fragment._libraryModel.getCurrentStateChangingOperation() == null);
		// Three issues requests: the failed one, the one on reconnect, and the one on resume.
		assertEquals(3, count("/fulfillment/issues?"));
		assertEquals(3, covers().size());
		assertEquals("Download", state("2014-06"));
	}

	@Test
	public void menuOpensTheSettingsScreenWhoseSwitchesAreTheKeysTheLibraryReads() throws Exception {
		startLibrary(3);
		shadowOf(activity).clickMenuItem(R.id.settings);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
		SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
		ListView list = settings.getListView();
		// The settings list has exactly two switches. Clicking each one turns on its key in the
		// fragment's preferences service.
		assertEquals(2, list.getAdapter().getCount());
		shadowOf(list).performItemClick(0);
		shadowOf(list).performItemClick(1);
		assertTrue(fragment._preferencesService.getBoolean(2131296257));
		assertTrue(fragment._preferencesService.getBoolean(2131296256));
	}

	@Test
	public void menuShowsTheAboutDialog() throws Exception {
		startLibrary(3);
		shadowOf(activity).clickMenuItem(R.id.about);
		AlertDialog about = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(about.isShowing());
		// The about text includes the viewer version in its compact form.
		assertEquals("Magazine Reader\n\nv" + MainApplication.VIEWER_VERSION.toCompactString(), shadowOf(about).getMessage().toString());
	}

	@Test
	public void menuOpensThePrivacyPolicyInTheBrowser() throws Exception {
		browserFor("http://127.0.0.1:8765/privacy");
		startLibrary(3);
		shadowOf(activity).clickMenuItem(R.id.privacy_policy);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		// The privacy policy opens as a plain VIEW intent for the registered URL.
		assertEquals("http://127.0.0.1:8765/privacy", started.getDataString());
	}

	@Test
	public void signInMenuItemIsTitledSignInWhileSignedOut() throws Exception {
		startLibrary(3);
		MenuItem signIn = shadowOf(activity).getOptionsMenu().findItem(R.id.sign_in);
		assertTrue(signIn.isVisible());
		// While signed out, the item is visible and titled with the sign-in label.
		assertEquals(activity.getString(R.string.lbl_sign_in), signIn.getTitle().toString());
	}
}

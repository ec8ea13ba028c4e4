/*
 * Checks through the library screen that a download fails with the right alert when a published
 * part's md5 differs or the folio needs a newer viewer, and that a catalog refresh keeps the list
 * on a 304 reply but replaces it when the published catalog changes. Each test edits the stub's
 * published catalog, starts the library and drives covers, then waits on the folio's operation or
 * the fragment's model.
 */
package jp.co.sylalio.bepal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

import jp.co.sylalio.bepal.android.library.operation.OperationState;
import jp.co.sylalio.bepal.android.model.Folio;

/** The failures the library's jobs rest on, against the stub fulfilment server. */
public class FulfilmentErrorPathsTest extends LibraryScreenTestBase {

	@Test
	public void aPartWhoseMd5DiffersFailsTheDownloadWithItsMessage() throws Exception {
		// Publishes an md5 for the raster article of f0001 that differs from its part's.
		publish(new String[] { "//folio[@id='f0001']//article[@id='raster']", "md5", "00000000000000000000000000000000" });
		startLibrary(3);
		cover("2014-06").performClick();
		Folio folio = folio("f0001");
		assertEquals(activity.getString(R.string.download_error_invalid_md5), failure(folio));
		assertFalse(folio.isInstalled() || folio.isViewable());
		// No completion is reported for the failed download, and its cover offers to resume.
		assertEquals(0, count("/issueDownloadComplete"));
		assertEquals("Resume", state("2014-06"));
	}

	@Test
	public void aFolioTooNewForThisViewerIsNotDownloaded() throws Exception {
		publish(new String[] { "//folio[@id='f0003']", "targetViewerVersion", "99.0.0" });
		startLibrary(3);
		cover("2014-08").performClick();
		Folio folio = folio("f0003");
		assertEquals(activity.getString(R.string.download_error_app_version_not_supported), failure(folio));
		assertFalse(folio.isInstalled());
		// The version is checked before the folio's catalog is ever fetched.
		assertEquals(0, count("/issues/f0003/catalog"));
	}

	/** Waits for the folio's download to fail and returns the message of the alert shown. */
	private String failure(Folio folio) throws Exception {
		// Waits up to ten seconds for the operation to reach FAILED and for an alert to be
		// showing; the message is then read from the latest alert.
		waitFor("failed download", 10000, () -> folio.getCurrentStateChangingOperation() != null
				&& folio.getCurrentStateChangingOperation().getState() == OperationState.FAILED
				&& ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
		return shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void theListIsKeptOn304AndReplacedWhenTheCatalogChanges() throws Exception {
		startLibrary(3);
		Folio kept = download("f0001", "2014-06");
		controller.pause().resume();
		// The resume makes the app ask for the catalog again; after the stub's 304 and with no
		// operation left running, all 3 covers stay.
		waitFor("304", 5000, () -> server.fulfillment.notModified.get() > 0 && fragment._libraryModel.getCurrentStateChangingOperation() == null);
		assertEquals(3, covers().size());
		publish(new String[] { "//folio[@id='f0003']", "distributionState", "disabled" },
				new String[] { "//folio[@id='f0001']", "distributionState", "disabled" });
		controller.pause().resume();
		// Two folios are disabled yet 2 of the 3 covers remain: f0003 is gone, while the
		// downloaded f0001 stays as the same object, still viewable, with its files on disk.
		waitFor("new list", 5000, () -> covers().size() == 2 && fragment._libraryModel.getCurrentStateChangingOperation() == null);
		assertNull(folio("f0003"));
		assertTrue(kept == folio("f0001") && kept.isViewable());
		assertTrue(new File(kept.getRoot(), "raster/Folio.xml").isFile());
	}
}

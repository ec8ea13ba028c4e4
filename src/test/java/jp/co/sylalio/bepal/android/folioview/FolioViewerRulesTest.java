/*
 * Covers the rules the viewer rests on rather than single reading paths. These are folios that
 * cannot be opened, right-bound reading order under navto: URIs, which articles zoom on a double
 * tap, and a new intent for the same or for another folio. Each test drives FolioActivity through
 * Robolectric controllers and checks the page shown with assertShown, using article/page names
 * such as rb1/2.
 */
package jp.co.sylalio.bepal.android.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.content.CrossfadeView;
import jp.co.sylalio.bepal.android.content.HtmlAssetView;
import jp.co.sylalio.bepal.android.folioview.view.ScrollView2D;

/** The rules and error paths the viewer's jobs rest on. */
public class FolioViewerRulesTest extends ViewerTestBase {

	@Test
	public void aFolioThatCannotBeShownClosesTheViewer() throws Exception {
		// Each intent below is a case the viewer cannot show: a folio not downloaded, an unknown
		// id, a directory with no folio manifest, a manifest that fails to parse, and no extras at
		// all; each must end with the activity finishing within five seconds.
		startLibrary(3);
		Intent paidNotDownloaded = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folioId", "f0002");
		Intent unknown = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class).putExtra("folioId", "f9999");
		// folio_dir is given as a Uri here and as a String path in the next case.
		Intent noFolioXml = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
				.putExtra("folio_dir", Uri.fromFile(new File("stubs/data/folios").getAbsoluteFile()));
		Intent brokenFolioXml = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
				.putExtra("folio_dir", new File("src/test/resources/folio/a1").getAbsolutePath()).putExtra("folio_manifest", "Broken.xml");
		Intent noExtras = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class);
		for (Intent intent : new Intent[] {paidNotDownloaded, unknown, noFolioXml, brokenFolioXml, noExtras}) {
			// (the broken article is found by the parse that follows the opening)
			ActivityController<FolioActivity> viewer = Robolectric.buildActivity(FolioActivity.class, intent).create();
			// Only create() runs, so the decision to finish comes from the opening work itself,
			// which may end after create returns; hence a wait instead of an immediate check.
			waitFor("closing with " + intent.getExtras(), 5000, () -> viewer.get().isFinishing());
			// Each viewer is destroyed before the next case starts.
			viewer.destroy();
		}
	}

	@Test
	public void rightBoundFolioCountsArticlesAndPagesInReadingOrder() throws Exception {
		open(libraryIntent("f0003"));
		ListView toc = (ListView) viewer.findViewById(R.id.drawer_list);
		// In the right-bound folio the first row of the contents is the first article in reading
		// order.
		assertEquals("Right-bound article one", ((TextView) toc.getChildAt(0).findViewById(R.id.tocItemTitle)).getText());

		// From rb1/1, last goes to rb2 and back returns to it, next#1 opens page index 1 of the
		// next article, relative/1 opens article index 1, and both #last and #1.5 land on rb1's
		// second page. current#previous moves one page back within the article.
		navigation().handleNavToUri(Uri.parse("navto://relative/last"));
		assertShown("rb2/1");
		navigation().handleNavToUri(Uri.parse("navto://relative/first"));
		assertShown("rb1/1");
		shadowOf(viewer).clickMenuItem(R.id.back_button);
		assertShown("rb2/1");
		navigation().handleNavToUri(Uri.parse("navto://relative/first"));
		assertShown("rb1/1");
		navigation().handleNavToUri(Uri.parse("navto://relative/next#1"));
		assertShown("rb2/2");
		navigation().handleNavToUri(Uri.parse("navto://relative/previous"));
		assertShown("rb1/1");
		navigation().handleNavToUri(Uri.parse("navto://relative/1"));
		assertShown("rb2/1");
		navigation().handleNavToUri(Uri.parse("navto://rb1#last"));
		assertShown("rb1/2");
		navigation().handleNavToUri(Uri.parse("navto://rb1#1.5"));
		assertShown("rb1/2");
		navigation().handleNavToUri(Uri.parse("navto://relative/current#previous"));
		assertShown("rb1/1");

		// What the folio does not hold is ignored.
		for (String uri : new String[] {"navto://rb9", "navto://rb1#2", "navto://relative/2",
				"navto://relative/previous", "http://rb2", "navto://relative/sideways"}) {
			navigation().handleNavToUri(Uri.parse(uri));
			assertShown("rb1/1");
		}
	}

	@Test
	public void pagedArticlesZoomOnADoubleTapButWebPagesDoNot() throws Exception {
		open(libraryIntent("f0001"));
		navigation().handleNavToUri(Uri.parse("navto://pdf"));
		assertShown("pdf/1");
		CrossfadeView pdfPage = find(viewer.getWindow().getDecorView(), CrossfadeView.class, "PDF pages, page 1");
		int width = pdfPage.getWidth();
		// A double tap at the same point doubles the PDF page's width, allowing 2 pixels, and a
		// second one restores the exact width.
		doubleTap(250, 380);
		assertEquals(2 * width, pdfPage.getWidth(), 2);
		doubleTap(250, 380);
		assertEquals(width, pdfPage.getWidth());

		navigation().handleNavToUri(Uri.parse("navto://html"));
		assertShown("html");
		// The HTML content is the ScrollView2D two parents above the HtmlAssetView; after a pinch
		// and then a double tap its width is unchanged, so neither gesture zooms web pages.
		View content = ((ScrollView2D) find(viewer.getWindow().getDecorView(), HtmlAssetView.class, null).getParent().getParent()).getContentView();
		int htmlWidth = content.getWidth();
		pinch(160, 200, 80, 240);
		doubleTap(250, 380);
		assertEquals(htmlWidth, content.getWidth());
	}

	@Test
	public void anotherFolioInANewIntentReplacesTheOneShownButTheSameOneStays() throws Exception {
		open(libraryIntent("f0001"));
		navigation().handleNavToUri(Uri.parse("navto://media"));
		assertShown("media/1");
		FolioActivity first = viewer;
		// A copy of the same folio's intent keeps the same activity instance and its page.
		viewerController.newIntent(new Intent(first.getIntent()));
		settle();
		assertSame(first, viewerController.get());
		assertShown("media/1");

		viewerController.pause();
		Intent other = libraryIntent("f0003");
		// Another folio arrives while the viewer is paused; the activity takes it as its own
		// intent and, once resumed, is created again as a new instance.
		viewerController.newIntent(other).resume();
		assertSame(other, first.getIntent());
		// Android relaunches an activity with the intent it holds; Robolectric's controller with the one
		// it was built with, so it is handed the new one.
		ReflectionHelpers.setField(viewerController, "intent", other);
		settle();
		viewer = viewerController.get();
		// The new instance shows the other folio's first page in reading order and is not
		// finishing.
		assertNotSame(first, viewer);
		assertFalse(viewer.isFinishing());
		assertShown("rb1/1");
	}
}

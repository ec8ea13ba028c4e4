/*
 * Opens the downloaded sample folio in the viewer, moves it to its HTML article and checks the
 * messages the app sends to that page through the BridgePage shadow, which records every input
 * call. htmlArticle waits for the folio's operations to empty before it starts the bridge, so the
 * app's first messages already see the parse finished. Each test then groups the recorded messages
 * by path and merges their updates. The folio data calls are read back right after they are sent,
 * with no wait between.
 */
package jp.co.sylalio.bepal.android.jsapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.co.sylalio.bepal.android.content.HtmlAssetView;
import jp.co.sylalio.bepal.android.folioview.ViewerTestBase;

/** The reading bridge of a trusted HTML article in the viewer, driven as the article's script drives it. */
@Config(shadows = BridgePage.class)
public class ReadingApiTest extends ViewerTestBase {

	/** The downloaded sample folio open at its trusted HTML article (the third of four), whose bridge has started. */
	private BridgePage htmlArticle() throws Exception {
		open(libraryIntent("f0001"));
		// The navto URI moves the viewer to the article named html; assertShown then waits until a
		// web view lies under the sample point.
		navigation().handleNavToUri(Uri.parse("navto://html"));
		assertShown("html");
		// The viewer's parse of the folio (a transaction on it) ends on its own thread.
		waitFor("the parse to end", 5000, () -> folio().getCurrentOperations().isEmpty());
		BridgePage page = BridgePage.of(find(viewer.getWindow().getDecorView(), HtmlAssetView.class, null));
		// The bridge interface must be the reading mediator, the kind of bridge this test drives.
		assertTrue(page.getJavascriptInterface("_adobedps_native_bridge") instanceof ReadingApiMediator);
		page.start("Reading");
		// start sends BridgeInitialized and then ReadingAPIReady; the wait ends as soon as any
		// first message is recorded.
		waitFor("init", 1000, () -> !page.received.isEmpty());
		return page;
	}

	@Test
	public void readingServiceGivesTheCurrentFolio() throws Exception {
		BridgePage page = htmlArticle();
		List<String> paths = new ArrayList<String>();
		for (JSONObject message : page.received) {
			paths.add(message.getString("path"));
		}
		// The first messages come one per service, in this order; a change in the order the app
		// announces its services fails here.
		assertEquals(Arrays.asList("readingService", "transactionManager", "dialogService", "deviceService",
				"configurationService", "analyticsService", "folioDataService"), paths);
		// merged folds every update for readingService in order, so a later value for a key
		// replaces an earlier one.
		JSONObject folio = page.merged("readingService").getJSONObject("currentFolio");
		assertEquals("f0001", folio.getString("id"));
		assertEquals("2014-06", folio.getString("folioNumber"));
		assertEquals(1000, folio.getInt("state"));
		assertTrue(folio.getBoolean("isViewable"));
		// The viewer's parse of the folio has ended; no transaction is left on it.
		assertEquals(0, folio.getJSONArray("currentTransactions").length());
	}

	@Test
	public void folioDataCallsAnswerWithTheArticlesAndThePosition() throws Exception {
		BridgePage page = htmlArticle();
		// Before any call, the folio data service's model holds only the two totals.
		assertEquals("{\"totalArticlesInFolio\":4,\"totalArticlesInSection\":4}", page.merged("folioDataService").toString());
		page.act("Reading", "call", "folioDataService", "{\"method\":\"getTotalArticlesInSection\",\"callbackId\":1}");
		page.act("Reading", "call", "folioDataService", "{\"method\":\"getArticleMetaData\",\"relativeIndex\":-1,\"callbackId\":2}");
		page.act("Reading", "call", "folioDataService", "{\"method\":\"getArticleMetaData\",\"relativeIndex\":1,\"callbackId\":3}");
		page.act("Reading", "call", "folioDataService", "{\"method\":\"getArticleMetaData\",\"relativeIndex\":2,\"callbackId\":4}");
		page.act("Reading", "call", "folioDataService", "{\"method\":\"getArticlePosition\",\"callbackId\":5}");
		// The first message is the initial one at index 0, so the five calls are answered at
		// indexes 1 to 5.
		List<JSONObject> answers = page.at("folioDataService");
		assertEquals(6, answers.size());
		assertEquals("{\"totalArticlesInSection\":4,\"status\":1,\"callbackId\":1}", answers.get(1).getJSONObject("update").toString());
		// The open article is the third of four (index 2), so relativeIndex -1 is the PDF article,
		// +1 the Media article, and +2 would be index 4, past the last, which gives the error in
		// answer 4.
		JSONObject previous = answers.get(2).getJSONObject("update");
		assertEquals("PDF pages", previous.getString("title"));
		assertEquals("PDF", previous.getString("kicker"));
		assertEquals(Uri.fromFile(new java.io.File(folio().getRoot(), "pdf/toc.png")).toString(), previous.getString("articleTOCPreviewURL"));
		JSONObject next = answers.get(3).getJSONObject("update");
		assertEquals("Media", next.getString("title"));
		assertTrue(next.getBoolean("isHorizontalSwipeOnly"));
		assertEquals("{\"status\":0,\"callbackId\":4,\"errorCode\":0,\"errorMessage\":\"Relative index value is not in range\"}",
				answers.get(4).getJSONObject("update").toString());
		assertEquals("{\"currentIndexInFolio\":2,\"currentIndexInSection\":2,\"currentPageNumber\":0,\"totalPageCount\":1,\"status\":1,\"callbackId\":5}",
				answers.get(5).getJSONObject("update").toString());
	}
}

/*
 * Checks that folios, with their articles, sections and other parts, and subscriptions written
 * through the injected factory come back from the database after an app restart, change in place
 * on update and disappear on unpersist, and that Folio.xml files are parsed into the expected
 * structure. Each database test injects from the app, builds descriptors with part and folio,
 * persists them, then calls restartAndReload, which restarts the app, injects again and looks up
 * folio f1 in a fresh library, so every later assertion reads what was stored rather than the
 * objects in memory.
 */
package jp.co.sylalio.bepal.android.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.net.Uri;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import dagger.Module;
import jp.co.sylalio.bepal.android.AppTestBase;
import jp.co.sylalio.bepal.android.foliomodel.HyperlinkOverlay;
import jp.co.sylalio.bepal.android.foliomodel.PdfAsset;
import jp.co.sylalio.bepal.android.foliomodel.RasterAsset;
import jp.co.sylalio.bepal.android.foliomodel.Tile;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioReaderException;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.purchasing.Receipt;

/** Folios, their parts and subscriptions in the database, and Folio.xml. */
public class ModelTest extends AppTestBase {
	/**
	 * The empty module only names this test as an injection target; complete = false lets its
	 * dependencies come from the app's graph.
	 */
	@Module(injects = ModelTest.class, complete = false)
	static class Graph {
	}

	@Inject FolioFactory _factory;
	@Inject LibraryModel _library;
	@Inject FolioXmlReader _reader;

	/**
	 * index may be null, as for the cover in the first test; such a part is expected outside
	 * getArticles but still in the parts map and the empty-named section.
	 */
	private static ArticleDescriptor part(String id, Integer index, String section, int version) {
		ArticleDescriptor descriptor = new ArticleDescriptor();
		descriptor.id = id;
		descriptor.index = index;
		descriptor.section = section;
		descriptor.serverVersion = version;
		return descriptor;
	}

	/**
	 * Every folio built here has id f1, the key restartAndReload looks up; the parts are copied
	 * into a new ArrayList.
	 */
	private static FolioDescriptor folio(String title, int version, ArticleDescriptor... parts) {
		FolioDescriptor descriptor = new FolioDescriptor();
		descriptor.id = "f1";
		descriptor.magazineTitle = title;
		descriptor.serverVersion = version;
		descriptor.articleDescriptors = new ArrayList<ArticleDescriptor>(Arrays.asList(parts));
		return descriptor;
	}

	/**
	 * restartApp replaces the app, so the fields must be injected again before the library is
	 * read; the folio returned is a new object.
	 */
	private Folio restartAndReload() throws Exception {
		restartApp();
		injectFromApp(new Graph());
		return _library.getFolios().get("f1");
	}

	private static List<String> ids(List<Article> articles) {
		List<String> ids = new ArrayList<String>();
		for (Article article : articles) {
			ids.add(article.getId());
		}
		return ids;
	}

	@Test
	public void foliosPartsAndSubscriptionsAreStoredReloadedUpdatedAndDeleted() throws Exception {
		injectFromApp(new Graph());
		// Parts are given out of order (a2 at index 1, a1 at 0, cover with no index); after the
		// reload the articles come back ordered by index as a1, a2, while all three count among
		// the parts.
		Folio folio = _factory.createFolio(folio("Sample", 1,
				part("a2", 1, "features", 1), part("a1", 0, null, 1), part("cover", null, null, 1)));
		folio.persist();
		_factory.createSubscription(new Receipt("{\"productId\":\"sub.monthly\",\"purchaseToken\":\"t1\"}", "s")).persist();

		Folio reloaded = restartAndReload();
		assertNotSame(folio, reloaded);
		assertEquals("Sample", reloaded.getMagazineTitle());
		assertEquals(Arrays.asList("a1", "a2"), ids(reloaded.getArticles()));
		assertEquals(3, reloaded.getPartsMap().size());
		assertTrue(reloaded.getSections().get("features").getPartsMap().containsKey("a2"));
		// A part with no section is filed under the empty section key.
		assertTrue(reloaded.getSections().get("").getPartsMap().containsKey("cover"));
		Subscription subscription = _library.getSubscriptions().values().iterator().next();
		assertEquals("sub.monthly", subscription.getProductId());

		// Updated in place: the same rows change, none is added.
		assertTrue(reloaded.updateWith(reloaded.modificationKey, folio("Renamed", 2,
				part("a1", 0, null, 2), part("a2", 1, "features", 1), part("a3", 2, "features", 1), part("cover", null, null, 1))));
		// The update raises a1 to version 2 and adds a3; persisting it must rewrite the existing
		// rows, as the counts below check.
		reloaded.persist();
		// Same product with a new token, so the subscription must stay one row.
		assertTrue(subscription.updateWith(subscription.modificationKey,
				new Receipt("{\"productId\":\"sub.monthly\",\"purchaseToken\":\"t2\"}", "s")));
		subscription.persist();
		reloaded = restartAndReload();
		assertEquals("Renamed", reloaded.getMagazineTitle());
		assertEquals(2, reloaded.getCurrentServerVersion());
		assertEquals(Arrays.asList("a1", "a2", "a3"), ids(reloaded.getArticles()));
		assertEquals(2, reloaded.getArticles().get(0).getCurrentServerVersion());
		assertEquals(1, _library.getFolios().size());
		assertEquals(1, Subscription.getDao().countOf());
		// A folio that the server no longer lists keeps its mark after a restart.
		reloaded.markForDeletion(reloaded.modificationKey);
		reloaded.persist();
		reloaded = restartAndReload();
		assertEquals(-1, reloaded.getCurrentServerVersion());

		// Unpersisting the folio must also remove its articles, sections and other parts, checked
		// below through their three DAOs.
		reloaded.unpersist();
		_library.getSubscriptions().values().iterator().next().unpersist();
		restartAndReload();
		assertTrue(_library.getFolios().isEmpty());
		assertTrue(_library.getSubscriptions().isEmpty());
		assertEquals(0, Article.getDao().countOf() + Section.getDao().countOf() + OtherFolioPart.getDao().countOf());
	}

	@Test
	public void theReadingPositionSurvivesARestart() throws Exception {
		injectFromApp(new Graph());
		Folio folio = _factory.createFolio(folio("Sample", 1, part("a1", 0, null, 1), part("a2", 1, null, 1)));
		// The folio and its second article get positions before persisting; the first article gets
		// none and must reload as ScrollPosition.BEGINNING.
		folio.setScrollPosition(new ScrollPosition(0, 1, 1, 1), this, false);
		folio.getArticles().get(1).setScrollPosition(new ScrollPosition(420, 2, 3, 2), this, false);
		folio.persist();

		Folio reloaded = restartAndReload();
		assertEquals(new ScrollPosition(0, 1, 1, 1), reloaded.getScrollPosition());
		assertEquals(new ScrollPosition(420, 2, 3, 2), reloaded.getArticles().get(1).getScrollPosition());
		assertEquals(ScrollPosition.BEGINNING, reloaded.getArticles().get(0).getScrollPosition());
	}

	@Test
	public void folioXmlOfAFolioDirectoryAndOfAnArticle() throws Exception {
		injectFromApp(new Graph());
		// The sample folio directory is found from where the test resource lies.
		File dir = new File(getClass().getResource("/folio/Folio.xml").toURI()).getParentFile();
		Folio folio = _reader.readTopLevelFolioXml(new FileInputStream(new File(dir, "Folio.xml")), Uri.fromFile(dir));
		assertEquals("sample-folio", folio.getId());
		assertEquals("Sample Magazine", folio.getMagazineTitle());
		assertEquals(Arrays.asList("a1", "a2"), ids(folio.getArticles()));
		// Article a2's root is the folder named second, not one named after its id.
		assertEquals(new File(dir, "second"), folio.getArticles().get(1).getRoot());
		assertTrue(folio.getSections().get("features").getPartsMap().containsKey("a2"));

		File articleDir = new File(dir, "a1");
		// Reading an article's Folio.xml gives a descriptor with its pages, tiles and overlays,
		// not an Article.
		ArticleDescriptor article = _reader.readArticleFolioXml(new FileInputStream(new File(articleDir, "Folio.xml")), articleDir, false);
		assertEquals("Opening", article.title);
		assertEquals("A. Writer", article.author);
		assertEquals(2, (int) article.portraitPages);
		Tile first = article.portraitTiles.get(0);
		Tile second = article.portraitTiles.get(1);
		assertTrue(first.content instanceof RasterAsset);
		assertEquals(Uri.fromFile(new File(articleDir, "p1.png")), first.content.uri);
		assertEquals(Uri.fromFile(new File(articleDir, "t1.png")), first.browseThumbnail.uri);
		assertTrue(second.content instanceof PdfAsset);
		// The link sits on the second page: its bounds move down by the first page's height.
		HyperlinkOverlay link = (HyperlinkOverlay) second.overlays.get(0);
		assertEquals("http://127.0.0.1:8765/privacy", link.uri.toString());
		assertEquals(1044, link.portraitBounds.top);
		assertTrue(first.overlays.isEmpty());

		// Malformed, cut off after its pages with elements still open, and well-formed with no page.
		String text = new String(Files.readAllBytes(new File(articleDir, "Folio.xml").toPath()), StandardCharsets.UTF_8);
		// Each of the three inputs must raise FolioReaderException: Broken.xml, the text cut right
		// after the first closing content tag, and the text with everything from the first asset
		// element to the last one removed (the (?s) flag lets the greedy match cross lines).
		InputStream[] broken = {new FileInputStream(new File(articleDir, "Broken.xml")),
				stream(text.substring(0, text.indexOf("</content>") + "</content>".length())),
				stream(text.replaceAll("(?s)<asset>.*</asset>", ""))};
		for (InputStream in : broken) {
			try {
				_reader.readArticleFolioXml(in, articleDir, false);
				// fail throws an AssertionError, which the catch below does not take, so a parse
				// that succeeds fails the test.
				fail("a broken Folio.xml was read");
			} catch (FolioReaderException expected) {
			}
		}
	}

	/**
	 * Encodes as UTF-8, the charset the article's Folio.xml was read with.
	 */
	private static InputStream stream(String text) {
		return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
	}
}

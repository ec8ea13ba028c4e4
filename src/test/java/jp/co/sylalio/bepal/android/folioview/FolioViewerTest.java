/*
 * Exercises the viewer's jobs end to end, each starting FolioActivity the way the app does: from
 * the SD card browser, the library, a download notification or after a restart. Most tests open
 * the sample folio f0001, whose four articles are raster, PDF, HTML and media, or the right-bound
 * f0003. They drive it with swipes, taps, pinches, menu items and navto:/goto: URIs. They check
 * the page shown, the action bar, the contents drawer, the started intents and the views kept in
 * memory. Reading positions are checked on the model objects and also straight from the database
 * through raw queries.
 */
package jp.co.sylalio.bepal.android.folioview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Environment;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import com.j256.ormlite.field.DataType;

import jp.co.sylalio.bepal.android.InAppBrowserActivity;
import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.content.AssetView;
import jp.co.sylalio.bepal.android.content.CrossfadeView;
import jp.co.sylalio.bepal.android.content.HtmlAssetView;
import jp.co.sylalio.bepal.android.folioview.view.ArticleView;
import jp.co.sylalio.bepal.android.folioview.view.FolioDrawerLayout;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.ScrollPosition;
import jp.co.sylalio.bepal.android.placeholder.SdcardBrowserActivity;
import jp.co.sylalio.bepal.android.webview.DpsWebViewJavascriptInterface;

/** The viewer's jobs, each from FolioActivity started as the app starts it. */
public class FolioViewerTest extends ViewerTestBase {

	@Test
	public void sdcardBrowserListsFoldersAndOpensTheOneHoldingAFolio() throws Exception {
		// A symbolic link makes the stub folios appear under external storage as Folios, so the
		// browser sees them without any copying.
		File folios = new File(Environment.getExternalStorageDirectory(), "Folios");
		Files.createSymbolicLink(folios.toPath(), new File("stubs/data/folios").getAbsoluteFile().toPath());
		ActivityController<SdcardBrowserActivity> browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup();
		browser.get().setBaseDirectory("/Folios");
		ListView list = find(browser.get().getWindow().getDecorView(), ListView.class, null);
		// The three stub folders are listed with f0001 first; clicking item 0 must start
		// FolioActivity for that folder.
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("f0001", ((File) list.getAdapter().getItem(0)).getName());

		list.performItemClick(null, 0, 0);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
		// The browser is paused before the viewer opens and stopped after it, the order Android
		// uses when one activity covers another.
		browser.pause();
		open(intent);
		browser.stop();
		assertShown("raster/1");
		assertEquals("Sample Magazine", viewer.getActionBar().getTitle());
	}

	@Test
	public void opensADownloadedFolioFromTheLibraryById() throws Exception {
		Intent open = libraryIntent("f0001");
		// The folio id travels in the folioId extra, so the viewer has to look the folio up by id.
		assertEquals("f0001", open.getStringExtra("folioId"));
		open(open);
		assertShown("raster/1");
		assertEquals("Sample Magazine", viewer.getActionBar().getTitle());
	}

	@Test
	public void opensADownloadedFolioFromItsNotification() throws Exception {
		startLibrary(3);
		// Downloading f0003 posts a notification; its content PendingIntent is unwrapped into the
		// intent it saved, which must target FolioActivity.
		download("f0003", "2014-08");
		NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		Intent open = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(FolioActivity.class.getName(), open.getComponent().getClassName());
		// The library is paused before the viewer opens over it, as on a device.
		controller.pause();
		open(open);
		assertShown("rb1/1");
	}

	@Test
	public void readingPositionIsSavedOnPauseAndRestoredWhenOpenedAgain() throws Exception {
		open(libraryIntent("f0001"));
		// The fragment #1 is page index 1, the PDF article's second page.
		navigation().handleNavToUri(Uri.parse("navto://pdf#1"));
		assertShown("pdf/2");
		viewerController.pause().stop().destroy();
		// Raw queries read the serialized positions straight from the folio and article tables.
		// Both the folio's focus and the PDF article's must reach index 1 once the destroyed
		// activity has written them, which may happen after destroy returns.
		waitFor("the positions stored", 5000, () -> stored("select scrollPosition from folio where id = ?", "f0001").getFocusIndex() == 1
				&& stored("select a.articleScrollPosition from article a join folio f on a.folioId = f.localStorageId"
						+ " where a.id = ? and f.id = ?", "pdf", "f0001").getFocusIndex() == 1);

		// The process ends; the library reads the folio from the database again.
		restartApp();
		// The viewer reopens at pdf/2 only if the positions read back from the database are the
		// ones written before the restart.
		open(libraryIntent("f0001"));
		assertShown("pdf/2");
	}

	@Test
	public void swipesToTheNextAndPreviousArticle() throws Exception {
		open(libraryIntent("f0001"));
		assertShown("raster/1");
		// A leftward 200-pixel swipe from x = 250 turns one page or, on an article's last page,
		// enters the next article. Reaching the PDF article sets the folio's focus index to 1, its
		// place in the article list.
		swipe(250, 300, -200, 0);
		assertShown("raster/2");
		swipe(250, 300, -200, 0);
		assertShown("pdf/1");
		assertEquals(1, folio().getScrollPosition().getFocusIndex());
		// Back to the article before, at its last page.
		swipe(50, 300, 200, 0);
		assertShown("raster/2");
	}

	@Test
	public void rightBoundFolioReadsFromRightToLeft() throws Exception {
		open(libraryIntent("f0003"));
		// The first article in reading order (the last in the list), at its first page (its last tile).
		assertShown("rb1/1");
		// Right-bound reading goes forward with a rightward swipe, through rb1's second page into
		// rb2, and back with a leftward one.
		swipe(50, 300, 200, 0);
		assertShown("rb1/2");
		swipe(50, 300, 200, 0);
		assertShown("rb2/1");
		swipe(250, 300, -200, 0);
		assertShown("rb1/2");
	}

	@Test
	public void pagesInsideHorizontalAndVerticalArticles() throws Exception {
		open(libraryIntent("f0001"));
		swipe(250, 300, -200, 0);
		assertShown("raster/2");
		// The raster article pages sideways, so a left swipe stores page index 1. The PDF article
		// pages vertically: an upward swipe from y = 400 goes forward and a downward one from y =
		// 100 goes back.
		assertEquals(1, article("raster").getScrollPosition().getFocusIndex());

		navigation().handleNavToUri(Uri.parse("navto://pdf"));
		assertShown("pdf/1");
		swipe(160, 400, 0, -200);
		assertShown("pdf/2");
		assertEquals(1, article("pdf").getScrollPosition().getFocusIndex());
		swipe(160, 100, 0, 200);
		assertShown("pdf/1");
	}

	@Test
	public void showsRasterPdfAndHtmlPages() throws Exception {
		open(libraryIntent("f0001"));
		assertShown("raster/1");

		navigation().handleNavToUri(Uri.parse("navto://pdf"));
		// The stand-in's page render replaces the thumbnail.
		assertShown("pdf/1");
		CrossfadeView pdfPage = find(viewer.getWindow().getDecorView(), CrossfadeView.class, "PDF pages, page 1");
		// Child 1 of the page's crossfade is the rendered page, which must be visible once the
		// render has arrived.
		assertEquals(View.VISIBLE, ((AssetView) pdfPage.getChildAt(1)).getVisibility());

		navigation().handleNavToUri(Uri.parse("navto://html"));
		assertShown("html");
		HtmlAssetView html = find(viewer.getWindow().getDecorView(), HtmlAssetView.class, null);
		// The HTML article loads the file URI of html/index.html under the folio root.
		assertEquals(Uri.fromFile(new File(folio().getRoot(), "html/index.html")).toString(), shadowOf((WebView) html).getLastLoadedUrl());
		// Measured to the page (Robolectric's web view keeps no frame, so its width stays 0).
		View page = (View) html.getParent().getParent().getParent();
		assertEquals(page.getWidth(), html.getMeasuredWidth());
		assertEquals(page.getHeight(), html.getMeasuredHeight());
	}

	@Test
	public void pinchZoomsAPdfPage() throws Exception {
		open(libraryIntent("f0001"));
		navigation().handleNavToUri(Uri.parse("navto://pdf"));
		assertShown("pdf/1");
		CrossfadeView pdfPage = find(viewer.getWindow().getDecorView(), CrossfadeView.class, "PDF pages, page 1");
		int width = pdfPage.getWidth();
		// Child 2 is the render of the zoomed viewport, invisible until the page is zoomed.
		View viewport = pdfPage.getChildAt(2);
		assertEquals(View.INVISIBLE, viewport.getVisibility());

		pinch(160, 200, 80, 240);
		// The pinch must widen the page by more than 20 percent.
		assertTrue(pdfPage.getWidth() > width * 1.2f);
		// The zoomed page gets a render of the part in view at the new scale.
		waitFor("the render of the part in view", 5000, () -> viewport.getVisibility() == View.VISIBLE);
		assertShown("pdf/1");
	}

	@Test
	public void tapShowsTheHudWithTheTitleAndItHidesAgain() throws Exception {
		open(libraryIntent("f0001"));
		// The HUD is the action bar: hidden on opening, shown by a tap with the folio's title and
		// subtitle, and hidden again after two settle rounds with no input.
		assertFalse(viewer.getActionBar().isShowing());
		tap(250, 380);
		assertTrue(viewer.getActionBar().isShowing());
		assertEquals("Sample Magazine", viewer.getActionBar().getTitle());
		assertEquals("2014-06", viewer.getActionBar().getSubtitle());
		settle();
		settle();
		assertFalse(viewer.getActionBar().isShowing());

		// A second quick tap hides the HUD it just showed.
		tap(250, 380);
		tap(250, 380);
		assertFalse(viewer.getActionBar().isShowing());
		// A tap a button takes does not toggle the HUD.
		tap(overlay("raster-button"));
		assertFalse(viewer.getActionBar().isShowing());
		assertShown("raster/1");
	}

	@Test
	public void tocDrawerListsTheArticlesAndJumpsToOne() throws Exception {
		open(libraryIntent("f0001"));
		// The toc menu item opens the left drawer. Its four rows are the articles, and row 0 is
		// checked because the folio opens on its first article.
		shadowOf(viewer).clickMenuItem(R.id.toc);
		settle();
		FolioDrawerLayout drawer = (FolioDrawerLayout) viewer.findViewById(R.id.folio_view).getParent();
		assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
		ListView toc = (ListView) viewer.findViewById(R.id.drawer_list);
		assertEquals(4, toc.getChildCount());
		assertEquals("Web page", ((TextView) toc.getChildAt(2).findViewById(R.id.tocItemTitle)).getText());
		assertEquals(0, toc.getCheckedItemPosition());

		// Tapping row 2 jumps to the HTML article and closes the drawer; when the drawer is opened
		// again, the check has followed to row 2.
		tap(toc.getChildAt(2));
		assertShown("html");
		assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
		shadowOf(viewer).clickMenuItem(R.id.toc);
		settle();
		assertEquals(2, toc.getCheckedItemPosition());
	}

	@Test
	public void backReturnsToTheLastReadingPosition() throws Exception {
		open(libraryIntent("f0001"));
		// The back item is read from the activity's private _backButton field; it stays hidden
		// while no earlier position exists.
		MenuItem back = field(MenuItem.class, "_backButton");
		assertFalse(back.isVisible());
		// A page swipe and a navto jump each leave a position behind, and back walks them in
		// reverse: media to raster/2 to raster/1, after which the item hides again.
		swipe(250, 300, -200, 0);
		navigation().handleNavToUri(Uri.parse("navto://media"));
		assertShown("media/1");
		assertTrue(back.isVisible());

		shadowOf(viewer).clickMenuItem(R.id.back_button);
		assertShown("raster/2");
		shadowOf(viewer).clickMenuItem(R.id.back_button);
		assertShown("raster/1");
		assertFalse(back.isVisible());
	}

	@Test
	public void upGoesToTheLibrary() throws Exception {
		open(libraryIntent("f0001"));
		shadowOf(viewer).clickMenuItem(android.R.id.home);
		Intent library = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
		// Up starts the library with exactly CLEAR_TOP and SINGLE_TOP, so a library already in the
		// task is brought forward instead of a second one being stacked.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, library.getFlags());
	}

	@Test
	public void navtoLinksGoToAnArticlePageOrAnchor() throws Exception {
		open(libraryIntent("f0001"));
		swipe(250, 300, -200, 0);
		// The navto link overlay sits on raster's second page; following it opens media and leaves
		// the HUD hidden.
		tap(overlay("raster-link-navto"));
		assertShown("media/1");
		assertFalse(viewer.getActionBar().isShowing());

		// The web page's links reach the viewer through its script bridge.
		navigation().handleNavToUri(Uri.parse("navto://html#end"));
		assertShown("html");
		HtmlAssetView html = find(viewer.getWindow().getDecorView(), HtmlAssetView.class, null);
		// An anchor in the HTML article is applied by evaluating a script that sets the location
		// hash to the fragment.
		assertEquals("window.location.hash=\"end\";", shadowOf((WebView) html).getLastEvaluatedJavascript());
		bridge(html).openInNewWindow("navto://pdf#1");
		assertShown("pdf/2");

		// From pdf/2, previous opens the article before at its first page, next#last the following
		// one at its last page, and last the final article. first#last opens the first article's
		// last page, and current#previous moves one page back.
		navigation().handleNavToUri(Uri.parse("navto://relative/previous"));
		assertShown("raster/1");
		navigation().handleNavToUri(Uri.parse("navto://relative/next#last"));
		assertShown("pdf/2");
		navigation().handleNavToUri(Uri.parse("navto://relative/last"));
		assertShown("media/1");
		navigation().handleNavToUri(Uri.parse("navto://relative/first#last"));
		assertShown("raster/2");
		navigation().handleNavToUri(Uri.parse("navto://relative/current#previous"));
		assertShown("raster/1");
	}

	@Test
	public void navtoResetReopensTheFolioAtItsStart() throws Exception {
		open(libraryIntent("f0001"));
		navigation().handleNavToUri(Uri.parse("navto://pdf#1"));
		assertShown("pdf/2");
		navigation().handleNavToUri(Uri.parse("navto://relative/reset"));
		Intent reset = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// relative/reset starts an intent flagged isResetActivity and has already cleared every
		// article's focus index to 0.
		assertTrue(reset.getBooleanExtra("isResetActivity", false));
		for (Article article : folio().getArticles()) {
			assertEquals(0, article.getScrollPosition().getFocusIndex());
		}

		// FolioActivity is singleTop: the intent comes back to it and it is created again.
		viewerController.newIntent(reset);
		// Android relaunches an activity with the intent it holds (Robolectric: with the one it was built with).
		ReflectionHelpers.setField(viewerController, "intent", viewer.getIntent());
		settle();
		// The old instance is destroyed; the new one holds the reset intent and opens at raster/1.
		assertTrue(viewer.isDestroyed());
		viewer = viewerController.get();
		assertTrue(viewer.getIntent().getBooleanExtra("isResetActivity", false));
		assertShown("raster/1");
	}

	@Test
	public void gotoLinksGoBackOrToTheLibrary() throws Exception {
		open(libraryIntent("f0001"));
		swipe(250, 300, -200, 0);
		// The goto link on raster's second page returns to the page read before.
		tap(overlay("raster-link-goto"));
		assertShown("raster/1");

		navigation().handleNavToUri(Uri.parse("navto://html"));
		assertShown("html");
		bridge(find(viewer.getWindow().getDecorView(), HtmlAssetView.class, null)).openInNewWindow("goto:library");
		settle();
		assertShown("html");
		bridge(find(viewer.getWindow().getDecorView(), HtmlAssetView.class, null)).openInNewWindow("goto://ApplicationViewState/library");
		settle();
		Intent library = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(LibraryActivity.class.getName(), library.getComponent().getClassName());
	}

	@Test
	public void httpLinkOpensTheInAppBrowser() throws Exception {
		open(libraryIntent("f0001"));
		swipe(250, 300, -200, 0);
		tap(overlay("raster-link-inapp"));
		Intent browser = nextStarted();
		assertEquals(InAppBrowserActivity.class.getName(), browser.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/", browser.getStringExtra("url"));
		// The viewer keeps its page when the browser starts. The browser is built between the
		// viewer's pause and resume and is torn down afterwards, as a covering activity would be.
		assertShown("raster/2");
		viewerController.pause();
		ActivityController<InAppBrowserActivity> inApp = Robolectric.buildActivity(InAppBrowserActivity.class, browser).setup();
		assertEquals("http://127.0.0.1:8765/", shadowOf(find(inApp.get().getWindow().getDecorView(), WebView.class, null)).getLastLoadedUrl());
		inApp.pause();
		viewerController.resume();
		inApp.stop().destroy();
	}

	@Test
	public void orientationLockTurnsTheDeviceToTheFoliosOrientation() throws Exception {
		// Created in landscape, the viewer asks for sensor portrait and builds no folio view until
		// the device has turned.
		RuntimeEnvironment.setQualifiers("+land");
		viewerController = Robolectric.buildActivity(FolioActivity.class, libraryIntent("f0001")).create();
		viewer = viewerController.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, viewer.getRequestedOrientation());
		assertNull(viewer.findViewById(R.id.folio_view));

		// The device turns as asked; the viewer builds itself again in portrait.
		RuntimeEnvironment.setQualifiers("+port");
		// With the qualifiers switched to portrait, the rest of the lifecycle runs and the folio
		// view is built, opening at raster/1.
		viewerController.start().postCreate(null).resume().visible();
		settle();
		viewer = viewerController.get();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, viewer.getRequestedOrientation());
		assertShown("raster/1");
	}

	@Test
	public void contentOutsideTheMemoryWindowsIsUnloaded() throws Exception {
		open(libraryIntent("f0001"));
		assertShown("raster/1");
		// findViewById(0) takes the folio view's descendant whose id is 0, which the test expects
		// to be the raster article's ArticleView.
		View raster = viewer.findViewById(R.id.folio_view).findViewById(0);
		// The article shown holds its other page; the PDF article next to it has its first page only; the articles
		// further on have nothing (pages are loaded on the background threads).
		waitFor("the pages in the memory windows", 5000, () -> find(raster, CrossfadeView.class, "Raster pages, page 2") != null
				&& find(viewer.getWindow().getDecorView(), CrossfadeView.class, "PDF pages, page 1") != null);
		// The PDF article's second page and the media article's first page must not be loaded yet.
		assertNull(find(viewer.getWindow().getDecorView(), CrossfadeView.class, "PDF pages, page 2"));
		assertNull(find(viewer.getWindow().getDecorView(), CrossfadeView.class, "Media, page 1"));

		// Once media is shown, the raster article, now outside the window, drops its pages and its
		// overlay views; going back to raster does the same for media.
		navigation().handleNavToUri(Uri.parse("navto://media"));
		assertShown("media/1");
		assertTrue(raster instanceof ArticleView);
		waitFor("the raster article unloaded", 5000, () -> find(raster, CrossfadeView.class, null) == null
				&& findView(viewer.getWindow().getDecorView(), overlayId("raster-image")) == null);

		navigation().handleNavToUri(Uri.parse("navto://raster"));
		assertShown("raster/1");
		waitFor("the media article unloaded", 5000, () -> find(viewer.getWindow().getDecorView(), CrossfadeView.class, "Media, page 1") == null);
	}

	/** A reading position as its table holds it, past the object cache. */
	private static ScrollPosition stored(String query, String... args) throws Exception {
		// Decodes the only column of the query's first row as a serialized ScrollPosition; args
		// fill the query's ? placeholders in order.
		return (ScrollPosition) Folio.getDao().queryRaw(query, new DataType[] { DataType.SERIALIZABLE }, args).getFirstResult()[0];
	}

	/**
	 * Scans the current folio's articles in list order; an unknown id fails the test with an
	 * AssertionError instead of returning null.
	 */
	private Article article(String id) throws Exception {
		for (Article article : folio().getArticles()) {
			if (article.getId().equals(id)) {
				return article;
			}
		}
		throw new AssertionError("no article " + id);
	}

	private static DpsWebViewJavascriptInterface bridge(WebView view) {
		// The HTML view's overlay interface as registered on its shadow, used here to play the
		// page's script calls such as openInNewWindow.
		return (DpsWebViewJavascriptInterface) ((ShadowWebView) shadowOf(view)).getJavascriptInterface("_adobedps_native_overlay");
	}
}

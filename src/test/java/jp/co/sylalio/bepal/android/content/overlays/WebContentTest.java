/*
 * Checks the paths of web content: the HTML article's web overlay with its two JavaScript
 * interfaces and injected scripts, the in-app browser's toolbar, and the web dialog opened through
 * the reading bridge. Robolectric's web view loads nothing. The tests therefore call the
 * WebViewClient and WebChromeClient callbacks themselves and read back what the view was asked to
 * load or evaluate. The LoadingWebView shadow is installed for the whole class through @Config. It
 * adds a load progress and a count of stopLoading calls, so the browser's progress bar and its
 * cancel/refresh button can be driven.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.webkit.WebViewClient;

import com.google.common.base.Charsets;
import com.google.common.io.Files;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;

import jp.co.sylalio.bepal.android.InAppBrowserActivity;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.WebViewActivity;
import jp.co.sylalio.bepal.android.content.overlays.web.WebOverlayView;
import jp.co.sylalio.bepal.android.jsapi.JsApiMediator;
import jp.co.sylalio.bepal.android.jsapi.ReadingApiMediator;
import jp.co.sylalio.bepal.android.webview.DpsWebViewJavascriptInterface;

/** The web overlay with its bridge, the in-app browser and the web dialog. */
@Config(shadows = WebContentTest.LoadingWebView.class)
public class WebContentTest extends FolioViewerTestBase {

	/** The web engine's load progress, which Robolectric's web view does not keep. */
	@Implements(WebView.class)
	public static class LoadingWebView extends ShadowWebView {
		/**
		 * Returned by getProgress; only progress() sets it, so it reads 0 until a test reports a
		 * value.
		 */
		int progress;
		/**
		 * Number of stopLoading calls, so a test can see that the cancel button reached the
		 * engine.
		 */
		int stops;

		@Implementation
		protected int getProgress() {
			return progress;
		}

		@Implementation
		protected void stopLoading() {
			stops++;
		}

		/**
		 * Stores the value before calling the chrome client, so a handler of onProgressChanged
		 * that reads getProgress sees the new value; it expects the activity to have set a
		 * WebChromeClient on the view.
		 */
		void progress(WebView web, int progress) {
			this.progress = progress;
			getWebChromeClient().onProgressChanged(web, progress);
		}
	}

	private static String script(String name) throws Exception {
		// Reads a bridge script from the app's asset sources, resolved against the working
		// directory, so the test can compare it with the text the overlay evaluated.
		return Files.toString(new File("src/main/assets/webview/" + name), Charsets.UTF_8);
	}

	private static String page() {
		// The file URI that the HTML overlay is expected to load, under the folio root FOLIO.
		return Uri.fromFile(new File(FOLIO, "html/overlay.html")).toString();
	}

	/** The sample folio open at its HTML article, whose web overlay has loaded its page. */
	private WebOverlayView webOverlay() throws Exception {
		openFolio();
		navTo("navto://html");
		// A one-element array lets the lambda hand the found view out. The wait ends only when the
		// overlay view exists and has been asked to load the overlay page.
		WebOverlayView[] web = new WebOverlayView[1];
		waitFor("the web overlay's page", 5000, () -> (web[0] = (WebOverlayView) findView(viewer.getWindow().getDecorView(),
				overlayId("html-web"))) != null && page().equals(shadowOf(web[0]).getLastLoadedUrl()));
		return web[0];
	}

	@Test
	public void webOverlayLoadsItsPageWithTheBridge() throws Exception {
		WebOverlayView web = webOverlay();
		String page = page();
		ShadowWebView shadow = shadowOf(web);
		// The page reaches the viewer through two names: the overlay interface, which the test
		// later uses to open a link, and the bridge, which is the one that receives reading API
		// messages.
		assertTrue(shadow.getJavascriptInterface("_adobedps_native_overlay") instanceof DpsWebViewJavascriptInterface);
		assertTrue(shadow.getJavascriptInterface("_adobedps_native_bridge") instanceof ReadingApiMediator);

		// The web engine reports the page's load; the bridge scripts go in.
		WebViewClient client = shadow.getWebViewClient();
		// The callbacks run by hand in the engine's order. Each check reads only the last
		// evaluated script, so the early script must be checked before onPageFinished replaces it.
		client.onPageStarted(web, page, null);
		assertEquals(script("adobe_event_bridge_early.js"), shadow.getLastEvaluatedJavascript());
		client.onPageFinished(web, page);
		assertEquals(script("adobedps_new_windows.js"), shadow.getLastEvaluatedJavascript());

		// The page's script hands a navto: link to the viewer.
		((DpsWebViewJavascriptInterface) shadow.getJavascriptInterface("_adobedps_native_overlay")).openInNewWindow("navto://pdf#1");
		idleFor(500);
		overlay("pdf-mso");
	}

	@Test
	public void inAppBrowserGoesBackAndForwardRefreshesAndOpensOutside() throws Exception {
		browserFor("http://127.0.0.1:8765/");
		toLinkPage();
		tap(overlay("raster-link-inapp"));
		Intent intent = nextStarted();
		// The viewer is paused and stopped before the browser is built, the same steps Android
		// takes when the browser covers it.
		viewerController.pause().stop();
		InAppBrowserActivity browser = Robolectric.buildActivity(InAppBrowserActivity.class, intent).setup().get();
		WebView web = (WebView) browser.findViewById(R.id.webView);
		LoadingWebView shadow = Shadow.extract(web);
		assertEquals("http://127.0.0.1:8765/", shadow.getLastLoadedUrl());
		View bar = browser.getActionBar().getCustomView();
		ImageButton back = (ImageButton) bar.findViewById(R.id.back_button);
		ImageButton forward = (ImageButton) bar.findViewById(R.id.forward_button);
		ImageButton cancelRefresh = (ImageButton) bar.findViewById(R.id.cancel_refresh_button);

		// Loading: the progress bar shows and the button cancels; loaded: it refreshes.
		shadow.progress(web, 30);
		assertTrue(browser.findViewById(R.id.progressBar).isShown());
		assertEquals(R.drawable.icon_button_bar_cancel_default, shadowOf(cancelRefresh.getDrawable()).getCreatedFromResId());
		cancelRefresh.performClick();
		assertEquals(1, shadow.stops);
		shadow.progress(web, 100);
		assertFalse(browser.findViewById(R.id.progressBar).isShown());
		assertEquals(R.drawable.icon_button_bar_refresh_default, shadowOf(cancelRefresh.getDrawable()).getCreatedFromResId());
		cancelRefresh.performClick();
		assertEquals(1, shadow.getReloadInvocations());

		// The user follows a link of the page (the engine keeps both in its history), then goes back and forward.
		assertFalse(back.isEnabled());
		// Two history entries let the view go back; the buttons are checked after a progress
		// report, so one follows the change of history.
		shadow.pushEntryToHistory("http://127.0.0.1:8765/");
		shadow.pushEntryToHistory("http://127.0.0.1:8765/config");
		shadow.progress(web, 100);
		assertTrue(back.isEnabled());
		back.performClick();
		assertEquals("http://127.0.0.1:8765/", web.getUrl());
		assertTrue(forward.isEnabled());
		forward.performClick();
		assertEquals("http://127.0.0.1:8765/config", web.getUrl());
		// Going back again before the outside-browser button makes the intent carry the first
		// history entry, the URL shown at that point.
		back.performClick();

		bar.findViewById(R.id.external_browser_button).performClick();
		Intent external = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, external.getAction());
		assertEquals("http://127.0.0.1:8765/", external.getDataString());
	}

	@Test
	public void trustedPageOpensAWebDialogThroughTheReadingBridge() throws Exception {
		WebOverlayView web = webOverlay();
		JsApiMediator bridge = (JsApiMediator) shadowOf(web).getJavascriptInterface("_adobedps_native_bridge");
		// One message holds two events: BridgeInitialized names where the bridge lives, and
		// ReadingAPIReady gives a version and an id. The viewer answers by loading a URL whose
		// text contains "_initialize", which the next assert looks for.
		bridge.out("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"adobeDPS.bridge\"}},"
				+ "{\"event\":{\"type\":\"ReadingAPIReady\",\"version\":\"1.1\",\"id\":\"page\"}}]");
		idleFor(100);
		assertTrue(shadowOf(web).getLastLoadedUrl().contains("\"_initialize\""));
		// A ReadingAPIActions message with a call of dialogService's open method asks for a web
		// dialog on the given URL; it shows up as an intent for WebViewActivity.
		bridge.out("{\"event\":{\"type\":\"ReadingAPIActions\",\"actions\":[{\"action\":\"call\",\"path\":\"dialogService\","
				+ "\"data\":{\"method\":\"open\",\"url\":\"http://127.0.0.1:8765/\"}}]}}");
		idleFor(100);

		Intent intent = nextStarted();
		assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
		// As with the in-app browser, the viewer steps back before the dialog activity is built
		// from the intent.
		viewerController.pause().stop();
		WebViewActivity dialog = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
		assertEquals("http://127.0.0.1:8765/", shadowOf((WebView) dialog.findViewById(R.id.webView)).getLastLoadedUrl());
	}
}

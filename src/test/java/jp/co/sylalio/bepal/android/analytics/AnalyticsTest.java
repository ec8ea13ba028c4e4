/*
 * Robolectric tests of usage tracking that drive LibraryActivity through its lifecycle and call
 * the injected tracker and link handler directly. They read results from two places: the "Usage
 * statistics" alert dialogs that Robolectric recorded as shown, and the ANALYTICS log lines that
 * start with "Track event: ". The stored trackingEnabled preference decides both whether the
 * prompt appears and whether events reach the log. Each test calls injectFromApp before it touches
 * any injected field.
 */
package jp.co.sylalio.bepal.android.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import dagger.Module;
import jp.co.sylalio.bepal.android.AppTestBase;
import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.utils.PreferencesService;

/** The usage-tracking opt-in and the events handed on. */
public class AnalyticsTest extends AppTestBase {
	@Module(injects = AnalyticsTest.class, complete = false)
	static class Graph {
	}

	/**
	 * These stay null until injectFromApp(new Graph()) runs, so each test calls it first.
	 */
	@Inject TrackerService _tracker;
	@Inject PreferencesService _preferences;
	@Inject ExternalIntentHandler _links;

	/** The events handed on so far (the app hands them to its log). */
	private static List<String> sent() {
		// Entries are kept in the order they were logged; entries without the prefix are skipped.
		List<String> sent = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANALYTICS")) {
			if (item.msg.startsWith("Track event: ")) {
				// The prefix is cut off, so "Track event: App Startup [event1] ..." becomes "App
				// Startup [event1] ...".
				sent.add(item.msg.substring("Track event: ".length()));
			}
		}
		return sent;
	}

	private static List<AlertDialog> prompts() {
		List<AlertDialog> prompts = new ArrayList<AlertDialog>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			// String.valueOf turns a null title into "null", so dialogs without a title never
			// match instead of throwing.
			if (dialog instanceof AlertDialog && "Usage statistics".equals(String.valueOf(shadowOf((AlertDialog) dialog).getTitle()))) {
				prompts.add((AlertDialog) dialog);
			}
		}
		return prompts;
	}

	@Test
	public void theOptInPromptStoresTheChoiceAndAsksOnce() throws Exception {
		injectFromApp(new Graph());
		network(ConnectivityManager.TYPE_WIFI, true);
		ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
		// Setup with no stored answer shows exactly one prompt.
		assertEquals(1, prompts().size());
		prompts().get(0).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The click's work may be posted to the main looper, so it is drained before the tracker
		// is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(_tracker.getTrackerEnabled());
		library.pause().resume();
		// The count of shown dialogs only grows during a test, so still 1 means the resume asked
		// nothing once an answer was stored.
		assertEquals(1, prompts().size());

		// Asked again only while no answer is stored; "Not right now" turns tracking off.
		_preferences.getSharedPreferences().edit().clear().commit();
		library.pause().resume();
		assertEquals(2, prompts().size());
		prompts().get(1).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The negative button must store an explicit false; the unchanged count after the next
		// resume shows that this also counts as an answer.
		assertEquals(Boolean.FALSE, _preferences.getBoolean(R.string.trackingEnabled));
		library.pause().resume();
		assertEquals(2, prompts().size());
	}

	@Test
	public void eventsAreHandedOnWithTheirFieldsOnlyWhileTrackingIsEnabled() throws Exception {
		injectFromApp(new Graph());
		network(ConnectivityManager.TYPE_WIFI, true);
		// Tracking is disabled before setup, so this session's startup, content view and close are
		// all dropped, as the empty list after stop confirms.
		_preferences.setBoolean(R.string.trackingEnabled, false);
		ActivityController<LibraryActivity> library = Robolectric.buildActivity(LibraryActivity.class).setup();
		_tracker.setFolio("folio-1", "Issue 1", PurchaseType.FREE, null, null, null);
		_tracker.trackFolioContentView(0);
		library.pause().stop();
		assertEquals(new ArrayList<String>(), sent());

		final List<Boolean> changes = new ArrayList<Boolean>();
		Signal.Handler<Boolean> onChange = new Signal.Handler<Boolean>() {
			@Override
			public void onDispatch(Boolean enabled) {
				changes.add(enabled);
			}
		};
		_tracker.getTrackerEnabledSignal().add(onChange);
		// The signal dispatches synchronously from the preference write, with no looper idle, and
		// only once for one change.
		_preferences.setBoolean(R.string.trackingEnabled, true);
		assertEquals(Arrays.asList(true), changes);
		// Restarting with tracking on logs App Startup, which is why it is the first of the four
		// events.
		library.restart().resume();
		_tracker.setArticleInformation("Opening", false, 2, LayoutType.VERTICAL);
		// The folio set while tracking was off is still used, so "Issue 1", the article "Opening"
		// and the view index 3 all appear in the Content View fields.
		_tracker.trackFolioContentView(3);
		// No engagement is given for a link, so it is logged as "engagement: null".
		_links.handleUriWithAnalytics(Uri.parse("http://127.0.0.1:8765/privacy"), "link1", OverlayType.HYPERLINK);
		library.pause().stop();
		List<String> sent = sent();
		// The whole list is the failure message, so a mismatch shows every event that was sent.
		assertEquals(sent.toString(), 4, sent.size());
		assertTrue(sent.get(0), sent.get(0).startsWith("App Startup [event1] page: App Startup;"));
		assertTrue(sent.get(1), sent.get(1).startsWith("Content View [event2] page: Content View | Issue 1 | Opening; context: ContView   | Issue 1 | Opening | 3;"));
		assertTrue(sent.get(2), sent.get(2).startsWith("URL Clicks [event31] page: URL Clicks | Issue 1 | Opening;")
				&& sent.get(2).endsWith("overlay: link1 (hyperlink), engagement: null"));
		// pause().stop() of an enabled session logs App Close last.
		assertTrue(sent.get(3), sent.get(3).startsWith("App Close [event5]"));
	}

	@Test
	public void anOverlayStopIsSentForItsStartOnly() throws Exception {
		injectFromApp(new Graph());
		// Tracking is enabled without any activity, so no App Startup appears; sent.get(0) is the
		// Content View.
		_preferences.setBoolean(R.string.trackingEnabled, true);
		_tracker.setFolio("folio-1", "Issue 1", PurchaseType.FREE, null, null, null);
		_tracker.setArticleInformation("Opening", false, 2, LayoutType.VERTICAL);
		_tracker.trackFolioContentView(0);
		_tracker.trackFolioOverlayStarted("slides", OverlayType.SLIDESHOW, 2, 0, EngagementType.USER_INITIATED, null, null);
		// A second start of the same running overlay is not logged; only the UserInitiated start
		// appears.
		_tracker.trackFolioOverlayStarted("slides", OverlayType.SLIDESHOW, 2, 0, EngagementType.AUTO_STARTED, null, null);
		// A stop for an overlay that was never started is dropped.
		_tracker.trackFolioOverlayStopped("frame", OverlayType.SCROLLABLE_FRAME);
		_tracker.trackFolioOverlayStopped("slides", OverlayType.SLIDESHOW);
		// Only the first stop of "slides" is sent, so the three events are content view, start and
		// stop.
		_tracker.trackFolioOverlayStopped("slides", OverlayType.SLIDESHOW);
		List<String> sent = sent();
		assertEquals(3, sent.size());
		assertTrue(sent.get(1), sent.get(1).startsWith("Overlay Started [event15]") && sent.get(1).endsWith("engagement: UserInitiated"));
		// The stop repeats the engagement recorded at its start (UserInitiated), not the later
		// AutoStarted one.
		assertTrue(sent.get(2), sent.get(2).startsWith("Overlay Stopped [event16] page: Overlay Stopped | Issue 1 | Opening;")
				&& sent.get(2).endsWith("overlay: slides (slideshow), engagement: UserInitiated"));
			}
}

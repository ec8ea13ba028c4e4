/*
 * Drives the overlays of the sample folio through Robolectric. Each test opens the folio, reaches
 * an article by a navto: URI or a tap, then acts on overlay views with taps, swipes, drags and
 * idle time. It checks what a view draws by comparing its colour with a pixel or colour of one of
 * the folio's asset images. The order of steps matters: a wait follows each action whose result
 * comes from loading or animation. The tracking test injects the preferences service first and
 * then reads the analytics lines that Robolectric captures in its log.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;

import dagger.Module;

import jp.co.sylalio.bepal.android.InAppBrowserActivity;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.utils.PreferencesService;

/** The overlays of the sample folio's raster and PDF articles, driven by the user's gestures. */
public class OverlaysTest extends FolioViewerTestBase {
	/**
	 * Empty Dagger module whose only job is to let the object graph inject this test's fields;
	 * complete = false lets it depend on bindings, such as PreferencesService, that other modules
	 * of the app's graph provide.
	 */
	@Module(injects = OverlaysTest.class, complete = false)
	static class Graph {
	}

	/**
	 * Used only by the tracking test, which injects it through Graph before reading or setting
	 * anything.
	 */
	@Inject PreferencesService _preferences;

	@Test
	public void imageOverlayShowsItsPicture() throws Exception {
		openFolio();
		// A wait rather than an immediate assert, because the overlay's picture appears only after
		// the folio has opened and loaded it.
		waitUntilShown(overlay("raster-image"), "raster/image.png");
	}

	@Test
	public void buttonMovesTheMultiStateObjectAndFollowsItsState() throws Exception {
		openFolio();
		View button = overlay("raster-button");
		View mso = overlay("raster-mso");
		// Both starting images are confirmed before the tap, so a later match cannot be left over
		// from the start.
		waitUntilShown(mso, "raster/msoOff.png");
		waitUntilShown(button, "raster/btnUp.png");

		// The first tap switches the multi-state object on and leaves the button latched in its
		// pressed state with its down image; the second tap below undoes both.
		tap(button);
		waitUntilShown(mso, "raster/msoOn.png");
		assertTrue(button.isPressed());
		waitUntilShown(button, "raster/btnDown.png");

		tap(button);
		waitUntilShown(mso, "raster/msoOff.png");
		assertFalse(button.isPressed());
	}

	@Test
	public void navtoLinkMovesTheViewer() throws Exception {
		toLinkPage();
		View link = overlay("raster-link-navto");
		waitUntilShown(link, "raster/linkUp.png");
		tap(link);
		// One second of idle lets the move to the media article finish before the check.
		idleFor(1000);
		assertOnScreen(overlay("media-audio"));
	}

	@Test
	public void httpLinkAsksFirstThenOpensOutside() throws Exception {
		browserFor("http://127.0.0.1:8765/");
		toLinkPage();

		tap(overlay("raster-link-http"));
		// Tapping the outward link must raise the exit question and start nothing yet; the null
		// check on the next started activity proves that nothing left before the user confirmed.
		AlertDialog dialog = exitQuestion();
		assertEquals(viewer.getString(R.string.dialog_exit_app_title), shadowOf(dialog).getTitle().toString());
		assertNull(shadowOf(viewer).getNextStartedActivity());
		// Confirming starts a plain ACTION_VIEW intent for the link's URL, which hands it to an
		// app outside the viewer.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(100);
		Intent started = nextStarted();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("http://127.0.0.1:8765/", started.getDataString());

		// The in-app link asks nothing: it names InAppBrowserActivity directly and carries the URL
		// in the url extra.
		tap(overlay("raster-link-inapp"));
		started = nextStarted();
		assertEquals(InAppBrowserActivity.class.getName(), started.getComponent().getClassName());
		assertEquals("http://127.0.0.1:8765/", started.getStringExtra("url"));
	}

	@Test
	public void slideshowPlaysOnEnteringAndItsButtonsPickASlide() throws Exception {
		openFolio();
		navTo("navto://pdf");
		View slideshow = overlay("pdf-slideshow");
		// The slideshow starts by itself on entering the article: s1 shows first, then s2, and the
		// dot buttons follow the slide shown, with s2's dot selected and s1's plain.
		waitUntilShown(slideshow, "pdf/s1.png");
		waitUntilShown(slideshow, "pdf/s2.png");
		waitUntilShown(overlay("pdf-slideshow/button/s2"), "pdf/dotSel.png");
		waitUntilShown(overlay("pdf-slideshow/button/s1"), "pdf/dot.png");

		tap(overlay("pdf-slideshow/button/s1"));
		waitUntilShown(slideshow, "pdf/s1.png");
		// After three seconds of idle the slide picked with the button is still shown, so picking
		// a slide also stops the automatic play.
		idleFor(3000);
		assertEquals(assetColor("pdf/s1.png"), shownColor(slideshow));
	}

	@Test
	public void multiStateObjectPlaysThenFollowsTapsAndSwipes() throws Exception {
		openFolio();
		navTo("navto://pdf#1");
		View mso = overlay("pdf-mso");
		waitUntilShown(mso, "pdf/msoA.png");
		// Each 1.3-second idle lets one step of the automatic play pass, A to B to C; the
		// 2.6-second idle after C shows that play stops at the last state rather than wrapping
		// back to A.
		idleFor(1300);
		waitUntilShown(mso, "pdf/msoB.png");
		idleFor(1300);
		waitUntilShown(mso, "pdf/msoC.png");
		idleFor(2600);
		assertEquals(assetColor("pdf/msoC.png"), shownColor(mso));

		// After play has stopped, a tap moves from C around to A. A leftward swipe of half the
		// width then goes forward one state to B, and a rightward swipe goes back to A.
		tap(mso);
		waitUntilShown(mso, "pdf/msoA.png");
		swipe(mso, -mso.getWidth() / 2, 0);
		waitUntilShown(mso, "pdf/msoB.png");
		swipe(mso, mso.getWidth() / 2, 0);
		waitUntilShown(mso, "pdf/msoA.png");
	}

	@Test
	public void imageSequenceTurnsWithADragAndPlaysOnATap() throws Exception {
		openFolio();
		navTo("navto://media");
		View sequence = overlay("media-seq");
		waitUntilShown(sequence, "media/seq1.png");
		// Dragging left by half the width turns the sequence two frames, from seq1 to seq3, and
		// the result is checked at once with no wait.
		drag(sequence, -sequence.getWidth() / 2, 0);
		assertEquals(assetColor("media/seq3.png"), shownColor(sequence));

		// One tap starts play (seq4 appears) and a second tap pauses it; the colour captured at
		// the pause must not change over the next second.
		tap(sequence);
		waitUntilShown(sequence, "media/seq4.png");
		tap(sequence);
		int paused = shownColor(sequence);
		idleFor(1000);
		assertEquals(paused, shownColor(sequence));
	}

	@Test
	public void scrollableFrameScrollsItsContent() throws Exception {
		openFolio();
		navTo("navto://media");
		View frame = overlay("media-frame");
		// Two pixels of the frame's content asset, at (120,90) and (120,270), mark what the view
		// shows before and after the scroll; dragging up by the frame's whole height must move the
		// shown point from the first to the second.
		int top = pixelOfAsset("media/frame.png", 120, 90);
		int middle = pixelOfAsset("media/frame.png", 120, 270);
		waitFor("frame content", 5000, () -> shownColor(frame) == top);
		drag(frame, 0, -frame.getHeight());
		assertEquals(middle, shownColor(frame));
	}

	@Test
	public void imagePanShowsOnATapPansAndResetsOnADoubleTap() throws Exception {
		openFolio();
		navTo("navto://media");
		// Found by its content description instead of an overlay id; its colour before any tap is
		// kept as the hidden state that the double tap must bring back.
		View pan = described("Image pan");
		int hidden = shownColor(pan);
		int topLeft = pixelOfAsset("media/pan.png", 200, 180);
		int topRight = pixelOfAsset("media/pan.png", 620, 180);
		tap(pan);
		waitFor("the picture", 5000, () -> shownColor(pan) == topLeft);
		// Dragging left by the full width pans from the picture's point (200,180) to its point
		// (620,180).
		drag(pan, -pan.getWidth(), 0);
		assertEquals(topRight, shownColor(pan));

		// The double tap hides the picture again; the tap after it shows the top-left point once
		// more, so the pan offset was reset as well.
		doubleTap(pan);
		assertEquals(hidden, shownColor(pan));
		tap(pan);
		assertEquals(topLeft, shownColor(pan));
	}

	@Test
	public void overlayEventsReachTheTracker() throws Exception {
		// Tracking has to be enabled through the injected service before the folio opens, because
		// the overlays raise their events as they start.
		injectFromApp(new Graph());
		_preferences.setBoolean(R.string.trackingEnabled, true);
		openFolio();
		View button = overlay("raster-button");
		waitUntilShown(button, "raster/btnUp.png");
		tap(button);
		waitUntilShown(overlay("raster-mso"), "raster/msoOn.png");

		List<String> events = new ArrayList<String>();
		// Only user-initiated Overlay Started lines count. The substring from "overlay: " up to ",
		// engagement" keeps the name and type, so a line like "... overlay: raster-button
		// (button), engagement: UserInitiated" yields "overlay: raster-button (button)".
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ANALYTICS")) {
			if (item.msg.startsWith("Track event: Overlay Started") && item.msg.contains(", engagement: UserInitiated")) {
				events.add(item.msg.substring(item.msg.indexOf("overlay: "), item.msg.indexOf(", engagement")));
			}
		}
		// The order is part of the check: the button's event comes before the multi-state
		// object's, and that object reports its type as slideshow.
		assertEquals(Arrays.asList("overlay: raster-button (button)", "overlay: raster-mso (slideshow)"), events);
	}
}

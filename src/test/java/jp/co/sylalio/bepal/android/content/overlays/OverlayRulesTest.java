package jp.co.sylalio.bepal.android.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;

import org.junit.Test;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.overlays.binding.IOverlayActionTarget;
import jp.co.sylalio.bepal.android.foliomodel.ChangeStateOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.NextStateOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.PlaySlideshowOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.ResetOverlayAction;
import jp.co.sylalio.bepal.android.foliomodel.SetPropertyOverlayAction;

/** The rules the overlay jobs rest on: multi-state actions, state kept while away, links that cannot open. */
public class OverlayRulesTest extends FolioViewerTestBase {

	/** How an action ended, as a binding group sees it. */
	static class Ending implements IOverlayActionTarget.ExecutionDelegate {
		String how;

		@Override
		public void cancel() {
			how = "cancel";
		}

		@Override
		public void done() {
			how = "done";
		}
	}

	/** Runs the action on the target as the binding service does, and tells how it ended. */
	static Ending run(View target, OverlayAction action) {
		Ending ending = new Ending();
		((IOverlayActionTarget) target).executeAction(action, ending, OnEventOverlayBinding.Type.CLICK);
		idleFor(10);
		return ending;
	}

	@Test
	public void multiStateActionsFollowTheirRules() throws Exception {
		openFolio();
		View mso = overlay("raster-mso");
		waitUntilShown(mso, "raster/msoOff.png");

		NextStateOverlayAction next = new NextStateOverlayAction(true);
		next.stopAtEnd = true;
		assertEquals("done", run(mso, next).how);
		waitUntilShown(mso, "raster/msoOn.png");
		assertEquals("done", run(mso, next).how);
		waitUntilShown(mso, "raster/msoOn.png");

		ChangeStateOverlayAction unknown = new ChangeStateOverlayAction();
		unknown.state = "missing";
		assertEquals("done", run(mso, unknown).how);
		waitUntilShown(mso, "raster/msoOn.png");
		assertEquals("done", run(mso, new ResetOverlayAction()).how);
		waitUntilShown(mso, "raster/msoOff.png");
		SetPropertyOverlayAction set = new SetPropertyOverlayAction();
		set.propertyName = "state";
		set.propertyValue = "on";
		assertEquals("done", run(mso, set).how);
		waitUntilShown(mso, "raster/msoOn.png");

		// One pass from the first state, back to it when it does not stop at the end; a toggle stops a running one.
		PlaySlideshowOverlayAction play = new PlaySlideshowOverlayAction();
		play.delayInMs = 500;
		Ending ending = run(mso, play);
		idleFor(600);
		assertEquals(assetColor("raster/msoOff.png"), shownColor(mso));
		idleFor(1000);
		assertEquals("done", ending.how);
		assertEquals(assetColor("raster/msoOff.png"), shownColor(mso));
		ending = run(mso, play);
		play.toggle = true;
		assertEquals("done", run(mso, play).how);
		assertEquals("cancel", ending.how);
	}

	@Test
	public void statesAndPressedButtonsAreKeptWhileTheReaderIsAway() throws Exception {
		openFolio();
		View button = overlay("raster-button");
		tap(button);
		waitUntilShown(overlay("raster-mso"), "raster/msoOn.png");
		navTo("navto://media");
		overlay("media-audio");
		assertNull(findView(viewer.getWindow().getDecorView(), overlayId("raster-mso")));

		navTo("navto://raster");
		waitUntilShown(overlay("raster-mso"), "raster/msoOn.png");
		assertTrue(overlay("raster-button").isPressed());
	}

	@Test
	public void linksThatCannotOpenOpenNothing() throws Exception {
		toLinkPage();
		// No browser on the device: the confirmed link opens nothing.
		tap(overlay("raster-link-http"));
		exitQuestion().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idleFor(100);
		assertNull(shadowOf(viewer).getNextStartedActivity());
		// "No" opens nothing either.
		tap(overlay("raster-link-http"));
		AlertDialog dialog = exitQuestion();
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idleFor(100);
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(viewer).getNextStartedActivity());

		// A link reached after the viewer has gone to the background asks nothing and opens nothing.
		View link = overlay("raster-link-inapp");
		viewerController.pause();
		assertNull(MainApplication.getCurrentActivity());
		tap(link);
		assertNull(shadowOf(viewer).getNextStartedActivity());
		viewerController.resume();
	}
}

package jp.co.sylalio.bepal.android.content.overlays;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.folioview.ViewerTestBase;

/**
 * Opens the sample folio f0001 by its folder in FolioActivity (as the SD-card browser does) and drives it
 * with the user's gestures on the overlays' views.
 */
public abstract class FolioViewerTestBase extends ViewerTestBase {
	protected static final File FOLIO = new File("stubs/data/folios/f0001").getAbsoluteFile();

	protected FolioActivity openFolio() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FolioActivity.class)
				.putExtra("folio_dir", Uri.fromFile(FOLIO));
		viewerController = Robolectric.buildActivity(FolioActivity.class, intent).setup();
		viewer = viewerController.get();
		shown(viewer, "overlay raster-image", 10000, overlayId("raster-image"));
		return viewer;
	}

	/** The user pages to the raster article's second page, where the links are. */
	protected void toLinkPage() throws Exception {
		openFolio();
		swipe(overlay("raster-image"), -250, 0);
		idleFor(1000);
		assertOnScreen(overlay("raster-link-navto"));
	}

	protected void assertOnScreen(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		View root = viewer.getWindow().getDecorView();
		assertTrue("on screen at " + at[0] + "," + at[1], at[0] >= 0 && at[0] + view.getWidth() <= root.getWidth());
	}

	/** Follows a navto: link as the viewer does. */
	protected void navTo(String uri) throws Exception {
		navigation().handleNavToUri(Uri.parse(uri));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The view described so (an image pan overlay's view is its scroll view, carrying the description). */
	protected View described(String description) throws Exception {
		return shown(viewer, description, 5000, view -> description.contentEquals(String.valueOf(view.getContentDescription())));
	}

	/** The colour the screen shows at the middle of the view. */
	protected static int shownColor(View view) {
		Bitmap screen = draw(view.getRootView());
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return screen.getPixel(at[0] + view.getWidth() / 2, at[1] + view.getHeight() / 2);
	}

	/** The colour at the middle of a picture of the sample folio. */
	protected static int assetColor(String path) {
		Bitmap bitmap = BitmapFactory.decodeFile(new File(FOLIO, path).getPath());
		return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
	}

	protected static int pixelOfAsset(String path, int x, int y) {
		return BitmapFactory.decodeFile(new File(FOLIO, path).getPath()).getPixel(x, y);
	}

	/** Waits until the view shows the picture, the looper's clock running on with real time. */
	protected static void waitUntilShown(View view, String path) throws Exception {
		int expected = assetColor(path);
		for (long end = System.currentTimeMillis() + 5000; view.getWidth() == 0 || shownColor(view) != expected; ) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + path + " shown");
			}
			runFor(50);
		}
	}

	/** Lets real time and the looper's clock run on together (timers on background threads, such as sleep actions). */
	protected static void runFor(long ms) throws InterruptedException {
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(50);
			idleFor(50);
		}
	}

	/** The question an outside link asks before it opens, once the link's action (on its own thread) has shown it. */
	protected AlertDialog exitQuestion() throws Exception {
		String question = viewer.getString(R.string.dialog_exit_app_message);
		waitFor("the question", 5000, () -> alert(question) != null);
		return alert(question);
	}

	/** A single tap on the middle of the view, confirmed (the double-tap timeout passed), without the base's second of settling. */
	protected void tap(View view) {
		touch(view, 0, 0, false, false);
		idleFor(400);
	}

	protected void doubleTap(View view) {
		touch(view, 0, 0, false, false);
		idleFor(50);
		touch(view, 0, 0, false, false);
		idleFor(400);
	}

	/** A quick drag (a fling) from the middle of the view by (dx, dy) pixels. */
	protected void swipe(View view, int dx, int dy) {
		touch(view, dx, dy, true, false);
		idleFor(400);
	}

	/** A drag from the middle of the view by (dx, dy) pixels that comes to rest before the finger lifts. */
	protected void drag(View view, int dx, int dy) {
		touch(view, dx, dy, true, true);
		idleFor(400);
	}

	private void touch(View view, int dx, int dy, boolean move, boolean rest) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		float x = at[0] + view.getWidth() / 2f;
		float y = at[1] + view.getHeight() / 2f;
		long down = SystemClock.uptimeMillis();
		touch(down, down, MotionEvent.ACTION_DOWN, x, y);
		if (move) {
			for (int i = 1; i <= 5; i++) {
				idleFor(10);
				touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx * i / 5f, y + dy * i / 5f);
			}
			if (rest) {
				idleFor(300);
				touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y + dy);
			}
		} else {
			idleFor(20);
		}
		touch(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + dx, y + dy);
	}
}

/*
 * The app's start on a desktop (README "Start"): starts the stub servers in-process, then under
 * Robolectric launches LibraryActivity from the manifest with MainApplication, as a tablet on Wi-Fi
 * would; runs the main looper until the library has loaded (or a minute has passed), prints what the
 * screen shows (each cover's title and state) and saves a PNG of the window to target/library.png.
 * Not a test: main() runs it through JUnit, which Robolectric needs for its sandbox.
 */
package jp.co.sylalio.bepal.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.List;

import javax.inject.Inject;

import dagger.Module;
import jp.co.sylalio.bepal.android.AppTestBase;
import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.library.CoverView;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.model.LibraryViewModel;
import jp.co.sylalio.bepal.android.model.Folio;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w600dp-h960dp-port-mdpi")
public class Launcher extends AppTestBase {

	@Module(injects = Launcher.class, complete = false)
	static class Graph {
	}

	@Inject LibraryModel _libraryModel;
	@Inject LibraryViewModel _libraryViewModel;

	@Test
	public void start() throws Exception {
		network(ConnectivityManager.TYPE_WIFI, true);

		final Activity activity = Robolectric.buildActivity(LibraryActivity.class).setup().get();
		injectFromApp(new Graph());

		// Loaded: the update started on resume has ended and the grid holds the folios it left.
		try {
			waitFor("the library", 60000, () -> {
				List<Folio> folios = _libraryViewModel.getDisplayableFolios();
				return _libraryModel.getCurrentStateChangingOperation() == null && folios != null
						&& findCovers(activity.getWindow().getDecorView(), null) >= Math.min(folios.size(), 1);
			});
			// A moment more for the previews.
			long end = System.currentTimeMillis() + 1500;
			waitFor("the previews", 3000, () -> System.currentTimeMillis() > end);
		} catch (AssertionError timedOut) {
			System.out.println("The library did not finish loading within a minute.");
		}

		View root = activity.getWindow().getDecorView();
		System.out.println("Screen: " + activity.getTitle());
		StringBuilder covers = new StringBuilder();
		if (findCovers(root, covers) == 0) {
			System.out.println("  no folios");
		}
		System.out.print(covers);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		if (dialog != null && dialog.isShowing()) {
			CharSequence title = shadowOf(dialog).getTitle();
			System.out.println("Dialog: " + (title == null || title.length() == 0 ? "" : title + ": ") + shadowOf(dialog).getMessage());
		}

		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream("target/library.png")) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Window saved to target/library.png (" + root.getWidth() + "x" + root.getHeight() + ")");
	}

	/** Counts the covers on screen, adding a line for each to the given text if any. */
	private static int findCovers(View view, StringBuilder text) {
		if (view instanceof CoverView) {
			if (view.getVisibility() != View.VISIBLE) {
				return 0;
			}
			if (text != null) {
				text.append("  cover: ").append(text(view, R.id.cover_title))
						.append(" | state: ").append(text(view, R.id.cover_state)).append('\n');
			}
			return 1;
		}
		int count = 0;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				count += findCovers(((ViewGroup) view).getChildAt(i), text);
			}
		}
		return count;
	}

	private static String text(View cover, int id) {
		TextView view = (TextView) cover.findViewById(id);
		return view == null || view.getVisibility() != View.VISIBLE ? "-" : view.getText().toString();
	}

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(Launcher.class);
		for (Failure failure : result.getFailures()) {
			System.err.println(failure.getTrace());
		}
		// The stub servers' threads would keep the process alive.
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}

package jp.co.sylalio.bepal.android.folioview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

import jp.co.sylalio.bepal.android.LibraryScreenTestBase;
import jp.co.sylalio.bepal.android.content.HtmlAssetView;
import jp.co.sylalio.bepal.android.folioview.controller.NavigationController;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.folioview.view.ArticleView;
import jp.co.sylalio.bepal.android.model.Folio;

/**
 * Opens a sample folio (stubs/data/folios) in FolioActivity as the app does (downloaded from the stub
 * server and read from the library, or a folio folder from the SD-card browser), drives it with touches
 * and tells which page the screen shows. Every sample page is one plain colour, so a pixel where no overlay
 * lies names it; the PDF stand-in renders white pages, told apart by the overlays of the sample PDF.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class ViewerTestBase extends LibraryScreenTestBase {
	private static final Map<Integer, String> PAGES = new HashMap<Integer, String>();
	static {
		PAGES.put(0xffe53935, "raster/1");
		PAGES.put(0xfffb8c00, "raster/2");
		PAGES.put(0xffb3d9ff, "pdf/1 thumbnail");
		PAGES.put(0xffeceff1, "media/1");
		PAGES.put(0xff3949ab, "rb1/1");
		PAGES.put(0xff039be5, "rb1/2");
		PAGES.put(0xfff4511e, "rb2/1");
		PAGES.put(0xffffb300, "rb2/2");
		// page (384, 350) of the sample PDF: its first page holds the slideshow, the second one the
		// multi-state object
		for (int color : new int[] {0xffd81b60, 0xff8e24aa, 0xff5e35b1}) {
			PAGES.put(color, "pdf/1");
		}
		for (int color : new int[] {0xffc0ca33, 0xff7cb342, 0xff00acc1}) {
			PAGES.put(color, "pdf/2");
		}
	}

	protected ActivityController<FolioActivity> viewerController;
	protected FolioActivity viewer;

	@After
	public void closeViewer() {
		if (viewerController != null && !viewerController.get().isDestroyed()) {
			viewerController.pause().stop().destroy();
		}
	}

	/**
	 * The intent the library starts for a folio of the sample catalog: the folio is downloaded from the
	 * stub server (a tap on its cover) unless it is installed, then read (a tap).
	 */
	protected Intent libraryIntent(String folioId) throws Exception {
		String folioNumber = folioId.equals("f0001") ? "2014-06" : "2014-08";
		startLibrary(3);
		if (!folio(folioId).isInstalled()) {
			download(folioId, folioNumber);
		}
		cover(folioNumber).performClick();
		controller.pause();
		return shadowOf(activity).getNextStartedActivity();
	}

	protected FolioActivity open(Intent intent) throws Exception {
		viewerController = Robolectric.buildActivity(FolioActivity.class, intent).setup();
		viewer = viewerController.get();
		settle();
		return viewer;
	}

	/**
	 * Runs the main looper for a second of its clock while the background threads load content; the
	 * window is drawn on each step, as the screen would be (drawer and scroller animations move on in
	 * computeScroll).
	 */
	protected void settle() throws Exception {
		for (int i = 0; i < 10; i++) {
			step(100);
		}
	}

	private void step(long ms) throws Exception {
		idleFor(ms);
		View root = viewer.getWindow().getDecorView();
		if (root.getWidth() > 0) {
			draw(root).recycle();
		}
		Thread.sleep(10);
	}

	/** Waits (at most 10 s) until the screen shows the page, and asserts it does. */
	protected void assertShown(String page) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!page.equals(shown()) && System.currentTimeMillis() < end) {
			step(50);
		}
		assertEquals(page, shown());
	}

	/**
	 * The page shown: the colour near the bottom right of the page (no overlay lies there), for a white
	 * PDF page the colour of its overlays, "html" for a web page (a web view draws nothing here).
	 */
	protected String shown() {
		View root = viewer.getWindow().getDecorView();
		View pages = viewer.findViewById(jp.co.sylalio.bepal.android.R.id.folio_view);
		if (pages == null) {
			return "nothing";
		}
		int x = root.getWidth() - 12;
		int y = root.getHeight() * 3 / 4;
		ArticleView article = articleAt(pages, x, y);
		if (article != null && find(article, HtmlAssetView.class, null) != null) {
			return "html";
		}
		Bitmap bitmap = draw(root);
		int color = bitmap.getPixel(x, y);
		if (color == 0xffffffff && article != null) {
			int[] location = new int[2];
			article.getLocationOnScreen(location);
			float scale = article.getHeight() / 1024f;
			color = bitmap.getPixel(location[0] + Math.round(384 * scale), location[1] + Math.round(350 * scale));
		}
		bitmap.recycle();
		String page = PAGES.get(color);
		return page != null ? page : String.format("#%08x", color);
	}

	private static ArticleView articleAt(View view, int x, int y) {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		if (x < location[0] || y < location[1] || x >= location[0] + view.getWidth() || y >= location[1] + view.getHeight()) {
			return null;
		}
		if (view instanceof ArticleView) {
			return (ArticleView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ArticleView found = articleAt(((ViewGroup) view).getChildAt(i), x, y);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	protected static Bitmap draw(View root) {
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		return bitmap;
	}

	protected Folio folio() throws Exception {
		return field(FolioViewModel.class, "_viewModel").getCurrentFolio();
	}

	protected NavigationController navigation() throws Exception {
		return field(NavigationController.class, "_navigationController");
	}

	protected <T> T field(Class<T> type, String name) throws Exception {
		Field field = FolioActivity.class.getDeclaredField(name);
		field.setAccessible(true);
		return type.cast(field.get(viewer));
	}

	/** A one-finger drag by (dx, dy) in 8 steps of 16 ms, released while moving (a fling). */
	protected void swipe(float x, float y, float dx, float dy) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(down, down, MotionEvent.ACTION_DOWN, x, y);
		for (int i = 1; i <= 8; i++) {
			touch(down, down + i * 16, MotionEvent.ACTION_MOVE, x + dx * i / 8, y + dy * i / 8);
		}
		touch(down, down + 8 * 16, MotionEvent.ACTION_UP, x + dx, y + dy);
		settle();
	}

	/** A tap; the single tap is confirmed once the double-tap time has passed. */
	protected void tap(float x, float y) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(down, down, MotionEvent.ACTION_DOWN, x, y);
		touch(down, down + 50, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/** Two taps 150 ms apart. */
	protected void doubleTap(float x, float y) throws Exception {
		long down = SystemClock.uptimeMillis();
		touch(down, down, MotionEvent.ACTION_DOWN, x, y);
		touch(down, down + 50, MotionEvent.ACTION_UP, x, y);
		touch(down + 150, down + 150, MotionEvent.ACTION_DOWN, x, y);
		touch(down + 150, down + 200, MotionEvent.ACTION_UP, x, y);
		settle();
	}

	/** A tap on the middle of a view. */
	protected void tap(View view) throws Exception {
		int[] location = new int[2];
		view.getLocationOnScreen(location);
		tap(location[0] + view.getWidth() / 2f, location[1] + view.getHeight() / 2f);
	}

	protected void touch(long down, long time, int action, float x, float y) {
		MotionEvent event = MotionEvent.obtain(down, time, action, x, y, 0);
		viewer.dispatchTouchEvent(event);
		event.recycle();
	}

	/** Two fingers on a line through (x, y) moving from one distance apart to another. */
	protected void pinch(float x, float y, float from, float to) throws Exception {
		long down = SystemClock.uptimeMillis();
		MotionEvent.PointerProperties[] pointers = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			pointers[i] = new MotionEvent.PointerProperties();
			pointers[i].id = i;
			pointers[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].y = y;
			coords[i].pressure = 1;
		}
		int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
		for (int step = 0; step <= 10; step++) {
			float half = (from + (to - from) * step / 10) / 2;
			coords[0].x = x - half;
			coords[1].x = x + half;
			if (step == 0) {
				touch(down, down, MotionEvent.ACTION_DOWN, 1, pointers, coords);
				touch(down, down + 5, MotionEvent.ACTION_POINTER_DOWN | second, 2, pointers, coords);
			} else {
				touch(down, down + step * 20, MotionEvent.ACTION_MOVE, 2, pointers, coords);
			}
		}
		touch(down, down + 220, MotionEvent.ACTION_POINTER_UP | second, 2, pointers, coords);
		touch(down, down + 230, MotionEvent.ACTION_UP, 1, pointers, coords);
		settle();
	}

	private void touch(long down, long time, int action, int count, MotionEvent.PointerProperties[] pointers,
			MotionEvent.PointerCoords[] coords) {
		MotionEvent event = MotionEvent.obtain(down, time, action, count, pointers, coords, 0, 0, 1, 1, 0, 0, 0, 0);
		viewer.dispatchTouchEvent(event);
		event.recycle();
	}

	/** The first view of the type under the root whose content description is the text (any if null). */
	protected static <T extends View> T find(View root, Class<T> type, String description) {
		return type.cast(findView(root, view -> type.isInstance(view)
				&& (description == null || description.contentEquals(String.valueOf(view.getContentDescription())))));
	}

	/** The view of the overlay with the id in the window, once it is laid out and shown (a tap reaches it then). */
	protected <T extends View> T overlay(String id) throws Exception {
		return shown(viewer, "overlay " + id, 5000, overlayId(id));
	}
}

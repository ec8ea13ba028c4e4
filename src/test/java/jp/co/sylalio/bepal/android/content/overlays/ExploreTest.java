package jp.co.sylalio.bepal.android.content.overlays;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import jp.co.sylalio.bepal.android.content.IContent;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreTest extends FolioViewerTestBase {
	@Test
	public void explore() throws Exception {
		openFolio();
		navTo("navto://media");
		View seq = overlay("media-seq");
		idleFor(1000);
		dump(viewer.getWindow().getDecorView(), "DBG ");
		android.view.MotionEvent ev = android.view.MotionEvent.obtain(android.os.SystemClock.uptimeMillis(), android.os.SystemClock.uptimeMillis(), 0, 58, 187, 0);
		System.out.println("DBG consumed by views: " + viewer.getWindow().getDecorView().dispatchTouchEvent(ev));
		hit(viewer.getWindow().getDecorView(), 58, 187);
		System.out.println("DBG AFTER");
		dump(viewer.getWindow().getDecorView(), "DBG ");
		tap(seq);
		idleFor(1000);
		ShadowLog.stream = null;
	}

	static void hit(View v, int x, int y) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		if (x >= at[0] && y >= at[1] && x < at[0] + v.getWidth() && y < at[1] + v.getHeight()) {
			System.out.println("DBG hit " + v.getClass().getName() + " vis=" + v.getVisibility() + " clickable=" + v.isClickable());
			if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) hit(((ViewGroup) v).getChildAt(i), x, y);
		}
	}

	static void dump(View v, String in) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		String id = v instanceof IOverlayView ? ((IOverlayView) v).getData().id : "";
		String st = v instanceof IContent ? ((IContent) v).getLifecycleDelegate().getLifecycleState() + "/" + ((IContent) v).getLifecycleDelegate().getReadyState() : "";
		System.out.println(in + v.getClass().getSimpleName() + " " + id + " " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility() + " " + st);
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), in + "  ");
			}
		}
	}
}

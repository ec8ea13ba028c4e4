package jp.co.sylalio.bepal.android.content.overlays;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExploreTest extends FolioViewerTestBase {
	@Test
	public void explore() throws Exception {
		openFolio();
		dump(viewer.getWindow().getDecorView(), "");
		navTo("navto://media");
		waitFor("x", 3000, () -> true);
		idleFor(1000);
		dump(viewer.getWindow().getDecorView(), "");
	}

	static void dump(View v, String in) {
		int[] at = new int[2];
		v.getLocationOnScreen(at);
		String id = v instanceof IOverlayView ? ((IOverlayView) v).getData().id : "";
		System.out.println(in + v.getClass().getSimpleName() + " " + id + " " + at[0] + "," + at[1] + " " + v.getWidth() + "x" + v.getHeight() + " vis=" + v.getVisibility());
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				dump(((ViewGroup) v).getChildAt(i), in + "  ");
			}
		}
	}
}

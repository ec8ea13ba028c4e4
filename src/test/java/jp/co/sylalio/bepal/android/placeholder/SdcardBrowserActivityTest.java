package jp.co.sylalio.bepal.android.placeholder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;

import jp.co.sylalio.bepal.android.AppTestBase;
import jp.co.sylalio.bepal.android.content.overlays.IOverlayView;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;

public class SdcardBrowserActivityTest extends AppTestBase {

	/** A folder holding Folio.xml opens in the viewer with its first article's pages and overlays. */
	@Test
	public void folioFolderOpensInViewer() throws Exception {
		File folder = new File("stubs/data/folios/f0001").getAbsoluteFile();
		SdcardBrowserActivity browser = Robolectric.buildActivity(SdcardBrowserActivity.class).setup().get();
		browser.onFileSelected(folder);

		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(FolioActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(Uri.fromFile(folder), intent.getParcelableExtra("folio_dir"));

		ActivityController<FolioActivity> controller = Robolectric.buildActivity(FolioActivity.class, intent).setup();
		final FolioActivity viewer = controller.get();
		final Map<String, String> overlays = new TreeMap<String, String>();
		waitFor("the raster article's overlays", 10000, new Callable<Boolean>() {
			@Override
			public Boolean call() {
				overlays.clear();
				collect(viewer.getWindow().getDecorView(), overlays);
				return overlays.containsKey("raster-link-goto");
			}
		});
		assertFalse(viewer.isFinishing());
		assertEquals("ImageOverlayView", overlays.get("raster-image"));
		assertEquals("MultiStateOverlayView", overlays.get("raster-mso"));
		assertEquals("ButtonOverlayView", overlays.get("raster-button"));
		assertEquals("ButtonOverlayView", overlays.get("raster-link-navto"));
		controller.pause().stop().destroy();
	}

	private static void collect(View view, Map<String, String> overlays) {
		if (view instanceof IOverlayView) {
			overlays.put(((IOverlayView) view).getData().id, view.getClass().getSimpleName());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), overlays);
			}
		}
	}
}

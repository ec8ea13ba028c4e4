package jp.co.sylalio.bepal.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathFactory;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.CoverView;
import jp.co.sylalio.bepal.android.model.Folio;

/**
 * The library screen as a device shows it: Wi-Fi, external storage mounted with room, native graphics
 * (previews are decoded into pooled bitmaps), the sample library of stubs/data on the stub server.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class LibraryScreenTestBase extends AppTestBase {
	protected static final File CATALOG = new File("stubs/data/library.xml");
	protected ActivityController<LibraryActivity> controller;
	protected LibraryActivity activity;
	protected NativeLibraryFragment fragment;
	private boolean _catalogChanged = false;

	@Before
	public void device() {
		server.requests.clear();
		network(ConnectivityManager.TYPE_WIFI, true);
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Context context = RuntimeEnvironment.getApplication();
		ShadowStatFs.registerStats(context.getExternalFilesDir(null), 100000, 100000, 100000);
		ShadowStatFs.registerStats(context.getCacheDir(), 100000, 100000, 100000);
	}

	@After
	public void restoreServer() throws Exception {
		server.fulfillment.outage = false;
		server.fulfillment.holdParts = false;
		if (_catalogChanged) {
			server.fulfillment.useCatalog(CATALOG);
		}
	}

	/** Starts the app at its launcher screen and waits for the covers of the library. */
	protected void startLibrary(int covers) throws Exception {
		controller = Robolectric.buildActivity(LibraryActivity.class).setup();
		activity = controller.get();
		fragment = (NativeLibraryFragment) activity.getFragmentManager().findFragmentByTag("libraryFragmentTag");
		waitFor(covers + " covers", 30000, () -> covers().size() == covers && fragment._libraryModel.getCurrentStateChangingOperation() == null);
	}

	protected List<CoverView> covers() {
		List<CoverView> covers = new ArrayList<CoverView>();
		collect(activity.getWindow().getDecorView(), covers);
		return covers;
	}

	private static void collect(View view, List<CoverView> into) {
		if (view instanceof CoverView) {
			if (view.getVisibility() == View.VISIBLE) {
				into.add((CoverView) view);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), into);
			}
		}
	}

	/** The cover showing the folio number. */
	protected CoverView cover(String folioNumber) {
		for (CoverView cover : covers()) {
			if (text(cover, R.id.cover_subtitle).equals(folioNumber)) {
				return cover;
			}
		}
		throw new AssertionError("No cover " + folioNumber);
	}

	protected String state(String folioNumber) {
		return text(cover(folioNumber), R.id.cover_state);
	}

	protected static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	protected Folio folio(String id) {
		return fragment._libraryModel.getFolios().get(id);
	}

	/** Taps the cover of a downloadable folio and waits until the folio is installed. */
	protected Folio download(String folioId, String folioNumber) throws Exception {
		cover(folioNumber).performClick();
		final Folio folio = folio(folioId);
		waitFor(folioId + " installed", 10000, () -> folio.isInstalled() && folio.getCurrentStateChangingOperation() == null);
		return folio;
	}

	protected int count(String requestPart) {
		int count = 0;
		synchronized (server.requests) {
			for (String request : server.requests) {
				if (request.contains(requestPart)) {
					count++;
				}
			}
		}
		return count;
	}

	static class Settings {
		@javax.inject.Inject SettingsService settings;
	}

	@dagger.Module(injects = Settings.class, complete = false)
	static class SettingsGraph {
	}

	/** Changes a setting of the running app (before the graph first uses it), as a build with that settings file would have it. */
	@SuppressWarnings("unchecked")
	protected static void setting(String key, String value) throws Exception {
		Settings holder = new Settings();
		((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().plus(new SettingsGraph()).inject(holder);
		// The local settings too: the Config Service's endpoints, merged in the background, replace the others.
		for (String name : new String[] { "_localSettings", "_settings" }) {
			java.lang.reflect.Field field = SettingsService.class.getDeclaredField(name);
			field.setAccessible(true);
			java.util.Map<String, Object> values = new java.util.HashMap<String, Object>((java.util.Map<String, Object>) field.get(holder.settings));
			values.put(key, value);
			field.set(holder.settings, values);
		}
	}

	/** Publishes the sample catalog with the attributes changed: {xpath, attribute, value}... */
	protected void publish(String[]... changes) throws Exception {
		Document catalog = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(CATALOG);
		for (String[] change : changes) {
			Element element = (Element) XPathFactory.newInstance().newXPath().evaluate(change[0], catalog, XPathConstants.NODE);
			element.setAttribute(change[1], change[2]);
		}
		File file = File.createTempFile("library", ".xml");
		file.deleteOnExit();
		TransformerFactory.newInstance().newTransformer().transform(new DOMSource(catalog), new StreamResult(file));
		_catalogChanged = true;
		server.fulfillment.useCatalog(file);
	}
}

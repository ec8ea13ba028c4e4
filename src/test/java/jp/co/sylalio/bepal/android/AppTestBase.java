package jp.co.sylalio.bepal.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.android.vending.billing.InAppBillingStandInService;
import com.j256.ormlite.dao.DaoManager;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Predicate;

import jp.co.sylalio.bepal.android.content.overlays.IOverlayView;
import jp.co.sylalio.bepal.android.library.operation.FolioArchive;
import jp.co.sylalio.bepal.android.library.operation.FolioDownload;
import jp.co.sylalio.bepal.android.library.operation.FolioUpdate;
import jp.co.sylalio.bepal.android.library.operation.SectionDownload;
import jp.co.sylalio.bepal.android.library.operation.SectionUpdate;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.OtherFolioPart;
import jp.co.sylalio.bepal.android.model.Section;
import jp.co.sylalio.bepal.android.model.Subscription;
import jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper;
import jp.co.sylalio.bepal.stubs.StubServer;

/**
 * Base of the app's Robolectric tests: the stub servers run in-process on 127.0.0.1 (as the shipped
 * settings expect), the Play billing stand-in is bound as the device would bind it, and what the app keeps
 * per process (one database helper, the image loader) is reset between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	protected static StubServer server;

	/** Before the test's application is built: MainApplication.onCreate already asks the config service. */
	@BeforeClass
	public static void startStubs() throws Exception {
		// Each Robolectric sandbox (another SDK or graphics mode) has its own StubServer class: the one an
		// earlier sandbox of this JVM started is stopped, and this sandbox starts its own.
		Object running = System.getProperties().get(StubServer.class.getName());
		if (server == null || running != server) {
			if (running != null) {
				running.getClass().getMethod("stop").invoke(running);
			}
			server = StubServer.start(new File("stubs/data"));
			System.getProperties().put(StubServer.class.getName(), server);
		}
	}

	@Before
	public void bindBilling() throws Exception {
		Intent bind = new Intent(InAppBillingStandInService.BIND_ACTION).setPackage(InAppBillingStandInService.PLAY_PACKAGE);
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind,
				new ComponentName(InAppBillingStandInService.PLAY_PACKAGE, InAppBillingStandInService.class.getName()),
				Robolectric.setupService(InAppBillingStandInService.class).onBind(bind));
	}

	@After
	public void resetProcessState() throws Exception {
		// ApplicationOpenHelper allows one instance per class loader; each test builds a new application.
		Field count = ApplicationOpenHelper.class.getDeclaredField("_instanceCount");
		count.setAccessible(true);
		((AtomicInteger) count.get(null)).set(0);
		dropDaos();
		if (ImageLoader.getInstance().isInited()) {
			ImageLoader.getInstance().destroy();
		}
	}

	/**
	 * The model's DAOs are kept in statics, bound to the database of the test that made them. Dropped after
	 * each test, and again once the test's application is built (or rebuilt): a thread left running from
	 * before may have made one on the database it used.
	 */
	@Before
	public void dropDaos() throws Exception {
		for (Class<?> type : new Class<?>[] { Folio.class, Section.class, Article.class, OtherFolioPart.class, Subscription.class,
				FolioDownload.class, FolioUpdate.class, FolioArchive.class, SectionDownload.class, SectionUpdate.class }) {
			Field dao = type.getDeclaredField("_dao");
			dao.setAccessible(true);
			dao.set(null, null);
		}
		DaoManager.clearCache();
	}

	/** A process restart: what the process kept is dropped and the application builds its graph anew. */
	protected MainApplication restartApp() throws Exception {
		resetProcessState();
		MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
		app.init();
		dropDaos();
		return app;
	}

	/** Fills the test's @Inject fields from the app's graph; the module lists the test class in its injects. */
	protected void injectFromApp(Object module) {
		((MainApplication) RuntimeEnvironment.getApplication()).getApplicationGraph().plus(module).inject(this);
	}

	/** The device's network, of the type, connected or not (Robolectric's default is a metered mobile one). */
	protected static void network(int type, boolean connected) {
		ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED, type, 0, connected,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
	}

	/** The app's preferences of that name. */
	protected static SharedPreferences prefs(String name) {
		return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
	}

	/** A browser app on the device answers the links. */
	protected static void browserFor(String... urls) {
		for (String url : urls) {
			ResolveInfo browser = new ResolveInfo();
			browser.activityInfo = new ActivityInfo();
			browser.activityInfo.packageName = "org.example.browser";
			browser.activityInfo.name = "Browser";
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
					.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
		}
	}

	/** Runs the main looper until the condition holds, while background threads work. */
	protected static void waitFor(String what, long timeoutMs, Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + timeoutMs;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("Timed out waiting for " + what);
			}
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the main looper's clock run on by ms (animations, timers, delayed tasks). */
	protected static void idleFor(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The first view under root, depth first, that the test accepts; null if none. */
	protected static View findView(View root, Predicate<View> test) {
		if (test.test(root)) {
			return root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = findView(((ViewGroup) root).getChildAt(i), test);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Accepts the view of the overlay with the id. */
	protected static Predicate<View> overlayId(String id) {
		return view -> view instanceof IOverlayView && id.equals(((IOverlayView) view).getData().id);
	}

	/** The view in the activity's window that the test accepts, once it is laid out and shown, waiting up to ms. */
	@SuppressWarnings("unchecked")
	protected static <T extends View> T shown(Activity activity, String what, long ms, Predicate<View> test) throws Exception {
		View[] found = new View[1];
		waitFor(what, ms, () -> (found[0] = findView(activity.getWindow().getDecorView(), test)) != null
				&& found[0].getWidth() > 0 && found[0].isShown());
		return (T) found[0];
	}

	/** The next activity the app starts, waiting for it: the app's background threads may start it a little later. */
	protected static Intent nextStarted() throws Exception {
		Intent[] started = new Intent[1];
		waitFor("an activity to start", 5000,
				() -> (started[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Whether the app has logged a message under the tag that starts with the text. */
	protected static boolean logged(String tag, String text) {
		return ShadowLog.getLogsForTag(tag).stream().anyMatch(item -> item.msg.startsWith(text));
	}

	/** The alert on screen showing the message, or null. */
	protected static AlertDialog alert(String message) {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing() && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
				return (AlertDialog) dialog;
			}
		}
		return null;
	}
}

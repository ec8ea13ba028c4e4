/*
 * Checks that typed lookups read the shipped settings, and that the Config Service reply fetched
 * after start overrides the endpoints and is saved in the "ConfigServicePrefs" preferences. Each
 * test seeds those preferences, restarts the app and only then injects, so that the checked
 * SettingsService belongs to the restarted app. The first test seeds a stale endpoint and waits
 * for the reply's endpoints to replace it. The second seeds a later last-modified date, so the
 * service answers unchanged and the saved endpoint survives.
 */
package jp.co.sylalio.bepal.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import org.junit.Test;

import javax.inject.Inject;

import dagger.Module;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.model.Marketplace;

/** The shipped settings and the Config Service's endpoints over them. */
public class SettingsTest extends AppTestBase {
	/**
	 * complete = false lets Dagger accept a module that provides nothing itself; SettingsService
	 * has to come from the application graph it is joined to.
	 */
	@Module(injects = SettingsTest.class, complete = false)
	static class Graph {
	}

	/**
	 * Matched exactly with contains, so any change in the parameters or their order fails both
	 * tests.
	 */
	private static final String CONFIG_REQUEST =
			"GET /config/1/accounts/sample-account-0001?role=viewer&integratorId=sample-integrator";

	@Inject SettingsService _settings;

	/**
	 * Holds the reply's last-modified date and one entry per endpoint, keyed "endpoint:" plus the
	 * setting name.
	 */
	private final SharedPreferences _saved = prefs("ConfigServicePrefs");

	@Test
	public void shippedSettingsWithTheConfigServiceEndpointsOverThem() throws Exception {
		// An earlier run saved an endpoint the service now gives otherwise.
		_saved.edit().putString("lastModified", "Thu, 01 Jan 1970 00:00:00 GMT")
				.putString("endpoint:Endpoints/FulfillmentOrigin", "http://127.0.0.1:9/old").commit();
		// commit writes synchronously, so the restarted app reads the seeded values.
		restartApp();
		injectFromApp(new Graph());

		assertEquals("sample-account-0001", _settings.getString("AccountId"));
		assertEquals(Boolean.TRUE, _settings.getBoolean("Analytics/ShowOptInDialog"));
		// A delta of zero needs the exact float; 1.5 is exactly representable.
		assertEquals(1.5f, _settings.getFloat("ScaleUpFoliosMaximum"), 0f);
		assertEquals(2, _settings.getInteger("Endpoints/DirectEntitlementVersion"));
		// Unknown keys give null from both getters, not an empty string or false.
		assertNull(_settings.getString("NoSuchSetting"));
		assertNull(_settings.getBoolean("NoSuchSetting"));
		assertEquals(Marketplace.GOOGLE, _settings.getMarketplace());
		assertEquals("1024x768,2048x1536", _settings.getSupportedRenditionsAsServerString());

		waitFor("the config reply", 5000, () -> "http://127.0.0.1:8765/fulfillment".equals(_settings.getString("Endpoints/FulfillmentOrigin")));
		assertTrue(server.requests.contains(CONFIG_REQUEST));
		assertEquals("http://127.0.0.1:8765/direct", _settings.getString("Endpoints/DirectEntitlement"));
		// Kept for the next start: the reply's date and endpoints.
		assertTrue(_saved.getString("lastModified", "").endsWith(" GMT"));
		assertEquals("http://127.0.0.1:8765/direct", _saved.getString("endpoint:Endpoints/DirectEntitlement", null));
	}

	@Test
	public void unchangedConfigKeepsTheSavedEndpoints() throws Exception {
		// The app's first start has saved its reply by now, which would replace what is saved here.
		waitFor("the first start's config reply", 5000, () -> logged("SETTINGS", "Merged "));
		// The saved endpoint differs from the service's, so finding it still in place afterwards
		// proves that the unchanged reply merged nothing.
		_saved.edit().putString("lastModified", "Fri, 01 Jan 2100 00:00:00 GMT")
				.putString("endpoint:Endpoints/FulfillmentOrigin", "http://127.0.0.1:8765/saved").commit();
		// Cleared so that the contains check below sees only the restarted app's requests.
		server.requests.clear();
		restartApp();
		injectFromApp(new Graph());
		waitFor("the 304 handled", 5000, () -> logged("CONFIG", "Successfully communicated with Config Service, but data has not changed"));
		assertTrue(server.requests.contains(CONFIG_REQUEST));
		assertEquals("http://127.0.0.1:8765/saved", _settings.getString("Endpoints/FulfillmentOrigin"));
		// An unchanged reply does not rewrite the saved date.
		assertEquals("Fri, 01 Jan 2100 00:00:00 GMT", _saved.getString("lastModified", null));
	}
}

package jp.co.sylalio.bepal.android.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.common.base.Joiner;
import com.google.common.base.Strings;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.model.Marketplace;
import jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * The application's settings: the values of res/raw/application_settings.xml, with the endpoints
 * of the Config Service merged over them when the setting Endpoints/ConfigService names its base
 * URL.  The remote endpoints and their Last-Modified date are kept in SharedPreferences, so they
 * apply from the start on the next run, offline and after a 304.  The request itself runs on the
 * background executor, because this singleton is built inside Application.onCreate.
 */
@Singleton
public class SettingsService {
    /** The setting that holds the Config Service's base URL. */
    static final String CONFIG_SERVICE_KEY = "Endpoints/ConfigService";

    private static final String PREFERENCES_NAME = "ConfigServicePrefs";
    private static final String LAST_MODIFIED_KEY = "lastModified";
    /** Saved endpoints are stored under this prefix plus their setting key. */
    private static final String ENDPOINT_PREFIX = "endpoint:";

    private final Map<String, Object> _localSettings;
    private final ConfigService _configService;
    private final SharedPreferencesFactory _sharedPreferencesFactory;

    /** The local settings with the remote endpoints over them; replaced whole, never changed. */
    private volatile Map<String, Object> _settings;

    @Inject
    public SettingsService(
        LocalSettingsReader localSettingsReader,
        ConfigService configService,
        SharedPreferencesFactory sharedPreferencesFactory,
        BackgroundExecutor executor)
    {
        _localSettings = localSettingsReader.getSettings();
        _configService = configService;
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _settings = Collections.unmodifiableMap(_localSettings);

        final String configBaseUrl = getString(CONFIG_SERVICE_KEY);

        if (!Strings.isNullOrEmpty(configBaseUrl)) {
            // Endpoints saved by an earlier run apply at once; the request may replace them.
            mergeEndpoints(readSavedEndpoints());

            executor.execute(new Runnable() {
                @Override
                public void run() {
                    updateEndpointsFromConfigService(configBaseUrl);
                }
            });
        }
    }

    /**
     * @return the setting's text, or null when it is absent
     */
    public String getString(String key) {
        final Object value = _settings.get(key);
        return (value instanceof String) ? (String) value : null;
    }

    /**
     * @return true or false for "true"/"false" (any case), or null when the setting is absent
     */
    public Boolean getBoolean(String key) {
        final String value = getString(key);
        return (value != null) ? Boolean.valueOf(value) : null;
    }

    /**
     * @return the setting as a number, or null when it is absent or not a number
     */
    public Float getFloat(String key) {
        final String value = getString(key);
        return (value != null) ? Floats.tryParse(value) : null;
    }

    /**
     * @return the setting as a whole number, or 0 when it is absent or not a number
     */
    public int getInteger(String key) {
        final String value = getString(key);
        final Integer result = (value != null) ? Ints.tryParse(value) : null;
        return (result != null) ? result : 0;
    }

    /**
     * @return the marketplace this build is for (the Marketplace setting), never null
     */
    public Marketplace getMarketplace() {
        final String marketplace = getString("Marketplace");

        if ("GooglePlay".equals(marketplace)) {
            return Marketplace.GOOGLE;
        } else if ("Amazon".equals(marketplace)) {
            return Marketplace.AMAZON;
        } else if ("Samsung".equals(marketplace)) {
            return Marketplace.SAMSUNG;
        }
        return Marketplace.NONE;
    }

    /**
     * @return whether this app is the content viewer (boolean setting ContentViewer, default false)
     */
    public boolean isAdobeContentViewer() {
        return Boolean.TRUE.equals(getBoolean("ContentViewer"));
    }

    /**
     * @return whether instant viewing is available: it needs the exploded content service
     */
    public boolean isInstantViewingTurnedOn() {
        return !Strings.isNullOrEmpty(getString("Endpoints/ExplodedContentService"));
    }

    /**
     * @return the supported renditions as the server expects them, e.g. "1024x768,2048x1536", or
     * null when none are set
     */
    public String getSupportedRenditionsAsServerString() {
        final Object renditions = _settings.get("SupportedRenditions");

        if (renditions instanceof Collection && !((Collection<?>) renditions).isEmpty()) {
            return Joiner.on(',').join((Collection<?>) renditions);
        }
        return null;
    }

    /**
     * Maps an endpoint name of the Config Service to the setting key its users read.
     */
    static String toSettingKey(String endpointName) {
        if ("external_signin".equals(endpointName)) {
            return "Endpoints/DirectEntitlement";
        } else if ("external_signin_version".equals(endpointName)) {
            return "Endpoints/DirectEntitlementVersion";
        }
        return "Endpoints/" + endpointName;
    }

    private void updateEndpointsFromConfigService(String configBaseUrl) {
        final SharedPreferences prefs = getPreferences();
        final ConfigService.ViewerRoleResponse response = _configService.getViewerRoleEndpoints(
            configBaseUrl,
            getString("AccountId"),
            getString("IntegratorId"),
            prefs.getString(LAST_MODIFIED_KEY, null));

        // A 304 or a failure comes back with neither a date nor endpoints; the saved ones stay.
        if (response.lastModifiedDate == null && response.endpoints.isEmpty()) {
            return;
        }

        final Map<String, String> endpoints = new HashMap<String, String>();
        for (Map.Entry<String, String> entry : response.endpoints.entrySet()) {
            final String value = Strings.nullToEmpty(entry.getValue()).trim();
            // Empty values add no key, as in the local settings.
            if (!value.isEmpty()) {
                endpoints.put(toSettingKey(entry.getKey()), value);
            }
        }

        final SharedPreferences.Editor editor = prefs.edit();
        editor.clear();
        editor.putString(LAST_MODIFIED_KEY, response.lastModifiedDate);
        for (Map.Entry<String, String> entry : endpoints.entrySet()) {
            editor.putString(ENDPOINT_PREFIX + entry.getKey(), entry.getValue());
        }
        editor.apply();

        mergeEndpoints(endpoints);
        DpsLog.i(DpsLogCategory.SETTINGS, "Merged %d endpoints from the Config Service.", endpoints.size());
    }

    private Map<String, String> readSavedEndpoints() {
        final Map<String, String> endpoints = new HashMap<String, String>();

        for (Map.Entry<String, ?> entry : getPreferences().getAll().entrySet()) {
            if (entry.getKey().startsWith(ENDPOINT_PREFIX) && entry.getValue() instanceof String) {
                endpoints.put(entry.getKey().substring(ENDPOINT_PREFIX.length()), (String) entry.getValue());
            }
        }
        return endpoints;
    }

    /**
     * Replaces the settings with the local ones plus the given endpoints over them.
     */
    private synchronized void mergeEndpoints(Map<String, String> endpoints) {
        final Map<String, Object> merged = new HashMap<String, Object>(_localSettings);
        merged.putAll(endpoints);
        _settings = Collections.unmodifiableMap(merged);
    }

    private SharedPreferences getPreferences() {
        return _sharedPreferencesFactory.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}

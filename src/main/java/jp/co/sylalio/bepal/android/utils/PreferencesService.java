/*
 * Reads and writes boolean settings in the default shared preferences. Keys are given as string
 * resource IDs and resolved against the application context. The preferences object is fetched on
 * first use and reused after that.
 */
package jp.co.sylalio.bepal.android.utils;

import android.content.SharedPreferences;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;

@Singleton
public class PreferencesService {
	private SharedPreferencesFactory _sharedPreferencesFactory;
	private SharedPreferences _sharedPreferences = null;

	@Inject
	public PreferencesService(SharedPreferencesFactory sharedPreferencesFactory) {
		_sharedPreferencesFactory = sharedPreferencesFactory;
	}
	
	public SharedPreferences getSharedPreferences() {
		// Fetched from the factory on the first call and cached for later ones.
		if (_sharedPreferences == null) {
			_sharedPreferences = _sharedPreferencesFactory.getDefaultSharedPreferencesFromPreferenceManager();
		}
			
		return _sharedPreferences;
	}
	
	public void setBoolean(int resId, boolean value) {
		String key = MainApplication.getAppContext().getString(resId);
		// apply updates the in-memory preferences at once and writes them to disk asynchronously.
		getSharedPreferences().edit().putBoolean(key, value).apply();
	}
	
	/**
	 * Returns null when the key is absent, so callers can tell unset apart from false. The false
	 * default below never applies, because contains has already confirmed that the key exists.
	 */
	public Boolean getBoolean(int resId) {
		Boolean returnValue = null;
		String key = MainApplication.getAppContext().getString(resId);
		if (getSharedPreferences().contains(key)) {
			returnValue = getSharedPreferences().getBoolean(key, false);
		}
		
		return returnValue;
	}
	
	public boolean getBoolean(int resId, boolean defValue) {
		String key = MainApplication.getAppContext().getString(resId);
		return getSharedPreferences().getBoolean(key, defValue);
	}

	public void registerOnChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
		getSharedPreferences().registerOnSharedPreferenceChangeListener(listener);
	}

}

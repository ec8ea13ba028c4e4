package jp.co.sylalio.bepal.android.library.settings;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import jp.co.sylalio.bepal.android.R;

/**
 * The library's settings screen: downloads on metered networks and usage tracking. The
 * preferences live in the default shared preferences, under the texts of the string resources
 * settings_allow_any_downloads and trackingEnabled, where PreferencesService reads them. Neither
 * has a default value, so opening this screen leaves an unanswered setting unset (the usage
 * tracking prompt is only shown while it is unset).
 */
public class SettingsActivity extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.library_settings);
	}
}

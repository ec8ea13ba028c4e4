/*
 * Hands out SharedPreferences instances built from the application context that MainApplication
 * holds, through one injectable singleton instead of static calls.
 */
package jp.co.sylalio.bepal.android.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;

@Singleton
public class SharedPreferencesFactory {

    @Inject
    public SharedPreferencesFactory() {
    }

    public SharedPreferences getSharedPreferences(String name, int permission) {
        // The name selects the preferences file, and permission is the Context mode flag, passed
        // through unchanged.
        return MainApplication.getAppContext().getSharedPreferences(name, permission);
    }

    public SharedPreferences getDefaultSharedPreferencesFromPreferenceManager() {
        return PreferenceManager.getDefaultSharedPreferences(MainApplication.getAppContext());
    }
}

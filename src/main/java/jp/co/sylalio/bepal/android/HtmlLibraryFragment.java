/*
 * Fragment that shows the custom web view layout and, each time it resumes, may ask the user
 * whether to enable usage tracking.
 */
package jp.co.sylalio.bepal.android;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.analytics.TrackerServiceUtils;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.utils.PreferencesService;

public class HtmlLibraryFragment extends Fragment {

    @Inject
    PreferencesService _preferencesService;

    @Inject
    SettingsService _settingsService;

    @Inject
    TrackerServiceUtils _trackerServiceUtils;

    public HtmlLibraryFragment() {
        super();
        // Injects in the constructor so the services are set before any lifecycle callback runs;
        // the instance is retained across configuration changes.
        MainApplication.getApplication().getApplicationGraph().inject(this);
        setRetainInstance(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();

        // A missing setting comes back as null and is treated like false.
        Boolean showOptInDialog = _settingsService.getBoolean("Analytics/ShowOptInDialog");

        // Prompt only if the opt-in dialog is enabled and the user has not chosen yet
        if (showOptInDialog != null && showOptInDialog
                && _preferencesService.getBoolean(R.string.preference_enable_usage_tracker) == null) {
            _trackerServiceUtils.showEnableUsageTrackerPrompt(getActivity());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container.
        return inflater.inflate(R.layout.custom_web_view, container, false);
    }
}

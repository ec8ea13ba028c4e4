package jp.co.sylalio.bepal.android.analytics;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.utils.AlertUtils;
import jp.co.sylalio.bepal.android.utils.PreferencesService;

/**
 * Manages and keeps states of service involved in tracking
 */
@Singleton
public class TrackerServiceUtils {

    /**
     * Key for usage tracking preferences bundle
     */
    protected static String USAGE_TRACKING_PREFERENCES_KEY = "UsageTrackingSetting";

    /**
     * Key for usage tracking enable value
     */
    protected static String USAGE_TRACKING_PREFERENCES_ENABLE_KEY = "Enabled";

    /**
     * Alert utils
     */
    private AlertUtils _alertUtils;

    /**
     * Dialog that informs user about enabling usage tracking
     */
    private AlertDialog _usagePromptDialog;

    /**
     * Preference service
     */
    private PreferencesService _preferenceService;

    /**
     * Creates util
     * @param alertUtils alert utils
     * @param preferenceService preference service
     */
    @Inject
    public TrackerServiceUtils(AlertUtils alertUtils, PreferencesService preferenceService) {
        // As a singleton, one instance and one prompt field are shared by every caller.
        _alertUtils = alertUtils;
        _preferenceService = preferenceService;
    }

    /**
     * Presents dialog with question whether to enable user analytics
     */
    public void showEnableUsageTrackerPrompt(Activity activity) {
        // Only one prompt is shown at a time, and a call made while it is showing does nothing. A
        // dismissed dialog is built again on the next call.
        if (_usagePromptDialog == null || !_usagePromptDialog.isShowing()) {
            AlertDialog.Builder builder = _alertUtils.createAlertBuilder();
            builder.setTitle(activity.getResources().getString(R.string.UsageTrackingTitle));
            builder.setMessage(activity.getResources().getString(R.string.UsageTrackingQuestion));

            builder.setPositiveButton(R.string.Enable, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Both buttons write the same preference, so the latest answer replaces any
                    // earlier one.
                    _preferenceService.setBoolean(R.string.trackingEnabled, true);
                }
            });

            builder.setNegativeButton(R.string.NotRight, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    _preferenceService.setBoolean(R.string.trackingEnabled, false);
                }
            });

            builder.setIcon(android.R.drawable.ic_dialog_info);
            _usagePromptDialog = builder.show();

            // show() has already displayed the dialog, so this setting applies to the live dialog.
            // Touching outside does not dismiss it without an answer.
            _usagePromptDialog.setCanceledOnTouchOutside(false);
        }
    }
}

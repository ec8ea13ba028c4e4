/*
 * Builds alert dialogs on the current activity and uses one to ask before a download on a metered
 * network. createAlertBuilder returns a builder tied to MainApplication's current activity, or
 * logs an error and returns null when there is none. The download check reads the
 * allow-any-downloads preference and NetworkUtils. If a warning is needed, it shows the dialog on
 * the UI thread and runs the positive or negative runnable for the button pressed; otherwise it
 * runs the positive runnable at once.
 */
package jp.co.sylalio.bepal.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

@Singleton
public class AlertUtils {
    /**
     * Injections
     */

    @Inject
    PreferencesService _preferencesService;
    @Inject
    NetworkUtils _networkUtils;
    @Inject
    ThreadUtils _threadUtils;

    /**
     * Public constructor
     */

    @Inject
    public AlertUtils() {
    }

    /**
     * Public methods
     */

    public AlertDialog.Builder createAlertBuilder() {
        // Callers must handle a null result, which occurs whenever no activity is current.
        AlertDialog.Builder builder = null;
        Activity currentActivity = MainApplication.getCurrentActivity();
        if (currentActivity != null) {
            builder = new AlertDialog.Builder(currentActivity);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot create dialog because the currentActivity is null");
        }
        return builder;
    }

    /**
     * positiveRunnable must not be null, but negativeRunnable may be. Without a warning the
     * positive runnable runs on the caller's thread; after a button press it runs on the UI
     * thread.
     */
    public void warnUserIfMeteredConnectionBeforeDownload(final Runnable positiveRunnable, final Runnable negativeRunnable) {
        // The dialog appears only when the preference is false (also its value when never set) and
        // the network is metered. Once downloads are always allowed, the network check is skipped.
        if (!_preferencesService.getBoolean(R.string.settings_allow_any_downloads, /* defaultValue: */ false) && _networkUtils.isNetworkMetered()) {
            // Show warning dialog on ui thread
            _threadUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder = createAlertBuilder();
                    // If negativeRunnable is null here, nothing runs and the download simply does
                    // not start.
                    if (builder == null) {
                        // No activity to ask the user, so treat it as a cancel.
                        if (negativeRunnable != null) {
                            negativeRunnable.run();
                        }
                        return;
                    }

                    builder.setTitle(R.string.Download_restriction_title);
                    builder.setMessage(R.string.Download_restriction_message);
                    // Not cancelable, so back presses or outside taps cannot dismiss the dialog;
                    // one of the three buttons must decide.
                    builder.setCancelable(false);

                    builder.setPositiveButton(R.string.Download_restriction_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    // Saving true before running means later calls take the else branch and never
                    // show this dialog again.
                    builder.setNeutralButton(R.string.Download_restriction_always_allow, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Set the setting to always allow downloads
                            _preferencesService.setBoolean(R.string.settings_allow_any_downloads, true);
                            positiveRunnable.run();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.Download_restriction_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (negativeRunnable != null) {
                                negativeRunnable.run();
                            }
                            dialog.dismiss();
                        }
                    });

                    // Show alert dialog
                    builder.show();
                }
            });
        } else {
            positiveRunnable.run();
        }
    }
}

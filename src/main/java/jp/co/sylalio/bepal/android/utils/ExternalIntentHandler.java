package jp.co.sylalio.bepal.android.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.util.List;
import java.util.Locale;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.analytics.UrlDestination;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;

/**
 * Starts VIEW intents from the foreground activity, and launches only after the package manager
 * resolves at least one activity for the intent.
 */
@Singleton
public class ExternalIntentHandler
{
    @Inject
    TrackerService _trackerService;

    public ExternalIntentHandler()
    {
        // Fields are injected from the application graph here. When the inject adapter builds this
        // class, it assigns them again afterwards.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    /**
     * Convenience method to track the uri with trackerservice simultaneously with handing off the uri.
     *
     * @param uri The uri that is to be displayed
     * @param resourceId The id of the resource that was clicked.
     * @param overlayType The type of the resource that was clicked.
     * @return True if we were able to handle the uri.
     */
    public boolean handleUriWithAnalytics(Uri uri, String resourceId, OverlayType overlayType)
    {
        // Only URIs that UriUtils.isHttpUri accepts are tracked, and only while an activity is
        // current. The URI is opened in every case.
        if (UriUtils.isHttpUri(uri))
        {
            if (MainApplication.getCurrentActivity() != null)
            {
                _trackerService.trackURLClicks(
                        uri.toString(),
                        UrlDestination.IN_DEVICE_BROWSER,
                        resourceId,
                        overlayType);
            }
        }
        else
        {
            DpsLog.d(DpsLogCategory.ANALYTICS, "Not tracking non-HTTP URI of: %s", uri);
        }

        return handleUri(uri);
    }

    /**
     * Create an {@link Intent} that will open the provided {@link Uri} and
     * start it from the current activity.
     *
     * @return {@code true} if an activity was found for the {@link Uri}.
     */
    public boolean handleUri(Uri uri)
    {
        return handleIntent(new Intent(Intent.ACTION_VIEW, uri));
    }

    /**
     * Determine whether there are currently applications installed that can
     * handle the provided {@link Uri}.
     *
     * @return {@code true} if there is an app installed that can handle the
     *         provided {@link Uri}.
     */
    public boolean canHandleUri(Uri uri)
    {
        // Returns false for a null URI or when no activity is current. Nothing is started here.
        boolean result = false;
        if (uri != null)
        {
            Context context = MainApplication.getCurrentActivity();
            if (context != null)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent, 0);
                if (list != null && !list.isEmpty())
                {
                    result = true;
                }
            }
        }
        return result;
    }

    /**
     * Start the provided {@link Intent} from the current activity.
     * <p>
     * If no activity can handle the {@link Intent}, an error is logged.
     *
     * @return {@code true} if an activity was found for the {@link Intent}.
     */
    public boolean handleIntent(Intent intent)
    {
        boolean handled = false;

        // Use the current activity rather than the application as the context.
        Activity context = MainApplication.getCurrentActivity();

        // An activity context is required because these intents set no FLAG_ACTIVITY_NEW_TASK,
        // which starting from a non-activity context would need.
        if (context == null)
        {
            DpsLog.e(
                    DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                    "No context available for the external intent: " + intent.getDataString());
        }
        else
        {
            handled = handleIntent(intent, context);
        }

        return handled;
    }

    /**
     * Open the provided file {@link Uri} with an activity chosen by the mime
     * type of its file extension.
     *
     * @return {@code true} if an activity was found for the {@link Uri}.
     */
    public boolean handleFileUri(Uri uri)
    {
        boolean handled = false;

        String fileExtension;
        String mimeType;
        Intent intent;
        Intent browserIntent;

        // For example, ".../page.html" gives "html" and then "text/html". An extension with no
        // known type leaves mimeType null, and the intent is then sent without a type.
        fileExtension = MimeTypeMap.getFileExtensionFromUrl(uri.toString());

        if (fileExtension != null)
        {
            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
        }
        else
        {
            mimeType = null;
        }

        // If the file is an HTML file specify that it should be opened
        // with Chrome or the stock Android Browser rather than
        // allowing a choice of all applications that can handle the
        // URI.
        if (mimeType != null && mimeType.toLowerCase(Locale.ENGLISH).contains("html"))
        {
            // Chrome
            intent = new Intent(android.content.Intent.ACTION_VIEW);
            // Lowercasing with Locale.ENGLISH keeps the check independent of the device locale.
            // The contains() test also matches types such as application/xhtml+xml.
            intent.setDataAndType(uri, mimeType);
            // This is an explicit component, so it resolves only if that package and activity are
            // installed.
            intent.setClassName("com.android.chrome", "com.android.chrome.Main");

            // Stock Android Browser
            browserIntent = new Intent(android.content.Intent.ACTION_VIEW);
            // setDataAndType is used because setData and setType each clear the other.
            browserIntent.setDataAndType(uri, mimeType);
            browserIntent.setClassName("com.android.browser", "com.android.browser.BrowserActivity");

            // Short-circuits: the stock browser is tried only when Chrome cannot be resolved. Each
            // failed attempt also logs an error.
            if (handleIntent(intent) || handleIntent(browserIntent))
            {
                handled = true;
            }
        }
        else
        {
            intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimeType);
            if (handleIntent(intent))
            {
                handled = true;
            }
        }

        if (!handled)
        {
            DpsLog.e(DpsLogCategory.WEBVIEW, "No available activity for %s", uri);
        }

        return handled;
    }

    /**
     * Returns true once at least one activity resolves, even if startActivity then throws
     * ActivityNotFoundException. That exception is only logged.
     */
    private boolean handleIntent(Intent intent, Context context)
    {
        boolean handled = false;
        PackageManager packageManager = context.getPackageManager();

        List<ResolveInfo> activities = packageManager.queryIntentActivities(intent, 0);
        if (activities != null && !activities.isEmpty())
        {
            try
            {
                context.startActivity(intent);
            }
            catch (ActivityNotFoundException e)
            {
                DpsLog.e(DpsLogCategory.EXTERNAL_INTENT_HANDLER, e);
            }
            handled = true;
        }
        else
        {
            DpsLog.e(
                    DpsLogCategory.EXTERNAL_INTENT_HANDLER,
                    "No activities available that can perform intent: " + intent.getDataString());
        }

        return handled;
    }
}

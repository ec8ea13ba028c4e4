/*
 * Checks the APK's assets for an index.html entry, in the banner folder and in the library folder,
 * using the injected context's AssetManager. Both methods return false when the entry is absent.
 * They also return false after logging an error when listing the folder throws an IOException.
 */
package jp.co.sylalio.bepal.android.utils;

import android.content.Context;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

@Singleton
public class AssetUtils {

    /**
     * Private members
     */

    private Context _context;

    /**
     * Public methods
     */

    @Inject
    public AssetUtils(Context context) {
        _context = context;
    }

    public boolean evaluateBannerAvailability() {
        boolean success = false;

        try {
            String banners[] = _context.getAssets().list("banner");
            // Only direct entries are compared, so an index.html nested deeper, such as
            // banner/sub/index.html, does not count.
            for (String htmlBanner : banners) {
                if (htmlBanner.equals("index.html")) {
                    success = true;
                    break;
                }
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of EntitlementBanner. No Banner will be shown.");
        }

        return success;
    }

    public boolean isHtmlLibraryAvailable() {
        boolean success = false;
        try {
            String libraries[] = _context.getAssets().list("library");
            List<String> libraryList = Arrays.asList(libraries);
            // Uses the same exact, case-sensitive name match as the banner check.
            success = libraryList.contains("index.html");

        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.WEBVIEW, "Unable to evaluate existence of HTML library.");
        }

        return success;
    }
}

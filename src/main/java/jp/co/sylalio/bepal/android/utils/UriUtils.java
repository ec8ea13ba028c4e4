package jp.co.sylalio.bepal.android.utils;

import android.net.Uri;
import android.text.TextUtils;

import com.google.common.base.Strings;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers only.
 */
public final class UriUtils {

    public static final Uri stringToAndroidUri(String rawUri) {
        return Uri.parse(rawUri);
    }

    /**
     * The Android getters return decoded parts, and the multi-argument URI constructors quote any
     * illegal characters again; the query keeps its encoded form so escaped delimiters stay
     * escaped. Opaque URIs such as mailto:x have no authority or path, so they
     * use the scheme-specific form.
     */
    public static final URI stringToJavaUri(String rawUri) throws URISyntaxException {
        Uri androidUri = stringToAndroidUri(rawUri);
        String scheme = androidUri.getScheme();
        String fragment = androidUri.getFragment();
        URI toReturn = null;
        if (androidUri.isOpaque()) {
            toReturn = new URI(scheme, androidUri.getSchemeSpecificPart(),
                    fragment);
        } else {
            String query = androidUri.getEncodedQuery();
            toReturn = new URI(new URI(scheme, androidUri.getAuthority(),
                    androidUri.getPath(), null, null)
                    + (query == null ? "" : "?" + Uri.encode(query, "%;/?:@&=+$,"))
                    + new URI(null, null, fragment));
        }
        return toReturn;
    }

    public static final Uri resolveUri(Uri baseUri, String rawUri) {
        Uri relativeUri = stringToAndroidUri(rawUri);
        Uri resolvedUri = relativeUri;
        if (!resolvedUri.isAbsolute()) {
            Uri.Builder uriBuilder = baseUri.buildUpon();
            String path = relativeUri.getEncodedPath();
            if (!Strings.isNullOrEmpty(path)) {
                if (!path.startsWith("/")) {
                    String basePath = baseUri.getEncodedPath();
                    String dir = basePath == null ? "" : basePath.substring(0, basePath.lastIndexOf('/') + 1);
                    path = (dir.isEmpty() ? "/" : dir) + path;
                }
                uriBuilder.encodedPath(removeDotSegments(path));
            }

            String fragment = relativeUri.getEncodedFragment();
            if (fragment != null) {
                uriBuilder.encodedFragment(fragment);
            }

            String query = relativeUri.getEncodedQuery();

            if (query != null) {
                uriBuilder.encodedQuery(query);
            }

            resolvedUri = uriBuilder.build();
        }

        return resolvedUri;
    }

    private static String removeDotSegments(String path) {
        String[] segments = path.split("/", -1);
        List<String> output = new ArrayList<>();
        for (int i = 0; i < segments.length; i++) {
            String segment = segments[i];
            if (segment.equals(".") || segment.equals("..")) {
                if (segment.equals("..") && output.size() > 1) {
                    output.remove(output.size() - 1);
                }
                if (i == segments.length - 1) {
                    output.add("");
                }
            } else {
                output.add(segment);
            }
        }
        return TextUtils.join("/", output);
    }

    /**
     * Gets the file represented by a given URI. This method assumes that the URI represents a free-standing file
     * (e.g., created by using Uri.fromFile(File)). It will typically NOT work for virtual URIs representing files
     * within or compressed inside a single file resource.
     *
     * @param uri URI for which a file should be generated. Must not be a relative URI and must have a scheme of "file"
     * @return File representing the file for the given uri. The method does NOT check whether the file pointed actually
     * exists on disk. If it doesn't exist, you may encounter a downstream error or exception.
     */
    public static File fileFromUri(Uri uri) {
        if (uri == null) {
            throw new NullPointerException("URI must not be null.");
        }
        // A relative Uri has no scheme, so checking isRelative first keeps isFileUri from being
        // reached without one.
        if (uri.isRelative() || !isFileUri(uri)) {
            throw new IllegalArgumentException("The URI must be an absolute file URI.");
        }
        return new File(uri.getPath());
    }

    public static boolean isFileUri(Uri uri) {
        return uri.getScheme().equalsIgnoreCase("file");
    }

    public static boolean isHttpUri(Uri uri) {
        return uri.getScheme().equalsIgnoreCase("http") || uri.getScheme().equalsIgnoreCase("https");
    }

    /**
     * A file URI resolves only if the file exists, http or https only when online, and any other
     * scheme always does.
     */
    public static boolean isResolvableUri(Uri uri, NetworkUtils networkUtils) {
        return ((isFileUri(uri) && fileFromUri(uri).exists()) || (!isFileUri(uri) && (!isHttpUri(uri) || networkUtils.isOnline())));
    }

    /**
     * Only checks for a non-empty string with a scheme: "x:y" passes and "/sdcard/a" does not.
     * Existence and reachability are not checked.
     */
    public static boolean isUriValid(String uri) {
        boolean toReturn = false;

        if (!Strings.isNullOrEmpty(uri)) {
            Uri androidUri = stringToAndroidUri(uri);

            if (androidUri != null && androidUri.getScheme() != null) {
                toReturn = true;
            }
        }

        return toReturn;
    }

    /**
     * True exactly when fileFromUri accepts the string; the file need not exist, and any exception
     * gives false.
     */
    public static boolean isFileUriValid(String uri) {
        boolean toReturn = false;

        if (!Strings.isNullOrEmpty(uri)) {
            try {
                File file = fileFromUri(stringToAndroidUri(uri));
                if (file != null) {
                    toReturn = true;
                }
            } catch (Exception e) {
            }
        }

        return toReturn;
    }

    /**
     * Tries to reliably combine two path parts into one meaningfully, regardless of whether they contain slashes.
     *
     * @param parentPath Part one of the combination process. If it does not end in a slash and childPath does not
     *                   start with a slash, a slash will be added for clarity of meaning.
     * @param childPath  Part two of the combination process. If it starts with a slash, but parentPath ends with one,
     *                   one of the slashes will be removed to ensure that only one slash is included.
     * @return combination of pathParts which will be meaningful, regardless of whether they contain slashes.
     */
    public static String combinePathParts(String parentPath, String childPath) {
        // Neither argument may be null. Examples: ("a/", "b"), ("a", "/b"), ("a/", "/b") and ("a",
        // "b") all give "a/b". Only one slash is removed, so ("a/", "//b") gives "a//b".
        String diskPath;

        if (parentPath.endsWith("/") && !childPath.startsWith("/") ||
                !parentPath.endsWith("/") && childPath.startsWith("/")) {
            // If parent path ends with a file separator and child path doesn't start with a file separator or
            // parent path does not end with a file separator and child path starts with a file separator: concatenate.
            diskPath = parentPath + childPath;
        } else if (parentPath.endsWith("/") && childPath.startsWith("/")) {
            // If parent path ends with a file separator and child path starts with a file separator: remove the file
            // separator from child path and concatenate.
            diskPath = parentPath + childPath.substring(1);
        } else {
            // If parent path does NOT end with a file separator and child path does not start with a file separator:
            diskPath = parentPath + "/" + childPath;
        }

        return diskPath;
    }
}

/*
 * Parses a bridge message into its action, path and data; the constructor throws JSONException if
 * any of the three keys is missing. getDestination returns the part of the path before the first
 * dot.
 */
package jp.co.sylalio.bepal.android.jsapi;

import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class JsApiAction {
    private static final Pattern _pathPattern = Pattern.compile("\\.");
    public final String action;
    public final String path;
    public final JSONObject data;

    public JsApiAction(JSONObject jsonObject) throws JSONException {
        action = jsonObject.getString("action");
        path = jsonObject.getString("path");
        data = jsonObject.getJSONObject("data");
    }

    public String getDestination() {
        String[] elements = _pathPattern.split(path);
        return elements[0];
    }
}

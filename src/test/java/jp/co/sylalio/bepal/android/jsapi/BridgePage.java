package jp.co.sylalio.bepal.android.jsapi;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The script of a page in a web view, on the JavaScript bridge: it sends its events through
 * _adobedps_native_bridge.out as the page's script does, and keeps each message the app hands to
 * window.<bridgeLocation>.input (the web view's javascript: loads, which Robolectric runs no engine for).
 */
@Implements(WebView.class)
public class BridgePage extends ShadowWebView {
	public static final String LOCATION = "reader.bridge";
	/** Each message input received, with the input's second argument under "input". */
	public final List<JSONObject> received = new ArrayList<JSONObject>();

	@Implementation
	@Override
	protected void loadUrl(String url) {
		super.loadUrl(url);
		String call = "javascript:(function(){var b=window,p=" + JSONObject.quote(LOCATION)
				+ ".split('.');for(var i=0;i<p.length;i++)b=b[p[i]];b.input(";
		if (url.startsWith(call) && url.endsWith(");})()")) {
			String arguments = url.substring(call.length(), url.length() - ");})()".length());
			int comma = arguments.lastIndexOf(",\"_");
			try {
				JSONArray messages = new JSONArray(arguments.substring(0, comma));
				Object input = new JSONArray("[" + arguments.substring(comma + 1) + "]").get(0);
				for (int i = 0; i < messages.length(); i++) {
					received.add(messages.getJSONObject(i).put("input", input));
				}
			} catch (JSONException e) {
				throw new AssertionError(e);
			}
		}
	}

	public static BridgePage of(WebView web) {
		return Shadow.extract(web);
	}

	/** What the page's script sends: one message object or an array of them. */
	public void send(String json) {
		((JsApiMediator) getJavascriptInterface("_adobedps_native_bridge")).out(json);
	}

	/** The page's bridge starts: it names its location, then its API is ready. */
	public void start(String api) {
		send("[{\"event\":{\"type\":\"BridgeInitialized\",\"bridgeLocation\":\"" + LOCATION + "\"}},"
				+ "{\"event\":{\"type\":\"" + api + "APIReady\",\"version\":\"1.1\",\"id\":\"" + api + "\"}}]");
	}

	/** One action of the page's API: {"action", "path", "data"}. */
	public void act(String api, String action, String path, String data) {
		send("{\"event\":{\"type\":\"" + api + "APIActions\",\"actions\":[{\"action\":\"" + action + "\",\"path\":\"" + path
				+ "\",\"data\":" + data + "}]}}");
	}

	/** The messages received for the path, in order. */
	public List<JSONObject> at(String path) {
		List<JSONObject> at = new ArrayList<JSONObject>();
		for (JSONObject message : new ArrayList<JSONObject>(received)) {
			if (path.equals(message.optString("path"))) {
				at.add(message);
			}
		}
		return at;
	}

	/** What the page's model holds at the path: the updates sent to it, merged in order. */
	public JSONObject merged(String path) throws JSONException {
		JSONObject merged = new JSONObject();
		for (JSONObject message : at(path)) {
			JSONObject update = message.getJSONObject("update");
			for (Iterator<String> keys = update.keys(); keys.hasNext(); ) {
				String key = keys.next();
				merged.put(key, update.get(key));
			}
		}
		return merged;
	}
}

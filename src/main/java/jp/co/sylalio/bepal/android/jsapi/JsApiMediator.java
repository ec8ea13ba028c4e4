/*
 * Bridges a WebView page's JavaScript API to native services registered by name. Calls arrive as
 * JSON through out. processJson records the bridge location on BridgeInitialized, stores the
 * version and id and activates every service on the subclass's ready event, and routes each entry
 * of the actions event to its destination service. All outbound data goes through sendToBridge, so
 * BridgeInitialized and the ready event must both arrive before anything is sent.
 */
package jp.co.sylalio.bepal.android.jsapi;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.utils.Version;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class JsApiMediator {
    /**
     * Threshold in serialized characters: 1024 * 1024 = 1,048,576.
     */
    public static int MESSAGE_CHUNK_SIZE = 1024 * 1024;

    @Inject
    ThreadUtils _threadUtils;

    /**
     * Insertion order decides the order in which services activate and in which their init
     * messages appear.
     */
    protected Map<String, JsApiService> _services = new LinkedHashMap<String, JsApiService>();

    private String _bridgeLocation = null;
    private Version _apiVersion = null;
    private String _apiId = null;
    private Boolean _canSendPartialInput = null;

    private WebView _webView = null;

    public JsApiMediator(WebView webView) {
        _webView = webView;
        // Dagger injects by runtime class, so a subclass's @Inject fields are already set when the
        // subclass constructor body runs.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }

    @JavascriptInterface
    public void out(String messageData) {
        try {
            Object jsonData = new JSONTokener(messageData).nextValue();
            if (jsonData instanceof JSONArray) {
                JSONArray messages = (JSONArray)jsonData;
                int messageCount = messages.length();
                for (int i = 0; i < messageCount; i++)
                    processJson(messages.getJSONObject(i));
            } else if (jsonData instanceof JSONObject)
                processJson((JSONObject)jsonData);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, "Can't parse JSON data from bridge: %s", messageData);
        }
    }

    /**
     * Adds the full target, for example "libraryService.folioMap", to the caller's own object as
     * "path". It then sends the object as a one-element array to the page's "_update" input.
     */
    public void sendJsonUpdate(JSONObject update, String path) {
        try {
            update.put("path", path);
            JSONArray message = new JSONArray();
            message.put(update);
            sendToBridge(message, "_update");
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
        }
    }

    protected String getJsApiReadyEventType() {
        return "";
    }

    protected String getJsApiActionsEventType() {
        return "";
    }

    /**
     * Null init results are skipped, and "_initialize" is still sent when the array is empty.
     */
    private void initializeServices() {
        JSONArray initMessages = new JSONArray();
        for (JsApiService service : _services.values()) {
            JSONObject serviceInit = service.activate(this);
            if (serviceInit != null)
                initMessages.put(serviceInit);
        }

        sendToBridge(initMessages, "_initialize");
    }

    /**
     * A missing "event" or "type" throws to out. BridgeInitialized is tested first, before the
     * subclass event names.
     */
    private void processJson(JSONObject message) throws JSONException {
        JSONObject event = message.getJSONObject("event");
        String eventType = event.getString("type");
        if (eventType.equals("BridgeInitialized"))
            _bridgeLocation = event.getString("bridgeLocation");
        else if (eventType.equals(getJsApiReadyEventType())) {
            _apiVersion = Version.fromString(event.getString("version"));
            _apiId = event.getString("id");
            DpsLog.v(DpsLogCategory.JS_BRIDGE, "%s: version: %s id: %s", getJsApiReadyEventType(), _apiVersion, _apiId);
            initializeServices();
        } else if (eventType.equals(getJsApiActionsEventType())) {
            JSONArray actions = event.getJSONArray("actions");
            int actionCount = actions.length();
            for (int i = 0; i < actionCount; i++) {
                JsApiAction action = new JsApiAction(actions.getJSONObject(i));
                // Actions for an unregistered destination are dropped without logging.
                if (_services.containsKey(action.getDestination())) {
                    JsApiService service = _services.get(action.getDestination());
                    service.processAction(action);
                }
            }
        }
    }

    private boolean canSendPartialInput() {
        // Uses the version stored by the ready event, so the result only has meaning after that
        // event.
        if (_canSendPartialInput == null)
            _canSendPartialInput = this._apiVersion.compareTo(new Version(1, 0)) > 0;
        return _canSendPartialInput;
    }

    private void sendToBridge(JSONArray messages, String path) {
        final String messageString = messages.toString();
        final String bridgeLocation = JSONObject.quote(_bridgeLocation);
        final String quotedPath = JSONObject.quote(path);
        if (canSendPartialInput() && messageString.length() > MESSAGE_CHUNK_SIZE) {
            // chunked sending is not implemented; the whole message is sent below
        }
        _threadUtils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread, where WebView calls belong. The script walks from window
                // along the dot-separated location, so "a.b" resolves to window.a.b. It then calls
                // that object's input with the JSON inlined as a JavaScript literal plus the
                // quoted path. Locale.US keeps the formatting independent of the device locale.
                _webView.loadUrl(String.format(Locale.US,
                        "javascript:(function(){var b=window,p=%s.split('.');for(var i=0;i<p.length;i++)b=b[p[i]];b.input(%s,%s);})()",
                        bridgeLocation, messageString, quotedPath));
            }
        });
    }

    public String getId() {
        return _apiId;
    }
}

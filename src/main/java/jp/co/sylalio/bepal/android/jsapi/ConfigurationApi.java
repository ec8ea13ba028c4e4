/*
 * Answers configuration requests from the JavaScript side. getInitJson reports the application id,
 * marketing version and viewer version under the "configurationService" path. call handles only
 * "canOpenURL": it asks ExternalIntentHandler whether a URL can be opened and replies through
 * sendUpdate with the caller's callback id. The two injected helpers are its only state.
 */
package jp.co.sylalio.bepal.android.jsapi;

import android.net.Uri;

import com.google.common.base.Strings;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class listens configuration API messages from JS World, and runs the specific API in this class.
 */

public class ConfigurationApi extends JsApiService {
    private DeviceUtils _deviceUtils;
    private ExternalIntentHandler _externalIntentHandler;
    
    @Inject
    public ConfigurationApi(DeviceUtils deviceUtils, ExternalIntentHandler externalIntentHandler) {
        _deviceUtils = deviceUtils;
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    public String getName() {
        return "configurationService";
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject jsonObject;
        
        try {
            jsonObject = new JSONObject();
            JSONObject update = new JSONObject();
            jsonObject.put("path", getName());
            update.put("applicationID", _deviceUtils.getApplicationId());
            update.put("applicationVersion", _deviceUtils.getMarketingVersion());
            // The viewer version comes from a static on MainApplication rather than from
            // DeviceUtils.
            update.put("adobeApplicationVersion", MainApplication.VIEWER_VERSION.toString());
            jsonObject.put("update", update);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            jsonObject = null;
        }
        
        return jsonObject;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            String methodName = action.data.getString("method");
            if (methodName.equals("canOpenURL")) {
                // getString throws when either key is absent, so such a request ends in the catch
                // and gets no reply. Values that are present but empty are skipped by the check
                // below, also with no reply.
                String url = action.data.getString("url");
                String callbackId = action.data.getString("callbackId");
                
                if (!Strings.isNullOrEmpty(url) && !Strings.isNullOrEmpty(callbackId)) {
                    JSONObject jsonObject = new JSONObject();
                    JSONObject update = new JSONObject();
                    update.put("callbackId", callbackId);
                    update.put("urlCanBeOpened", canUrlBeOpened(url));
                    // The reply carries no "path", only the callback id and the boolean, e.g.
                    // {"update":{"callbackId":"c7","urlCanBeOpened":true}}.
                    jsonObject.put("update", update);
                    sendUpdate(jsonObject);
                }
            }
            else {
                // Any other method name is only logged; the JavaScript side gets no response.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Return true if url can be opened.
     * @param url - {@link String}
     * @return boolean
     */
    private boolean canUrlBeOpened(String url) {
        // Any exception from parsing or from the handler is swallowed, leaving the answer false.
        boolean canOpenUrl = false;
        
        try {
            Uri uri = Uri.parse(url);
            canOpenUrl = _externalIntentHandler.canHandleUri(uri);
        } catch(Exception e) {}
        
        return canOpenUrl;
    }
}

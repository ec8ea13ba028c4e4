/*
 * Handles dialog requests coming from JavaScript. A call action's data names a method and a url:
 * "open" shows the url in the app's own WebViewActivity, started from the current activity, and
 * "openExternal" hands the parsed Uri to the injected ExternalIntentHandler. getInitJson reports
 * only the service name under "path".
 */
package jp.co.sylalio.bepal.android.jsapi;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.WebViewActivity;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;

import org.json.JSONException;
import org.json.JSONObject;

@Singleton
public class DialogApi extends JsApiService {
    ExternalIntentHandler _externalIntentHandler;
    @Override
    public String getName() {
        return "dialogService";
    }

    @Inject
    public DialogApi(ExternalIntentHandler externalIntentHandler) {
        _externalIntentHandler = externalIntentHandler;
    }

    @Override
    protected JSONObject getInitJson() {
        JSONObject json = null;
        try {
            json = new JSONObject();
            json.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            json = null;
        }
        return json;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // Both keys are read before the method is checked, so a missing url throws
            // JSONException and is logged in the catch even for a method that would not use it.
            String method = action.data.getString("method");
            String url = action.data.getString("url");
            if (method.equals("open")) {
                openUrl(url);
            } else if (method.equals("openExternal")) {
                Uri uri = Uri.parse(url);
                _externalIntentHandler.handleUri(uri);
            } else {
                // Unknown methods are not answered; they only log a warning.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch(JSONException ex) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, ex, "Method not found on call action");
        }
    }


    private void openUrl(String url)  {
        // The current activity is needed as the Intent's context; when there is none, the url is
        // dropped and an error is logged.
        Activity activity = MainApplication.getCurrentActivity();
        if(activity != null)  {
            Intent intent = new Intent(activity, WebViewActivity.class);
            intent.putExtra("url", url);
            // REORDER_TO_FRONT brings an already running WebViewActivity to the front of its task
            // instead of starting another instance.
            intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            activity.startActivity(intent);
        } else {
            DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open folio because the currentActivity is null");
        }
    }
}

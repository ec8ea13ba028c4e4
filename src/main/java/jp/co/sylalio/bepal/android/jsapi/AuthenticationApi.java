package jp.co.sylalio.bepal.android.jsapi;

import android.app.Activity;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.signal.Signal;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class listens method requests from JS World, and runs the specific authentication API in this class.
 * It also refreshes the local data and notifies the javascript side when authentication changes state
 */
@Singleton
public class AuthenticationApi extends JsApiService {
    
    private AuthenticationProvider _authenticationProvider;
    private Signal.Handler<Boolean> _authenticationChangedHandler = null;
    private Signal.Handler<String> _tokenChangedHandler = null;

    /**
     * Constructor
     * @param authenticationProvider - {@link AuthenticationProvider}
     */
    @Inject
    AuthenticationApi(AuthenticationProvider authenticationProvider) {
        super();
        _authenticationProvider = authenticationProvider;
    }

    @Override
    public String getName() {
        return "authenticationService";
    }

    @Override
    public JSONObject onActivate() {
        // Fires on sign-in state changes and sends isUserAuthenticated, userName and token
        // together.
        _authenticationChangedHandler = new Signal.Handler<Boolean>() {
            @Override
            public void onDispatch(Boolean isAuthenticated) {
                try {
                    // A null path makes JSONObject.put drop the "path" key, so the update carries
                    // only "update".
                    sendUpdate(getUpdateJson(null, isAuthenticated));
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
            }
        };
        _authenticationProvider.getAuthenticationChangedSignal().add(_authenticationChangedHandler);
        
        
        // Only an EntitlementService exposes the token signal. With any other provider no
        // token-only updates are sent, and token and userName are always "".
        if (_authenticationProvider instanceof EntitlementService) { // we do not have access to the token changed signal through AuthenticationProvider interface
            // listen to any token updates so that we can notify JS world about them
            _tokenChangedHandler = new Signal.Handler<String>() {
                @Override
                public void onDispatch(String tokenString) {
                    try {
                        // Passing a null isAuthenticated leaves out isUserAuthenticated and
                        // userName, so this update carries only "token".
                        sendUpdate(getTokenUpdateJson(null));
                    } catch (JSONException e) {
                        DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                    }
                }
                
            };
            ((EntitlementService)_authenticationProvider).getTokenChangedChangedSignal().add(_tokenChangedHandler);
        }
        
        return super.onActivate();
    }
    
    @Override
    protected JSONObject getInitJson() {
        JSONObject jsonObject;
        
        try{
            // {"path": "authenticationService", "update": {"isUserAuthenticated":true, "userName":"<user name>", "token":"<token>"}}
            jsonObject = getUpdateJson(getName(), _authenticationProvider.isAuthenticated());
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
            // displaySignIn is the only method handled. Any other name is ignored without the
            // warning the other services log.
            if (methodName.equals("displaySignIn")) {
                if (!_authenticationProvider.isAuthenticated()) {
                    // Sign-in is shown only when the current activity is a LibraryActivity. From
                    // any other screen the request is dropped.
                    final Activity currentActivity = MainApplication.getCurrentActivity();
                    if (currentActivity instanceof LibraryActivity) {
                        // showAuthentication works on UI, so it is posted with runOnUiThread,
                        // which runs it at once if the caller is already on the UI thread.
                        currentActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ((LibraryActivity)currentActivity).showAuthentication();
                            }
                        });
                    }
                }
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }
    
    /**
     * Returns JSON object for state update when only token updates
     * @param path to which this data update applies
     * @return {@link JSONObject}
     * @throws JSONException
     */
    private JSONObject getTokenUpdateJson(String path) throws JSONException {
        return getUpdateJson(path, null);
    }
    
    /**
     * Returns JSON object for state update
     * @param path to which this data update applies
     * @param isAuthenticated - if null, then only token will be updated, and user and name property will not be updated
     * @return {@link JSONObject}
     * @throws JSONException
     */
    private JSONObject getUpdateJson(String path, Boolean isAuthenticated) throws JSONException {
        // Token and userName become "" unless the provider is an EntitlementService returning
        // non-null values. For example, signed out with no token:
        // {"path":"authenticationService","update":{"isUserAuthenticated":false,"userName":"","token":""}}.
        String token = null;
        String userName = null;
        
        JSONObject jsonObject = new JSONObject();
        JSONObject authUpdateObject = new JSONObject();
        
        if (_authenticationProvider instanceof EntitlementService) {
            token = ((EntitlementService)_authenticationProvider).getToken();
            userName = ((EntitlementService)_authenticationProvider).getUserName();
        }
        
        // With a null path, put removes the key instead of writing a JSON null.
        jsonObject.put("path", path);
        
        if (isAuthenticated != null) {
            authUpdateObject.put("isUserAuthenticated", isAuthenticated);
            authUpdateObject.put("userName", userName != null ? userName : "");
        }
        
        authUpdateObject.put("token", token != null ? token : "");
        jsonObject.put("update", authUpdateObject);
        
        return jsonObject;
    }
}

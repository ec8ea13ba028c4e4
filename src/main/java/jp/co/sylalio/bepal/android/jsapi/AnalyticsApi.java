/*
 * Bridges analytics requests from the JavaScript side to TrackerService. call reads a "method"
 * name, the "event" object and its nested "variables" object from each action. It then routes the
 * two purchase methods to trackFolioPurchaseExtra and custom events to trackCustom, and logs
 * anything else as unsupported. getInitJson supplies the registration payload naming the service
 * path. The tracker is the only state, set once by the constructor.
 */
package jp.co.sylalio.bepal.android.jsapi;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.analytics.PurchaseType;
import jp.co.sylalio.bepal.android.analytics.TrackEventType;
import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class listens analytics API messages from JS World, and runs the specific API in this class.
 */
@Singleton
public class AnalyticsApi extends JsApiService {
    
    /**
     * Package-private and assigned only in the constructor; every tracking call in call goes
     * through it.
     */
    TrackerService _trackerService;
    
    /**
     * Constructor
     * @param trackService {@link TrackerService}
     */
    @Inject
    AnalyticsApi(TrackerService trackService) {
        super();
        
        _trackerService = trackService;
    }

    @Override
    public String getName() {
        // The service path the JavaScript side addresses; getInitJson echoes it as "path".
        return "analyticsService";
    }
    
    @Override
    protected JSONObject getInitJson() {
        JSONObject jsonObject;
        
        // {"path": "analyticsService"}
        try {
            jsonObject = new JSONObject();
            jsonObject.put("path", getName());
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            // On a JSON failure the method logs the cause and returns null instead of throwing.
            jsonObject = null;
        }
        
        return jsonObject;
    }

    @Override
    protected void call(JsApiAction action) {
        try {
            // All three lookups throw JSONException when the key is missing or of the wrong type.
            // So a message without an "event" or "variables" object lands in the catch below even
            // when the method name is valid, and nothing is tracked.
            String methodName = action.data.getString("method");
            JSONObject eventObject = action.data.getJSONObject("event");
            JSONObject variablesObject = eventObject.getJSONObject("variables");
            
            if (methodName.equals("trackPurchaseStart")) {
                // The start event has no price yet, so an empty string goes in the price slot,
                // followed by two nulls for arguments this bridge never supplies. optString yields
                // "" for an absent key, so variables {"productId":"p1"} sends "p1" and empty
                // strings for every other field.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_START, PurchaseType.fromString(variablesObject.optString("entitlementCategory")),
                        variablesObject.optString("productId"), "", variablesObject.optString("folioManifestId"), "", null, null, variablesObject.optString("screenId"),
                        variablesObject.optString("stackId"), variablesObject.optString("stackTitle"), variablesObject.optString("customVariable1"),
                        variablesObject.optString("customVariable2"), variablesObject.optString("customVariable3"), variablesObject.optString("customVariable4"),
                        variablesObject.optString("customVariable5"), variablesObject.optString("customVariable6"), variablesObject.optString("customVariable7"),
                        variablesObject.optString("customVariable8"), variablesObject.optString("customVariable9"), variablesObject.optString("customVariable10"));
            }
            else if (methodName.equals("trackPurchaseComplete")) {
                // Same argument layout as the start event, except that "purchasePrice" from the
                // variables fills the price slot.
                _trackerService.trackFolioPurchaseExtra(TrackEventType.FOLIO_PURCHASE_COMPLETE, PurchaseType.fromString(variablesObject.optString("entitlementCategory")),
                        variablesObject.optString("productId"), "", variablesObject.optString("folioManifestId"), variablesObject.optString("purchasePrice"), null, null, 
                        variablesObject.optString("screenId"), variablesObject.optString("stackId"), variablesObject.optString("stackTitle"), variablesObject.optString("customVariable1"),
                        variablesObject.optString("customVariable2"), variablesObject.optString("customVariable3"), variablesObject.optString("customVariable4"),
                        variablesObject.optString("customVariable5"), variablesObject.optString("customVariable6"), variablesObject.optString("customVariable7"),
                        variablesObject.optString("customVariable8"), variablesObject.optString("customVariable9"), variablesObject.optString("customVariable10"));
            }
            else if (methodName.equals("trackCustomEvent")) {
                // The event name comes from the event object itself, not from its variables.
                TrackEventType eventType = getCustomEventType(eventObject.optString("analyticsEvent"));
                
                // Unrecognised names give null and are dropped without a log, unlike an unknown
                // method.
                if (eventType != null) {
                    _trackerService.trackCustom(eventType, variablesObject.optString("productId"), variablesObject.optString("folioManifestId"),
                            variablesObject.optString("purchasePrice"), variablesObject.optString("screenId"), variablesObject.optString("stackId"),
                            variablesObject.optString("stackTitle"), variablesObject.optString("customVariable1"), variablesObject.optString("customVariable2"),
                            variablesObject.optString("customVariable3"), variablesObject.optString("customVariable4"), variablesObject.optString("customVariable5"),
                            variablesObject.optString("customVariable6"), variablesObject.optString("customVariable7"), variablesObject.optString("customVariable8"),
                            variablesObject.optString("customVariable9"), variablesObject.optString("customVariable10"));
                }
            }
            else {
                // Only reached for a parsed method name outside the three handled ones; the action
                // is otherwise ignored.
                DpsLog.w(DpsLogCategory.JS_BRIDGE, "Warning: the method received from javascript is not supported by native viewer");
            }
        } catch (JSONException e) {
            DpsLog.w(DpsLogCategory.JS_BRIDGE, e, "Method not found on call action");
        }
    }

    /**
     * Return custom event type.
     * @param paramName - {@link String}
     * @return {@link TrackEventType}
     */
    private TrackEventType getCustomEventType(String paramName) {
        // Maps "customEvent1" through "customEvent10" onto CUSTOM_EVENT1 through CUSTOM_EVENT10 by
        // exact, case-sensitive match. Any other string, and null, returns null; for example
        // "customEvent11" and "CustomEvent1" both give null.
        TrackEventType eventType = null;
        
        if (paramName != null) {
            if (paramName.equals("customEvent1")) {
                eventType = TrackEventType.CUSTOM_EVENT1;
            }
            else if (paramName.equals("customEvent2")) {
                eventType = TrackEventType.CUSTOM_EVENT2;
            }
            else if (paramName.equals("customEvent3")) {
                eventType = TrackEventType.CUSTOM_EVENT3;
            }
            else if (paramName.equals("customEvent4")) {
                eventType = TrackEventType.CUSTOM_EVENT4;
            }
            else if (paramName.equals("customEvent5")) {
                eventType = TrackEventType.CUSTOM_EVENT5;
            }
            else if (paramName.equals("customEvent6")) {
                eventType = TrackEventType.CUSTOM_EVENT6;
            }
            else if (paramName.equals("customEvent7")) {
                eventType = TrackEventType.CUSTOM_EVENT7;
            }
            else if (paramName.equals("customEvent8")) {
                eventType = TrackEventType.CUSTOM_EVENT8;
            }
            else if (paramName.equals("customEvent9")) {
                eventType = TrackEventType.CUSTOM_EVENT9;
            }
            else if (paramName.equals("customEvent10")) {
                eventType = TrackEventType.CUSTOM_EVENT10;
            }
        }
        
        return eventType;
    }
}

package jp.co.sylalio.bepal.android.jsapi;

import android.net.NetworkInfo;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.NetworkType;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class listens method requests from JS World, and runs the specific network connectivity API in this class.
 * It also notifies the JS side when the network connectivity state changes.
 */
@Singleton
public class DeviceApi extends JsApiService {

    DeviceUtils _deviceUtils;
    NetworkUtils _networkUtils;
    PurchasingServiceFactory _purchasingServiceFactory;
    private Signal.Handler<NetworkInfo> _networkChangeHandler = null;
    
    /**
     * Constructor
     * @param deviceUtils - {@link DeviceUtils}
     * @param networkUtils - {@link NetworkUtils}
     * @param purchasingServiceFactory - {@link PurchasingServiceFactory}
     */
    @Inject
    DeviceApi(DeviceUtils deviceUtils, NetworkUtils networkUtils, PurchasingServiceFactory purchasingServiceFactory) {
        super();
        
        _deviceUtils = deviceUtils;
        _networkUtils = networkUtils;
        _purchasingServiceFactory = purchasingServiceFactory;
    }

    @Override
    public String getName() {
        return "deviceService";
    }
    
    /**
     * Return the initial json data to send to the JS side async function
     * @return {@link JSONObject}
     */
    @Override
    protected JSONObject getInitJson() {
        JSONObject jsonObject;
        
        try{
            // {"path": "deviceService", "update":{"deviceId":"<device id>","omnitureVisitorId":"<device id>","os":"Android 4.2.2","deviceName":"Nexus 7","isOnline":true, "networkType":"wwan","isPurchasingEnabled":false}}
            jsonObject = new JSONObject();
            JSONObject deviceUpdateJsonObject = new JSONObject();
            jsonObject.put("path", getName());
            deviceUpdateJsonObject.put("deviceId", _deviceUtils.getDeviceId());
            // Yields values such as "Android 4.2.2".
            deviceUpdateJsonObject.put("os", "Android " + Build.VERSION.RELEASE);
            deviceUpdateJsonObject.put("deviceName", _deviceUtils.getDeviceName());
            // Purchasing counts as enabled exactly when the factory returns a non-null service.
            deviceUpdateJsonObject.put("isPurchasingEnabled", _purchasingServiceFactory.getPurchasingService() != null);
            deviceUpdateJsonObject.put("isOnline", _networkUtils.isOnline());
            // Unlike the change handler, networkType here is not forced to UNKNOWN when offline.
            deviceUpdateJsonObject.put("networkType", NetworkType.getNetworkType(_networkUtils.getNetworkInfo()).toString());
            // The same value as deviceId.
            deviceUpdateJsonObject.put("omnitureVisitorId", _deviceUtils.getDeviceId());
            jsonObject.put("update", deviceUpdateJsonObject);
        } catch (JSONException e) {
            DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
            jsonObject = null;
        }
        
        return jsonObject;
    }

    /**
     * Called when we initialize the device service. Listens network change signal so that network connectivity can be notified
     * to JS World when the connectivity changes.
     */
    @Override
    public JSONObject onActivate() {
        //
        // Add a handler for network availability
        //
        _networkChangeHandler = new Signal.Handler<NetworkInfo>() {
            @Override
            public void onDispatch(NetworkInfo networkInfo) {
                // {"update": {"isOnline": true, "networkType": "wwan"}}
                JSONObject jsonObject = new JSONObject();
                JSONObject deviceUpdateJsonObject = new JSONObject();
                boolean isOnline = false;
                
                // A null NetworkInfo counts as offline, the same as a disconnected one.
                if ((networkInfo != null) && networkInfo.isConnected()) {
                    isOnline = true;
                }
                
                try {
                    // When offline, UNKNOWN is used instead of deriving the type, so
                    // getNetworkType is never called with a null NetworkInfo.
                    deviceUpdateJsonObject.put("networkType", isOnline ? NetworkType.getNetworkType(networkInfo).toString() : NetworkType.UNKNOWN.toString());
                    deviceUpdateJsonObject.put("isOnline", isOnline);
                    jsonObject.put("update", deviceUpdateJsonObject);
                } catch (JSONException e) {
                    DpsLog.e(DpsLogCategory.JS_BRIDGE, e);
                }
                
                sendUpdate(jsonObject);
            }
        };
        
        _networkUtils.getNetworkChangedSignal().add(_networkChangeHandler);
        
        return super.onActivate();
    }
}

package jp.co.sylalio.bepal.android.entitlement;

import com.google.common.base.Strings;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.UriUtils;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * The service used to gain entitlement, given an email address and password.
 */
@Singleton
public class DirectEntitlementService {

    private SettingsService _settingsService;
    private HttpUtils _httpUtils;
    private DeviceUtils _deviceUtils;
    private DirectEntitlementParser _xmlParser;
    
    /**
     * Creates the service object with the necessary dependencies (generally provided by Dagger).
     * 
     * @param factory			A signal factory object (not used by this service)
     * @param httpUtils			An HTTP helper object for creating/sending HTTP requests
     * @param settingsService	A setting service object, to get direct entitlement endpoints and version
     * @param deviceUtils		A device information object, used to identify the device when making requests
     * @param xmlParser			A XML parser object, used to create the XML post payload when making requests
     */
    @Inject 
    public DirectEntitlementService(
    		SignalFactory factory,
    		HttpUtils httpUtils, 
    		SettingsService settingsService,
    		DeviceUtils deviceUtils,
    		DirectEntitlementParser xmlParser) {
		
    	_httpUtils = httpUtils;
		_settingsService = settingsService;
		_deviceUtils = deviceUtils;
		_xmlParser = xmlParser;
    }
    
    /**
     * Attempts to get an authentication token for the user, given a username and password.  This is a blocking operation
     * and should not be called on the main UI thread.
     * 
     * @param username					The username, which is an email address
     * @param password					The password
     * @return							The response from the Direct Entitlement service; never null
     * @throws Exception				Thrown if any error occurs while trying to authenticate the user 
     */
    public DirectEntitlementResponse getToken(String username, String password) throws Exception {
    	
    	HttpURLConnection connection = null;
    	
    	DirectEntitlementResponse ret = new DirectEntitlementResponse();
    	
        // If either credential is null or empty, no request is made. The returned response keeps
        // httpResponseCode -1.
        if (!Strings.isNullOrEmpty(username) && !Strings.isNullOrEmpty(password)) {
        	
        	List<NameValuePair> params = new ArrayList<NameValuePair>();
        	
        	String body = null;
        	
        	// GET is the default and changes only for version 2.
        	String method = "GET";
        	
        	// These properties will be fetched via the [SettingsService]
        	String endpoint = null;
        	// Version 1 sends the credentials as request parameters over GET. Version 2 POSTs an
        	// escaped XML body. Any other value sends no credentials, only the device parameters,
        	// over GET.
        	int version = _settingsService.getInteger("Endpoints/DirectEntitlementVersion");
        	
        	if (version == 1) {        	
            	
            	params.add(new BasicNameValuePair("emailAddress", username));
            	params.add(new BasicNameValuePair("password", password));
            	
            } else if(version == 2) {
            	
            	body = _xmlParser.createCredentialsPayload(username, password);
            	
            	method = "POST";
            }
        	
        	// Common to both versions, not properties, we identify the app and device
        	params.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
        	params.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));
        	params.add(new BasicNameValuePair("uuid", _deviceUtils.getDeviceId()));

            try {
            	endpoint = _settingsService.getString("Endpoints/DirectEntitlement");

            	if (!Strings.isNullOrEmpty(endpoint)) {
                	
                	List<Header> headers = new ArrayList<Header>();
                	
                	headers.add(new BasicHeader("Accept", "application/xml"));
                    
                	// "/SignInWithCredentials" is joined onto the configured endpoint. The
                	// parameters, the body and the Accept header are all sent with XML as the
                	// content type.
                	connection = _httpUtils.createConnection(
                			UriUtils.combinePathParts(endpoint, "/SignInWithCredentials"), 
                			params, 
                			body,
                			headers, 
                			"application/xml", 
                			method, 
                			0);

                    if (connection != null) {

                        connection.connect();

                        // only successful responses carry a body worth parsing
                        int code = connection.getResponseCode();
                        
                        if (HttpUtils.isHttpSuccessful(code)) {
                        	
                        	// The parser closes this stream, and the finally block below still
                        	// disconnects.
                        	ret = _xmlParser.parseSignInResponse(connection.getInputStream());

                        } else {

                        	// The token stays null. A code other than -1 tells the caller the
                        	// server answered but refused.
                        	ret.httpResponseCode = code;
                            
                        	DpsLog.e(DpsLogCategory.ENTITLEMENT, "Unsuccessful response code [%d] received from direct entitlement server.", code);
                        }
                        
                    } else {
                    	// The response keeps httpResponseCode -1, as it does when the endpoint
                    	// setting is empty.
                    	DpsLog.e(DpsLogCategory.ENTITLEMENT, "no connection available for host: %s", endpoint);
                    }
                    
                } else {
                	DpsLog.e(DpsLogCategory.ENTITLEMENT, "direct entitlement endpoint setting is null or empty, so no direct entitlement was attempted.");                	
                }

            } finally {
            	
                // The connection is disconnected even when connect or parsing throws. Those
                // exceptions still reach the caller.
                if(connection != null) {
                    connection.disconnect();
                }
            }
            
            // This check keeps the never-null return promised in the Javadoc.
            if(ret == null) {
            	ret = new DirectEntitlementResponse();
            }
            
        } else {
        	
        	DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password was null or empty");        	
        }

        return ret;
    }
}

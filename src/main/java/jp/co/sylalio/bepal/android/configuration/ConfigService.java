package jp.co.sylalio.bepal.android.configuration;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.configuration.exceptions.ConfigParserException;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.utils.HttpUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * ConfigService is responsible for managing the configuration of the application by communicating
 * with our configuration web-service. Currently, this manager supports API version 1 only.
 */
@Singleton
class ConfigService {
    /** The object used to parse the XML from the service into a managed object. */
    private ConfigXmlParser _configParser;

    /** The object used to communicate over HTTP. */
    private HttpUtils _httpUtils;

    /** Whether or not we have retrieved the viewer endpoints from the configuration service. */
    private boolean _hasRetrievedEndpoints = false;

    /**
     * Constructor.
     *
     * @param configParser The object that will be used to parse the configuration data.
     *
     * @param httpUtils The object used to communicate over HTTP.
     */
    @Inject
    public ConfigService(ConfigXmlParser configParser, HttpUtils httpUtils) {
        _configParser = configParser;
        _httpUtils = httpUtils;
    }

    /**
     * A class that contains the response from a query to the Config Service's Viewer Role
     * endpoint, including header and body data.
     */
    class ViewerRoleResponse {
        /** The Last-Modified date returned in the header of the Config Service's response. */
        String lastModifiedDate = null;

        /** The response object received from the Config Service. */
        Map<String, String> endpoints = new HashMap<String, String>(0);
    }

    /**
     * Requests an application configuration from the server.
     *
     * @param baseUrl The application's base configuration endpoint.
     *
     * @param employerId The account ID appended to the request path, if any.
     *
     * @param integratorId The integrator's ID to be used for this server request.
     *
     * @param lastModifiedDate The date sent as If-Modified-Since, if any.
     *
     * @return An object containing the data received from the Config Service.
     */
    public ViewerRoleResponse getViewerRoleEndpoints(
        String baseUrl,
        String employerId,
        String integratorId,
        String lastModifiedDate)
    {
        // Applied below only as the read timeout of 5000 ms, which is 5 seconds.
        final int SERVER_CONNECT_TIMEOUT_MILLISECONDS = 5000;
        HttpURLConnection connection = null;
        // Starts with a null date and an empty map. These values are returned on a 304, a failure
        // or a null connection, so callers never get null back.
        ViewerRoleResponse response = new ViewerRoleResponse();
        List<NameValuePair> parameters = new ArrayList<NameValuePair>();
        // The role parameter is always sent. The integrator ID is sent only when it is non-empty.
        parameters.add(new BasicNameValuePair("role", "viewer"));

        if (!Strings.isNullOrEmpty(integratorId)) {
            parameters.add(new BasicNameValuePair("integratorId", integratorId));
        }

        try {
            // Version 1 path. For example, base "svc" with employer "abc" gives
            // "svc/1/accounts/abc", and without an employer it gives "svc/1".
            String url = baseUrl + "/1";

            if (!Strings.isNullOrEmpty(employerId)) {
                url = url + "/accounts/" + employerId;
            }

            connection = _httpUtils.createConnection(
                url,
                parameters
            );

            // A null connection means no request is made, and the empty response is returned.
            if (connection != null) {
                connection.setReadTimeout(SERVER_CONNECT_TIMEOUT_MILLISECONDS);
                int responseCode;

                // Conditional request: passing the Last-Modified value from an earlier response
                // lets the server answer 304 when nothing changed.
                if (!Strings.isNullOrEmpty(lastModifiedDate)) {
                    connection.setRequestProperty("If-Modified-Since", lastModifiedDate);
                }

                connection.connect();
                responseCode = connection.getResponseCode();

                if (HttpUtils.isHttpSuccessful(responseCode)) {
                    // Kept so the caller can send it back next time as If-Modified-Since.
                    response.lastModifiedDate =
                        connection.getHeaderField("Last-Modified");

                    response.endpoints = _configParser.parseViewerRoles(connection.getInputStream());
                    // Set only after a successful parse. A 304 or an error leaves the flag as it
                    // was, and nothing here resets it.
                    _hasRetrievedEndpoints = true;
                } else if (HttpURLConnection.HTTP_NOT_MODIFIED == responseCode) {
                    //  We are still up-to-date, do nothing.
                    DpsLog.i(
                        DpsLogCategory.CONFIG,
                        "Successfully communicated with Config Service, but data has not changed " +
                        "since we last checked."
                    );
                }
            }
        } catch (IOException e) {
            // Network and parse failures are logged and swallowed, so the caller sees the empty
            // endpoint map.
            DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
        } catch (ConfigParserException e) {
            DpsLog.e(DpsLogCategory.CONFIG, e, "Error while fetching config endpoints.");
        } finally {
            if (connection != null) {
                // Runs on every path, including after an exception.
                connection.disconnect();
            }
        }

        return response;
    }

    /**
     * Gets the flag that indicates whether or not we have retrieved the endpoints for the viewer.
     *
     * @return The flag that indicates whether or not we have retrieved the endpoints for the
     * viewer.
     */
    public boolean hasRetrievedEndpoints() {
        return _hasRetrievedEndpoints;
    }
}

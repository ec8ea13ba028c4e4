/*
 * Opens HttpURLConnection objects from URL strings, logging and swallowing failures so that
 * callers get null instead of an exception.
 */
package jp.co.sylalio.bepal.android.net;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

/**
 * Injectable factory that returns HttpURLConnection objects, or null if the connection
 * could not be opened.
 */
@Singleton
public class HttpUrlConnectionFactory {

    @Inject
    public HttpUrlConnectionFactory() {
    }

    /**
     * Returns an unconnected HttpURLConnection, since openConnection does not contact the server,
     * so request settings can still be applied. A malformed string or an I/O failure is logged to
     * the network category and yields null, so callers must check the result.
     */
    public HttpURLConnection createConnection(String urlString) {
        HttpURLConnection connection = null;

        try {
            URL url = new URL(urlString);
            connection = (HttpURLConnection) url.openConnection();
        } catch (MalformedURLException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.NETWORK, e);
        }

        return connection;
    }
}

/*
 * Builds configured HttpURLConnections and classifies response codes. Each public createConnection
 * overload fills in defaults and ends in the private one. That method appends encoded query
 * parameters to the URL and gets the connection from the injected factory. It then sets timeouts,
 * the method, an optional Range header and the extra headers, and writes any body. Body parameters
 * stay in the body only for POST; for other methods they are merged into the query string.
 */
package jp.co.sylalio.bepal.android.utils;

import com.google.common.base.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.net.HttpUrlConnectionFactory;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

@Singleton
public class HttpUtils
{
    @Inject
    HttpUrlConnectionFactory _httpFactory;

    @Inject
    public HttpUtils()
    {}

    /**
     * True for codes 200 to 299; for example, 206 counts as successful and 304 does not.
     */
    public static boolean isHttpSuccessful(int responseCode)
    {
        return (responseCode >= HttpURLConnection.HTTP_OK) &&
                (responseCode < HttpURLConnection.HTTP_MULT_CHOICE);
    }

    /**
     * True for codes 400 to 599, which covers client and server errors; 3xx codes are neither a
     * success nor an error.
     */
    public static boolean isHttpError(int responseCode)
    {
        return (responseCode >= HttpURLConnection.HTTP_BAD_REQUEST) &&
                (responseCode < 600);
    }

    /**
     * Only 206 Partial Content shows that the server honoured a Range request.
     */
    public static boolean canSupportRange(int responseCode)
    {
        return responseCode == HttpURLConnection.HTTP_PARTIAL;
    }

    public HttpURLConnection createConnection(String url, List<NameValuePair> bodyParameters, long contentLength)
    {
        // The list is passed in the query-parameter position, so these parameters go into the URL.
        // The final true forces a Range header, which is "bytes=0-" when contentLength is 0.
        return createConnection(url, bodyParameters, null, null, null, "GET", contentLength, true);
    }

    public HttpURLConnection createConnection(String url, List<NameValuePair> queryParameters)
    {
        // The list lands in the body-parameter slot, but because the method is GET the next
        // overload moves it into the query string.
        return createConnection(url, null, queryParameters, "GET");
    }

    public HttpURLConnection createConnection(String url,
            List<NameValuePair> queryParameters,
            List<NameValuePair> bodyParameters,
            List<Header> headers,
            String method)
    {
        return createConnection(url, queryParameters, bodyParameters, headers, method, 0);
    }

    public HttpURLConnection createConnection(String url,
            List<NameValuePair> queryParameters,
            List<NameValuePair> bodyParameters,
            String method)
    {
        return createConnection(url, queryParameters, bodyParameters, method, 0);
    }

    public HttpURLConnection createConnection(String url,
            List<NameValuePair> queryParameters,
            List<NameValuePair> bodyParameters,
            String method,
            long contentLength)
    {
        return createConnection(url, queryParameters, bodyParameters, null, method, contentLength);
    }

    public HttpURLConnection createConnection(String url,
            List<NameValuePair> queryParameters,
            List<NameValuePair> bodyParameters,
            List<Header> headers,
            String method,
            long contentLength)
    {
        HttpURLConnection result;

        // The comparison is case-sensitive, so only "POST" keeps body parameters in the body. For
        // example, PUT with body [a=1] and query [b=2] gives "?a=1&b=2" and no body.
        if (!method.equals("POST") && bodyParameters != null && !bodyParameters.isEmpty())
        {
            // not a POST request, body parameters are sent in the query string
            List<NameValuePair> parameters = new ArrayList<NameValuePair>();
            parameters.addAll(bodyParameters);
            if (queryParameters != null)
            {
                parameters.addAll(queryParameters);
            }
            // Passing an empty body stops the private overload from writing anything.
            result = createConnection(url, parameters, "", headers, method, contentLength);
        }
        else
        {
            // body parameters, if any, are sent encoded in the body
            String body = encodeUrlParameters(bodyParameters);
            // When body parameters are null or empty, the encoded body is "" and no body is
            // written.
            result = createConnection(url, queryParameters, body, headers, method, contentLength);
        }
        return result;
    }

    public HttpURLConnection createConnection(String url,
            List<NameValuePair> queryParameters,
            String body,
            List<Header> headers,
            String method,
            long contentLength)
    {
        // Form encoding is the default content type for string bodies.
        return createConnection(url, queryParameters, body, headers, "application/x-www-form-urlencoded", method, contentLength);
    }

    public HttpURLConnection createConnection(String url,
            List<NameValuePair> queryParameters,
            String body,
            List<Header> headers,
            String contentType,
            String method,
            long contentLength)
    {
        // Callers of the public overloads never force the Range header; only the three-argument
        // overload does.
        return createConnection(url, queryParameters, body, headers, contentType, method, contentLength, false);
    }

    private HttpURLConnection createConnection(String url,
            List<NameValuePair> queryParameters,
            String body,
            List<Header> headers,
            String contentType,
            String method,
            long contentLength,
            boolean alwaysUseRangeHeader)
    {
        DpsLog.v(DpsLogCategory.NETWORK, "URL connect: %s", url);
        final HttpURLConnection conn;
        String encodedParameters = encodeUrlParameters(queryParameters);
        // The "?" is added only when there are encoded parameters, so a null or empty list leaves
        // the URL unchanged.
        String formattedUrl = url
                + ((encodedParameters != null && !encodedParameters.isEmpty()) ? ("?" + encodedParameters) : "");
        conn = _httpFactory.createConnection(formattedUrl);
        OutputStream out = null;
        // A null from the factory is returned as it is, without any configuration.
        if (conn != null)
        {
            try
            {
                // The connect timeout is 10 s and the read timeout 60 s, both given in
                // milliseconds.
                conn.setConnectTimeout(10000);
                conn.setReadTimeout(60000);
                conn.setRequestMethod(method);
                // Requests the rest of a resource from byte offset contentLength; for example,
                // 1024 gives "bytes=1024-".
                if (contentLength > 0 || alwaysUseRangeHeader)
                {
                    conn.addRequestProperty("Range", "bytes=" + contentLength + "-");
                }

                if (headers != null)
                {
                    for (Header header : headers)
                    {
                        // addRequestProperty keeps earlier values, so every header with a repeated
                        // name is sent.
                        conn.addRequestProperty(header.getName(), header.getValue());
                    }
                }

                if (!Strings.isNullOrEmpty(body))
                {
                    String contentTypeHeader = contentType;
                    if (Strings.isNullOrEmpty(contentTypeHeader))
                    {
                        contentTypeHeader = "application/x-www-form-urlencoded";
                    }
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", contentTypeHeader);
                    // The length counts encoded bytes rather than characters, which matches what
                    // is written below.
                    conn.setRequestProperty("Content-Length", "" + Integer.toString(body.getBytes().length));
                    out = conn.getOutputStream();
                    // write parameters to body
                    out.write(body.getBytes());
                    out.flush();
                }
            }
            catch (IOException e)
            {
                DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                // On a write failure the error is logged, the stream is closed if it was opened,
                // and the connection is still returned.
                if (out != null)
                {
                    try
                    {
                        out.close();
                    }
                    catch (IOException e1)
                    {
                        DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
                    }
                }
            }
        }
        return conn;
    }

    public String encodeUrlParameters(List<NameValuePair> params)
    {
        String result;
        if (params != null)
        {
            // Pairs are URL-encoded as UTF-8 and joined with '&'; for example, [a=1, b=x y] gives
            // "a=1&b=x+y".
            result = URLEncodedUtils.format(params, "utf-8");
        }
        else
        {
            result = "";
        }

        return result;
    }
}

/*
 * Reports client events to a remote logging endpoint as an HTTP request with query parameters. The
 * ten-argument logClientEvent flattens its details into space-separated key=value text and hands
 * off to the five-argument form, which passes the event code and text to
 * sendClientEventInBackground. That queues sendClientEvent on the injected BackgroundExecutor, so
 * callers do not wait on the network. sendClientEvent resolves the endpoint from settings, adds
 * device and account parameters, makes the request and only logs the outcome. The enums supply the
 * fixed strings sent for event code, error type and underlying reason.
 */
package jp.co.sylalio.bepal.android.logging;

import android.os.Build;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.UriUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

@Singleton
public class LoggingService
{
	public static enum ClientEvent
	{
		ViewerIssueListError("ViewerIssueListError"),
		ViewerCatalogError("ViewerCatalogError"),
		ViewerManifestError("ViewerManifestError"),

		ViewerArticleError("ViewerArticleError"),

		ViewerEntitlementRejection("ViewerEntitlementRejection"),

		ViewerLibraryUpdateFailed("ViewerLibraryUpdateFailed"),

		ViewerFolioPurchaseError("ViewerFolioPurchaseError"),

		ViewerReceiptError("ViewerReceiptError"),

		IssueDownloadStarted("IssueDownloadStarted");

		private String _event;

		ClientEvent(String event)
		{
			_event = event;
		}

		/**
		 * Returns the same text as the constant's name, and this string is what is sent as the
		 * "code" query parameter.
		 */
		public String toString()
		{
			return _event;
		}
	}

	public static enum ClientEventErrorType
	{
		xmlParse("xmlParse"),
		jsonParse("jsonParse"),
		incompleteDownload("incompleteDownload"),
		entitlement("entitlement"),
		failureResponse("failureResponse"),
		missingData("missingData"),
		extraction("extraction");
		
		private String _type;

		ClientEventErrorType(String type)
		{
			_type = type;
		}

		public String toString()
		{
			return _type;
		}
	}

	public static enum ClientEventUnderlyingReason
	{
		CannotParseResponse("CannotParseResponse"),
		RequestFailed("RequestFailed"),
		MD5Mismatch("MD5Mismatch"),
		ArticleSizeMismatch("ArticleSizeMismatch"),
		CannotOpenArchive("CannotOpenArchive"),
		ArchiveUnpackingFailed("ArchiveUnpackingFailed"),
		ArticleDownloadFailed("ArticleDownloadFailed"),
		CannotAddReceipt("CannotAddReceipt"),
		PurchaseFailed("PurchaseFailed"),
		CannotOpenPurchaseDialog("CannotOpenPurchaseDialog"),
		MissingPurchaseInfo("MissingPurchaseInfo"),
		WrongUserSignedIn("WrongUserSignedIn"),
		UserNotSignedIn("UserNotSignedIn"),
		PublisherQuotaExceeded("PublisherQuotaExceeded"),
		CannotContactStore("CannotContactStore"),
		CannotLoadArticle("CannotLoadArticle")
		
		;		
		
		private String _reason;

		ClientEventUnderlyingReason(String reason)
		{
			_reason = reason;
		}

		public String toString()
		{
			return _reason;
		}
	}

	public static class ClientEventPayload
	{
		public String httpStatusCode;
		public String httpStatusString;
		public String message;
		public String requestUrl;
		public String entitlementTicket;
		/**
		 * Null fields stay in the map as null values; getKeyValuePairsString drops them later, so
		 * an all-null payload adds nothing but a space.
		 */
		public Map<String, String> getPropertiesMap()
		{
			Map<String, String> map = new HashMap<String, String>();
			map.put("httpStatusCode", httpStatusCode);
			map.put("httpStatusString", httpStatusString);
			map.put("message", message);
			map.put("requestUrl", requestUrl);
			map.put("entitlementTicket", entitlementTicket);
			return map;
		}
	}
	
	/**
	 * Filled by the inject adapter after construction, so they are null inside the constructor and
	 * must be injected before any logClientEvent call.
	 */
	@Inject SettingsService _settingsService;
	@Inject DeviceUtils _deviceUtils;
	@Inject HttpUtils _httpUtils;
	@Inject BackgroundExecutor _backgroundExecutor;

	@Inject
	public LoggingService()
	{
	}

	public void logClientEvent(final String issueId, final ClientEvent clientEvent, final String externalErrorCode, final ClientEventErrorType errorType)
	{
		logClientEvent(issueId, clientEvent, externalErrorCode, errorType, null);
	}

	public void logClientEvent(final String issueId, final ClientEvent clientEvent, final String externalErrorCode, final ClientEventErrorType errorType, final String description)
	{
		// The key-value text built from externalErrorCode and errorType travels as the
		// "description" argument, while the caller's description travels as "data".
		String code = clientEvent == null ? null : clientEvent.toString();
		Map<String, String> eventNameValueMap = new HashMap<String, String>();
		eventNameValueMap.put("externalErrorCode", externalErrorCode);
		eventNameValueMap.put("errorType", errorType != null ? errorType.toString() : null);
		sendClientEventInBackground(issueId, code, getKeyValuePairsString(eventNameValueMap), description);
	}

	public void logClientEvent(final String issueId, final ClientEvent clientEvent, final String externalErrorCode, final ClientEventErrorType errorType, final String integratorId,
			final String articleId, final String sourceFileSizeExpected, final String sourceFileSizeActual, final ClientEventUnderlyingReason underlyingReason, final ClientEventPayload payload)
	{
		// Example: articleId "A1" with every other value null gives "articleId=A1". If a payload
		// is present and the map text is empty, the result starts with a space.
		String description = null;

		Map<String, String> eventNameValueMap = new HashMap<String, String>();
		eventNameValueMap.put("articleId", articleId);
		eventNameValueMap.put("integratorId", integratorId);
		eventNameValueMap.put("responseSizeActual", sourceFileSizeActual);
		eventNameValueMap.put("responseSizeExpected", sourceFileSizeExpected);
		eventNameValueMap.put("underlayingReason", underlyingReason == null ? null : underlyingReason.toString());

		description = getKeyValuePairsString(eventNameValueMap);
		if (payload != null)
			description += " " + getKeyValuePairsString(payload.getPropertiesMap());

		logClientEvent(issueId, clientEvent, externalErrorCode, errorType, description);
	}

	/**
	 * Copies the arguments into a Runnable so the network call runs on the executor's thread
	 * rather than the caller's.
	 */
	protected void sendClientEventInBackground(final String issueId, final String code, final String description, final String data)
	{
		Runnable workerThread = new Runnable()
		{
			@Override
			public void run()
			{
				sendClientEvent(issueId, code, description, data);
			}
		};

		_backgroundExecutor.execute(workerThread);
	}

	protected void sendClientEvent(String issueId, String code, String description, String data)
	{
		// With no endpoint configured the event is silently dropped; no request and no log entry
		// are made.
		String serviceUrl = getServiceUrl();
		if (Strings.isNullOrEmpty(serviceUrl))
			return;

		HttpURLConnection urlConnection = null;

		// Starts from a fresh list each call, so appending the optional parameters below never
		// touches shared state.
		List<NameValuePair> queryParams = getDefaultQueryParams();

		// Each optional parameter is added only when non-null and non-empty, so unused fields
		// never appear in the URL.
		if (!Strings.isNullOrEmpty(issueId))
			queryParams.add(new BasicNameValuePair("issueId", issueId));

		if (!Strings.isNullOrEmpty(code))
			queryParams.add(new BasicNameValuePair("code", code));

		if (!Strings.isNullOrEmpty(description))
			queryParams.add(new BasicNameValuePair("description", description));

		if (!Strings.isNullOrEmpty(data))
			queryParams.add(new BasicNameValuePair("data", data));

		try
		{
			String requestUrl = UriUtils.combinePathParts(serviceUrl, "/logClientEvent");
			urlConnection = _httpUtils.createConnection(requestUrl, queryParams);

			// A null connection skips the request entirely and logs nothing.
			if (urlConnection != null)
			{
				// A read timeout of 5000 ms keeps a stalled server from holding the executor
				// thread indefinitely.
				urlConnection.setReadTimeout(5 * 1000);
				urlConnection.connect();

				// The outcome is only logged; neither a failure code nor an IOException is
				// reported back to the caller.
				if (HttpUtils.isHttpSuccessful(urlConnection.getResponseCode()))
					DpsLog.d(DpsLogCategory.LOGGING, "logClientEvent succeeded: URL=%s", urlConnection.getURL().toString());
				else
					DpsLog.e(DpsLogCategory.LOGGING, "logClientEvent failed with response code: %d for URL=%s", urlConnection.getResponseCode(), urlConnection.getURL().toString());
			}
		}
		catch (IOException e)
		{
			DpsLog.e(DpsLogCategory.LOGGING, e, "Error while logClientEvent");
		}
		finally
		{
			// Runs on success, failure or exception alike, so every connection opened here is
			// released.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}

	protected String getClientVersion()
	{
		return _deviceUtils.getClientVersion();
	}

	/**
	 * Prefers Endpoints/LoggingService and appends a "loggingservice" segment unless the value
	 * already ends with it. If that setting is empty, it falls back to
	 * Endpoints/FulfillmentOrigin, used unchanged, which may itself be empty and stop
	 * sendClientEvent.
	 */
	protected String getServiceUrl()
	{
		String url = _settingsService.getString("Endpoints/LoggingService");
		if (Strings.isNullOrEmpty(url))
		{
			url = _settingsService.getString("Endpoints/FulfillmentOrigin");
		}
		else if (!url.endsWith("loggingservice"))
		{
			url = UriUtils.combinePathParts(url, "loggingservice");
		}

		return url;
	}

	protected List<NameValuePair> getDefaultQueryParams()
	{
		List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
		// These five parameters go on every request; unlike the optional ones, they are added even
		// when a value is null.
		queryParams.add(new BasicNameValuePair("clientId", _deviceUtils.getDeviceName()));
		queryParams.add(new BasicNameValuePair("sessionId", _deviceUtils.getDeviceId()));
		queryParams.add(new BasicNameValuePair("clientVersion", getClientVersion()));
		queryParams.add(new BasicNameValuePair("clientOs", Build.VERSION.RELEASE));
		queryParams.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
		
		return queryParams;
	}

	/**
	 * Joins entries whose value is non-null as "key=value" separated by single spaces. HashMap
	 * gives no fixed order, so pair order may vary between calls.
	 */
	protected String getKeyValuePairsString(Map<String, String> eventNameValueMap)
	{
		String eventNameValuePairsText = "";
		for (Map.Entry<String, String> eventNameValuePair : eventNameValueMap.entrySet())
		{
			if (eventNameValuePair.getValue() != null)
				eventNameValuePairsText += String.format("%s=%s", eventNameValuePair.getKey(), eventNameValuePair.getValue()) + " ";
		}
		
		// Removes the trailing space left by the loop. Example: "externalErrorCode=E1 " becomes
		// "externalErrorCode=E1", and an all-null map returns "".
		if (!Strings.isNullOrEmpty(eventNameValuePairsText))
			eventNameValuePairsText = eventNameValuePairsText.substring(0, eventNameValuePairsText.length() - 1);
		
		return eventNameValuePairsText;
	}
}

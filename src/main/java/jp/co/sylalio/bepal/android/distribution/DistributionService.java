/*
 * Client for a distribution server over HTTP. It lists folios, fetches one folio, preview images,
 * manifests and metadata, verifies entitlement and download permission, reports completed
 * downloads, and opens ranged connections for downloading parts. Each request builds a
 * NameValuePair list, adds the session ticket through addTicketParameter, appends cached device
 * parameters in createQueryParams, and passes the list to HttpUtils with a base URL from
 * getDomainPath. XML replies are parsed by DistributionXmlParser. As the AuthenticationProvider it
 * signs in, persists the ticket and username, renews tickets older than five minutes before folio
 * lookups, and dispatches sign-in changes on a Boolean signal.
 */
package jp.co.sylalio.bepal.android.distribution;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.common.base.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.entitlement.exceptions.EntitlementException;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.library.operation.exceptions.ManifestRetrievalFailedException;
import jp.co.sylalio.bepal.android.library.operation.exceptions.MetadataRetrievalFailedException;
import jp.co.sylalio.bepal.android.logging.LoggingService;
import jp.co.sylalio.bepal.android.logging.LoggingService.ClientEvent;
import jp.co.sylalio.bepal.android.logging.LoggingService.ClientEventErrorType;
import jp.co.sylalio.bepal.android.logging.LoggingService.ClientEventPayload;
import jp.co.sylalio.bepal.android.logging.LoggingService.ClientEventUnderlyingReason;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.FolioPart;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory;
import jp.co.sylalio.bepal.android.utils.TimeUtils;
import jp.co.sylalio.bepal.android.utils.UriUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * As a singleton, this one instance holds the ticket, its timestamp and the cached device
 * parameters for every caller in the graph.
 */
@Singleton
public class DistributionService implements AuthenticationProvider
{
	private static final String TICKET_PREFKEY = "distributionTicket";
	private static final String USERNAME_PREFKEY = "distributionUsername";
	private static final String PASSWORD_PREFKEY = "distributionPassword";
	/**
	 * 5 * 60 * 1000 = 300000 ms, five minutes; renewTicketIfNecessary renews once
	 * currentTimeMillis minus _ticketTimestamp exceeds this.
	 */
	private static final long TIME_TILL_RENEWAL_MILLIS = 5 * 60 * 1000;
	static final String DISTRIBUTION_PREFS_NAME = "DistributionPrefs";

	/**
	 * descriptors stays null unless a successful reply was parsed; when ticketIsExpired is true no
	 * request was sent and responseCode is left at 0.
	 */
	public static class GetFoliosResponse
	{
		public List<FolioDescriptor> descriptors;
		public String lastModified;
		public int responseCode;
		public boolean ticketIsExpired = false;
	}

	@Inject
	DeviceUtils _deviceUtils;

	@Inject
	HttpUtils _httpUtils;
	
	@Inject
	EntitlementService _entitlementService;
	
	@Inject
	SettingsService _settingsService;

	@Inject
	BitmapFactory _bitmapFactory;
	
	@Inject
	LoggingService _loggingService;

	@Inject
	SharedPreferencesFactory _sharedPreferencesFactory;
	
	@Inject
	TimeUtils _timeUtils;

	/**
	 * Built on first use by getDebugParams and reused for every request afterwards.
	 */
	private List<NameValuePair> _debugParams = null;
	/**
	 * A null value means the ticket has not been read yet; getTicket then loads it from
	 * preferences.
	 */
	private String _ticket = null;
	private String _username;
	private String _password;
	
	private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;

	/**
	 * Stays 0 until setTicket runs. A ticket read only from preferences is therefore measured
	 * against 0, and with any clock reading above five minutes it is renewed at the first check.
	 */
	protected long _ticketTimestamp = 0;

	@Inject
	public DistributionService(SignalFactory signalFactory)
	{
		_authenticationChangedSignal = signalFactory.createSignal();
	}

	public GetFoliosResponse getFolios(String lastModified, String targetDimension)
	{
		// Same as the full overload with no product filter and with disabled and test folios
		// excluded.
		return getFolios( lastModified, null, targetDimension, false, false);
	}

	/**
	 * @param lastModified if not null, will be used as "If-Modified-Since"
	 * @param targetDimension the target dimension, or null for "all"
	 * @return server response as an object
	 */
	public GetFoliosResponse getFolios(String lastModified, String productId, String targetDimension, boolean includeDisabled, boolean includeTest)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		// Outside content-viewer mode the account id identifies the caller; in that mode the
		// session ticket does instead.
		if( !_settingsService.isAdobeContentViewer() )
		{
			params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
		}
		else
		{
			// Renewal is tried first, then a fresh sign-in with the stored credentials; only if
			// both fail does the method return an expired-ticket response without contacting the
			// server.
			if( !renewTicketIfNecessary() )
			{
				if( !authenticate() )
				{
					GetFoliosResponse ticketExpiredResponse = new GetFoliosResponse();
					ticketExpiredResponse.ticketIsExpired = true;
					_loggingService.logClientEvent(null, ClientEvent.ViewerIssueListError, null, ClientEventErrorType.failureResponse, "ticket is expired, renew failed!");
					return ticketExpiredResponse;
				}
			}
			addTicketParameter(params);
		}
		
	    params.add(new BasicNameValuePair( "includeDisabled", String.valueOf( includeDisabled )));
	    params.add(new BasicNameValuePair( "includeTest", String.valueOf( includeTest )));
	    if (productId != null)
	    {
        	params.add(new BasicNameValuePair( "magazineTitle", productId ));
	    }

		if( targetDimension != null )
		{
			params.add(new BasicNameValuePair( "targetDimension", targetDimension ));
		}
		else
		{
			// A null target dimension is sent as "all", so the parameter is present on every
			// listing request.
			params.add(new BasicNameValuePair( "targetDimension", "all" ));
		}

		ClientEventPayload eventPayload = new ClientEventPayload();
		GetFoliosResponse gfResponse = null;
		HttpURLConnection issueConnection = null;
		try
		{
			String url = UriUtils.combinePathParts(getDomainPath(false), "/issues");
			issueConnection = _httpUtils.createConnection(url, createQueryParams(params));
			if( issueConnection != null )
			{
				eventPayload.requestUrl = issueConnection.getURL().toString();
				// 120000 ms, two minutes, applies to the listing request only; getFolio keeps the
				// connection's default read timeout.
				issueConnection.setReadTimeout(120000);

				// With this header the server may answer with a code that is neither success nor
				// error for HttpUtils; descriptors then stay null and nothing is logged, but
				// responseCode and lastModified are still filled in for the caller.
				if( lastModified != null )
					issueConnection.setRequestProperty("If-Modified-Since", lastModified);

				issueConnection.connect();

				gfResponse = new GetFoliosResponse();
				gfResponse.responseCode = issueConnection.getResponseCode();
				gfResponse.lastModified = issueConnection.getHeaderField("Last-Modified");
				eventPayload.httpStatusCode = Integer.toString(gfResponse.responseCode);

				if( HttpUtils.isHttpSuccessful(gfResponse.responseCode) )
				{
					gfResponse.descriptors = DistributionXmlParser.parseFolioCollectionXml(issueConnection.getInputStream());
				}
				else if (HttpUtils.isHttpError(gfResponse.responseCode))
				{	
					String code = gfResponse == null ? null : Integer.toString(gfResponse.responseCode);
					_loggingService.logClientEvent(null, ClientEvent.ViewerIssueListError, code, ClientEventErrorType.failureResponse, null, null, null, null, ClientEventUnderlyingReason.RequestFailed, eventPayload);
				}
			}
		}
		catch( IOException e )
		{
			// An IOException leaves gfResponse null if it came before the response object was
			// built, or partly filled if it came while reading the body.
			DpsLog.e( DpsLogCategory.DISTRIBUTION, e, "Error while fetching issues list." );
			try
			{
				_loggingService.logClientEvent(null, ClientEvent.ViewerIssueListError, Integer.toString(issueConnection.getResponseCode()), ClientEventErrorType.failureResponse, null, null, null, null, ClientEventUnderlyingReason.RequestFailed, eventPayload);
			}
			catch (IOException ex)
			{
				DpsLog.e( DpsLogCategory.LOGGING, ex, "failed to send log to the logging service" );
			}
		}
		catch( DistributionParserException e )
		{
			DpsLog.e( DpsLogCategory.DISTRIBUTION, e );
			_loggingService.logClientEvent(null, ClientEvent.ViewerIssueListError, eventPayload.httpStatusCode, ClientEventErrorType.xmlParse, null, null, null, null, ClientEventUnderlyingReason.CannotParseResponse, eventPayload);
		}
		finally
		{
			if( issueConnection != null )
				issueConnection.disconnect();
		}

		// null when createConnection returned null or the request failed before a response code
		// was read.
		return gfResponse;
	}

	public GetFoliosResponse getFolio(String folioId)
	{
		// Follows the same flow as getFolios, but against "/folios", with the folio id sent as
		// productId and no If-Modified-Since header or custom read timeout.
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if( !_settingsService.isAdobeContentViewer() )
		{
			params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));
		}
		else
		{
			if( !renewTicketIfNecessary() )
			{
				if( !authenticate() )
				{
					GetFoliosResponse ticketExpiredResponse = new GetFoliosResponse();
					ticketExpiredResponse.ticketIsExpired = true;
					_loggingService.logClientEvent(null, ClientEvent.ViewerIssueListError, null, ClientEventErrorType.failureResponse, "ticket is expired, renew failed!");
					return ticketExpiredResponse;
				}
			}
			addTicketParameter(params);
		}

		params.add(new BasicNameValuePair("productId", folioId));
		params.add(new BasicNameValuePair("targetDimension", "all"));
		params.add(new BasicNameValuePair("viewer", "any"));

		ClientEventPayload eventPayload = new ClientEventPayload();
		GetFoliosResponse gfResponse = null;
		HttpURLConnection issueConnection = null;
		try
		{
			String url = UriUtils.combinePathParts(getDomainPath(false), "/folios");
			issueConnection = _httpUtils.createConnection(url, createQueryParams(params));
			if( issueConnection != null )
			{
				eventPayload.requestUrl = issueConnection.getURL().toString();
				issueConnection.connect();

				gfResponse = new GetFoliosResponse();
				gfResponse.responseCode = issueConnection.getResponseCode();
				gfResponse.lastModified = issueConnection.getHeaderField("Last-Modified");
				eventPayload.httpStatusCode = Integer.toString(gfResponse.responseCode);

				if( HttpUtils.isHttpSuccessful(gfResponse.responseCode) )
				{
					gfResponse.descriptors = DistributionXmlParser.parseFolioCollectionXml(issueConnection.getInputStream());
				}
				else if (HttpUtils.isHttpError(gfResponse.responseCode))
				{	
					String code = gfResponse == null ? null : Integer.toString(gfResponse.responseCode);
					_loggingService.logClientEvent(null, ClientEvent.ViewerIssueListError, code, ClientEventErrorType.failureResponse, null, null, null, null, ClientEventUnderlyingReason.RequestFailed, eventPayload);
				}
			}
		}
		catch( IOException e )
		{
			DpsLog.e( DpsLogCategory.DISTRIBUTION, e, "Error while fetching issues list." );
			try
			{
				_loggingService.logClientEvent(null, ClientEvent.ViewerIssueListError, Integer.toString(issueConnection.getResponseCode()), ClientEventErrorType.failureResponse, null, null, null, null, ClientEventUnderlyingReason.RequestFailed, eventPayload);
			}
			catch (IOException ex)
			{
				DpsLog.e( DpsLogCategory.LOGGING, ex, "failed to send log to the logging service" );
			}
		}
		catch( DistributionParserException e )
		{
			DpsLog.e( DpsLogCategory.DISTRIBUTION, e);
			_loggingService.logClientEvent(null, ClientEvent.ViewerIssueListError, eventPayload.httpStatusCode, ClientEventErrorType.xmlParse, null, null, null, null, ClientEventUnderlyingReason.CannotParseResponse, eventPayload);
		}
		finally
		{
			if( issueConnection != null )
				issueConnection.disconnect();
		}

		return gfResponse;
	}

	public String getLibraryPreviewURL(Folio folio, Orientation orientation)
	{
		// The version segment stays empty when the orientation's preview version is 0 or less. For
		// example, a landscape version of 3 gives ".../libraryPreview/landscape/3?...", while
		// version 0 gives ".../libraryPreview/landscape/?...".
		String previewVersion = "";

		if( orientation == Orientation.LANDSCAPE && folio.getLandscapePreviewVersion() > 0 )
			previewVersion = Integer.toString(folio.getLandscapePreviewVersion());
		else if( orientation == Orientation.PORTRAIT && folio.getPortraitPreviewVersion() > 0 )
			previewVersion = Integer.toString(folio.getPortraitPreviewVersion());

		List<NameValuePair> params = new ArrayList<NameValuePair>();

		// Only the ticket goes in here; createQueryParams then appends the device parameters
		// before everything is encoded into one query string.
		addTicketParameter(params);
		String query = _httpUtils.encodeUrlParameters(createQueryParams(params));

		// The "?" is added only for a non-empty query, so the returned URL never ends in a bare
		// "?".
		if( !Strings.isNullOrEmpty(query) )
			query = "?" + query;

		return UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(folio)) + "/libraryPreview/" +
			orientation.toString().toLowerCase( Locale.US ) + "/" + previewVersion + query;
	}

	public RefCountedBitmap getLibraryPreview(Folio folio, Orientation orientation) throws InterruptedException
	{
		String url = getLibraryPreviewURL(folio, orientation);
		HttpURLConnection connection = null;
		RefCountedBitmap image = null;

		try
		{
			connection = _httpUtils.createConnection(url, null);
			if( connection == null )
				return null;

			// Only the connect timeout is set here; reading the image uses the connection's
			// default read timeout.
			connection.setConnectTimeout(5000); // 5 Seconds
			connection.connect();

			if( HttpUtils.isHttpSuccessful(connection.getResponseCode()) )
			{
				int bytesRead;
				byte[] bytes = new byte[8192]; // 8KiB
				// the content length is -1 when the server does not send it
				ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.max(connection.getContentLength(), 0));

				InputStream stream = null;
				try
				{
					stream = connection.getInputStream();
					while( (bytesRead = stream.read(bytes)) != -1 )
					{
						buffer.write(bytes, 0, bytesRead);

						// Checking after each 8 KiB chunk lets a cancelled caller stop a long
						// download; the outer finally still disconnects before the
						// InterruptedException reaches the caller.
						if( Thread.interrupted() )
						{
							// Thread.interrupted() has cleared the flag, so report the interruption by throwing.
							throw new InterruptedException();
						}
					}

					buffer.flush();
					// The whole body is buffered in memory first, and the bitmap is decoded only
					// after the stream has been read to its end.
					image = _bitmapFactory.decodeByteArray(buffer.toByteArray(), 0, buffer.size());
				}
				finally
				{
					if( stream != null )
						try{ stream.close(); }catch( IOException e ){}
				}
			}
		}
		catch( IOException e )
		{
			// Network failures are logged at verbose level only and produce a null image, just
			// like a non-success response.
			DpsLog.v( DpsLogCategory.DISTRIBUTION, e, "Error while fetching library preview image." );
		}
		finally
		{
			if( connection != null )
				connection.disconnect();
		}

		return image;
	}

	public boolean verifyDownloadAllowed()
	{
		// no check if in adobe content viewer
		if( _settingsService.isAdobeContentViewer() )
		{
			return true;
		}

		boolean downloadAllowed = false;
		HttpURLConnection connection = null;
		String path;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("accountId", _settingsService.getString("AccountId")));

		// Permission checks go to the origin endpoint, while content fetches use the edge
		// endpoint.
		path = UriUtils.combinePathParts(getDomainPath(true), "/verifyPurchaseAllowed");

		try
		{
			connection = _httpUtils.createConnection(path, createQueryParams(params));
			if( connection != null )
			{
				connection.connect();

				int responseCode = connection.getResponseCode();
				if( HttpUtils.isHttpSuccessful(responseCode) )
				{
					// Downloads are allowed or not allowed based on the parsed response from the server.
					downloadAllowed = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
				}
				else
				{
					downloadAllowed = false;
					DpsLog.e(
						DpsLogCategory.DISTRIBUTION,
						"Download verification unsuccessful. path: %s, params: %s, response code: %d, response body: %s",
						path, params, responseCode, getStreamAsString(connection.getErrorStream()) );
				}
			}
		}
		catch( IOException e )
		{
			downloadAllowed = false;
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s, params: %s", path, params);
		}
		finally
		{
			if( connection != null )
				connection.disconnect();
		}

		return downloadAllowed;
	}

	public EntitlementVerificationResponse verifyEntitlement(Folio folio)
	{
		// Throws IllegalArgumentException before any request if the folio lacks an id or a server
		// version, or is neither free nor entitled.
		folioValidationEntitlement(folio);

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		List<NameValuePair> queryParams = null;

		EntitlementVerificationResponse entitlementResponse = null;

		HttpURLConnection connection = null;
		int response = -1;
		String path;

		if( !_settingsService.isAdobeContentViewer() )
		{
			BasicNameValuePair param = new BasicNameValuePair("accountId", _settingsService.getString("AccountId"));
			queryParams = createQueryParams(param);
		}
		else
		{
			queryParams = createQueryParams(new ArrayList<NameValuePair>());
		}

		// Free folios are claimed through the "noChargeStore" broker with the session ticket; paid
		// folios send the entitlement service's ticket instead.
		if ( folio.isFree() )
		{
			postParams.add(new BasicNameValuePair("broker", "noChargeStore"));
			addTicketParameter(postParams);
		}
		else
		{
			postParams.add(new BasicNameValuePair("entitlementTicket", _entitlementService.getTicket() ));
		}

		// For example, a folio with no subpath, id "f1" and server version 2 yields the origin
		// base joined with "/issues/f1", followed by "/catalog/v2/2".
		path = UriUtils.combinePathParts(getDomainPath(true), getFolioPathPart(folio)) + "/catalog/v2/" + folio.getCurrentServerVersion();

		try
		{
			connection = _httpUtils.createConnection(path, queryParams, postParams, "POST", 0);
			if( connection != null )
			{
				connection.connect();

				response = connection.getResponseCode();
				if( HttpUtils.isHttpSuccessful(response) )
				{
					entitlementResponse = DistributionXmlParser.parseEntitlementVerificationResponse(connection.getInputStream());
				}
				else
				{
					// the post parameters carry tickets, so they are kept out of the log
					DpsLog.e(
						DpsLogCategory.DISTRIBUTION,
						"Download verification unsuccessful. path: %s, response code: %d, response body: %s",
						path, response, getStreamAsString(connection.getErrorStream()) );
					_loggingService.logClientEvent(folio.getId(), ClientEvent.ViewerCatalogError, Integer.toString(connection.getResponseCode()), ClientEventErrorType.failureResponse);
				}
			}
		}
		catch( IOException e )
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s", path);
			try
			{
				_loggingService.logClientEvent(folio.getId(), ClientEvent.ViewerCatalogError, Integer.toString(connection.getResponseCode()), ClientEventErrorType.failureResponse);
			}
			catch (IOException ex)
			{
				DpsLog.e( DpsLogCategory.LOGGING, ex, "failed to send log to the logging service" );
			}
		}
		catch( DistributionParserException e )
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e, "path: %s", path);
			// response still holds the status code read before parsing started, so the event
			// carries the real code instead of -1.
			_loggingService.logClientEvent(folio.getId(), ClientEvent.ViewerCatalogError, Integer.toString(response), ClientEventErrorType.xmlParse);
		}
		finally
		{
			if( connection != null )
				connection.disconnect();
		}

		// null after any HTTP error, network failure or parse failure; those cases are only
		// logged, never thrown.
		return entitlementResponse;
	}

	/**
	 * The connection is returned unconnected, so connecting, reading the range and disconnecting
	 * are left to the caller.
	 */
	public HttpURLConnection getConnectionForPartDownload(FolioPart<?> part, long currentRangePosition)
	{
		partValidationGeneral(part);

		DpsLog.d( DpsLogCategory.DOWNLOAD, "about to get connection for part ['%s'] starting with byte %d of %d", part.getId(), currentRangePosition, part.getDownloadSize() );

		// For example, folio "f1" with no subpath, part server id "s9" and version 4 give the edge
		// base joined with "/issues/f1/articles/s9", then "/4".
		String url = UriUtils.combinePathParts(getDomainPath(false), getPartPathPart(part)) + "/" + part.getCurrentServerVersion();

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		addTicketParameter(params);
		
		return _httpUtils.createConnection(url, createQueryParams(params), currentRangePosition);
	}

	public FolioDescriptor retrieveMetadata(Folio folio)  throws MetadataRetrievalFailedException
	{
		folioValidationGeneral(folio);

		HttpURLConnection connection = null;
		String path = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(folio)) + "/" + folio.getCurrentServerVersion() + "/articles/metadata";
		FolioDescriptor descriptor = null;
		int responseCode = -1;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		addTicketParameter(params);

		try
		{
			connection = _httpUtils.createConnection(path, createQueryParams(params));
			connection.connect();

			responseCode = connection.getResponseCode();
			if( HttpUtils.isHttpSuccessful(responseCode) )
			{
				descriptor = DistributionXmlParser.parseMetadataResponse(connection.getInputStream());
				// The id is taken from the folio rather than from the response, so the descriptor
				// always matches the folio that was requested.
				descriptor.id = folio.getId();
			}
		}
		catch( IOException e )
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
		}
		catch( DistributionParserException e )
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			throw new MetadataRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
		}
		finally
		{
			if( connection != null )
				connection.disconnect();
		}

		// A 404 maps to NETWORK_UNAVAILABLE and a 503 to INTERNAL_SERVER_ERROR, since 500 is the
		// dividing line; a code that is neither success nor error returns null.
		if( descriptor == null && HttpUtils.isHttpError(responseCode) )
		{
			if( responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR )
				throw new MetadataRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
			else
				throw new MetadataRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
		}

		return descriptor;
	}

	public boolean sendDownloadComplete(Folio folio, String deviceNonce)
	{
		folioValidationGeneral(folio);

		// A null or empty nonce is rejected before any connection is opened.
		if( deviceNonce == null || deviceNonce.length() < 1 )
			throw new IllegalArgumentException("nonce ["+deviceNonce+"] is required and must be non-empty.");

		String path;
		HttpURLConnection connection = null;
		boolean downloadComplete = false;
		List<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair("nonce", deviceNonce));
		addTicketParameter(params);

		try
		{
			path = UriUtils.combinePathParts(getDomainPath(true), getFolioPathPart(folio)) + "/issueDownloadComplete";

			connection = _httpUtils.createConnection(path, createQueryParams(params));
			if( connection != null )
			{
				connection.connect();

				int responseCode = connection.getResponseCode();
				if( HttpUtils.isHttpSuccessful(responseCode) )
				{
					downloadComplete = DistributionXmlParser.parseStatusResponse(connection.getInputStream());
				}
				else
				{
					DpsLog.i(DpsLogCategory.DISTRIBUTION, "Received unsuccessful response from Distribution Server. HTTP Status = %d", responseCode);
				}
			}
		}
		catch( MalformedURLException e )
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
		catch( IOException e )
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
		}
		finally
		{
			if( connection != null )
				connection.disconnect();
		}

		return downloadComplete;
	}

	public FolioDescriptor retrieveManifest(Folio folio) throws ManifestRetrievalFailedException
	{
		folioValidationGeneral(folio);

		// The manifest path puts the version after "/manifest/", unlike metadata, which puts the
		// version before "/articles/metadata".
		String path = UriUtils.combinePathParts(getDomainPath(false), getFolioPathPart(folio)) + "/manifest/" + folio.getCurrentServerVersion();

		HttpURLConnection connection = null;
		int responseCode = -1;
		FolioDescriptor descriptor = null;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		addTicketParameter(params);

		try
		{
			connection = _httpUtils.createConnection(path, createQueryParams(params));
			connection.connect();

			responseCode = connection.getResponseCode();
			if( HttpUtils.isHttpSuccessful(responseCode) )
			{
				descriptor = DistributionXmlParser.parseManifestResponse(connection.getInputStream());
				descriptor.id = folio.getId();
			}
		}
		catch( IOException e )
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			try
			{
				_loggingService.logClientEvent(folio.getId(), ClientEvent.ViewerManifestError, Integer.toString(connection.getResponseCode()), ClientEventErrorType.failureResponse);
			}
			catch (IOException ex)
			{
				DpsLog.e( DpsLogCategory.LOGGING, ex, "failed to send log to the logging service" );
			}
			throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
		}
		catch( DistributionParserException e )
		{
			DpsLog.e(DpsLogCategory.DISTRIBUTION, e);
			_loggingService.logClientEvent(folio.getId(), ClientEvent.ViewerManifestError, Integer.toString(responseCode), ClientEventErrorType.xmlParse);
			throw new ManifestRetrievalFailedException(ViewerExceptionCode.PARSE_ERROR);
		}
		finally
		{
			if( connection != null )
				connection.disconnect();
		}

		// Same status mapping as retrieveMetadata, but a manifest error is also reported to the
		// logging service before the exception is thrown.
		if( descriptor == null && HttpUtils.isHttpError(responseCode) )
		{
			_loggingService.logClientEvent(folio.getId(), ClientEvent.ViewerManifestError, Integer.toString(responseCode), ClientEventErrorType.failureResponse);
			if( responseCode < HttpURLConnection.HTTP_INTERNAL_ERROR )
				throw new ManifestRetrievalFailedException(ViewerExceptionCode.NETWORK_UNAVAILABLE);
			else
				throw new ManifestRetrievalFailedException(ViewerExceptionCode.INTERNAL_SERVER_ERROR);
		}

		return descriptor;
	}
	
	/**
	 * Sends the current ticket to the origin's "/renewTicket". It returns true and stores a new
	 * ticket when one is parsed, returns false for an empty ticket or an expired (401) reply, and
	 * throws EntitlementException for other failing codes.
	 */
	protected boolean renewTicket() throws EntitlementException, DistributionParserException
	{
		boolean succ = true;
		HttpURLConnection connection = null;

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		String ticket = getTicket();
		params.add( new BasicNameValuePair( "ticket", ticket ) );
		try
		{
			try
			{
				String path = UriUtils.combinePathParts( getDomainPath( true ), "/renewTicket" );

				connection = _httpUtils.createConnection( path, createQueryParams( params ) );
			}
			catch( Exception e ) 
			{
				DpsLog.e( DpsLogCategory.DISTRIBUTION, e );
				throw new EntitlementException( ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true );
			}
			if( connection != null )
			{
				try
				{
					connection.connect();
				}
				catch( Exception e )
				{
					DpsLog.e( DpsLogCategory.DISTRIBUTION, e );
					throw new EntitlementException( ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true );
				}
			}
			// A 401 is let through on purpose. HttpURLConnection.getInputStream throws IOException
			// for error codes, so the catch below turns a 401 into false rather than an exception.
			if( !HttpUtils.isHttpSuccessful( connection.getResponseCode() ) && connection.getResponseCode() != 401 ) // 401 for expired
			{
				throw new EntitlementException( ViewerExceptionCode.UNKNOWN_ERROR
												, "HTTP response code is NOT OK:" + connection.getResponseCode()
												, true );
			}

			String renewedTicket = DistributionXmlParser.parseTicketResponse( connection.getInputStream() );

			// A successful reply without a ticket counts as a failed renewal; the old ticket and
			// timestamp stay unchanged.
			if( Strings.isNullOrEmpty( renewedTicket ) )
			{
				succ = false;
			}
			else
			{
				setTicket( renewedTicket );
			}
		}
		catch( IOException e )
		{
			try
			{
				// Only a code other than 401 becomes an exception here; a 401, or a failure to
				// read the code at all, just gives false.
				if( connection.getResponseCode() != 401 )
				{
					throw new EntitlementException( ViewerExceptionCode.UNKNOWN_ERROR
													, "HTTP response code is NOT OK:" + connection.getResponseCode()
													, true );
				}
			}
			catch( IOException ex )
			{
			}
			succ = false;
		}
		finally
		{
			if( connection != null )
			{
				connection.disconnect();
			}
		}

		return succ;
	}

	/**
	 * Synchronized so that concurrent first requests build the list only once.
	 */
	private synchronized List<NameValuePair> getDebugParams()
	{
		if( _debugParams == null )
		{
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair( "sessionId", _deviceUtils.getDeviceId() ));
			String clientVersionString = _deviceUtils.getClientVersion();
			// An empty client version becomes "dev-build", so the parameter reads
			// "android-dev-build".
			if( clientVersionString.isEmpty() )
			{
				clientVersionString = "dev-build";
			}
			params.add(new BasicNameValuePair( "clientVersion", "android-" + clientVersionString ));
			params.add(new BasicNameValuePair( "viewerVersion", MainApplication.VIEWER_VERSION.toString() ));
			// When both manufacturer and model are empty, the joined value is just a space, which
			// trim reduces to empty, so the fallback name is used.
			String s = Build.MANUFACTURER + " " + Build.MODEL;
			if( s.trim().isEmpty() )
			{
				s = "Unknown Android Device";
			}
			params.add(new BasicNameValuePair( "clientId", s ));
			params.add(new BasicNameValuePair( "clientOs", Build.VERSION.RELEASE ));
			// The cached list is shared across requests; createQueryParams copies its entries into
			// the caller's list rather than adding to the cache.
			_debugParams = params;
		}

		return _debugParams;
	}

	/**
	 * The caller's list is changed in place and then returned, so any list passed in also ends up
	 * holding the device parameters.
	 */
	private List<NameValuePair> createQueryParams(List<NameValuePair> params)
	{
		if( params == null )
			params = new ArrayList<NameValuePair>();

		params.addAll(getDebugParams());
		return params;
	}

	private List<NameValuePair> createQueryParams(NameValuePair param)
	{
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		if( param != null )
			params.add(param);
		params.addAll(getDebugParams());
		return params;
	}

	private void folioValidationGeneral(Folio folio)
	{
		if( folio == null )
		{
			throw new IllegalArgumentException("a non-null Folio is required.");
		}
		else if( Strings.isNullOrEmpty(folio.getId()) || folio.getCurrentServerVersion() < 1 )
		{
			throw new IllegalArgumentException("both id ["+folio.getId()+"] and currentServerVersion ["+folio.getCurrentServerVersion()+"] are required and must be valid.");
		}
	}

	private void partValidationGeneral(FolioPart<?> part)
	{
		if( part == null )
		{
			throw new IllegalArgumentException("a non-null FolioPart is required");
		}
		else if( Strings.isNullOrEmpty(part.getServerId()) || part.getCurrentServerVersion() < 1 )
		{
			throw new IllegalArgumentException("both serverId ["+part.getServerId()+"] and currentServerVersion ["+part.getCurrentServerVersion()+"] are required and must be valid.");
		}
	}

	private void folioValidationEntitlement(Folio folio)
	{
		folioValidationGeneral(folio);

		// A folio passes if it is free or has a non-empty entitlement type.
		if( Strings.isNullOrEmpty(folio.getEntitlementType()) && !folio.isFree() )
		{
			throw new IllegalArgumentException("an entitled folio is required");
		}
	}

	private String getFolioPathPart(Folio folio)
	{
		// For example, subpath "/a" and id "f1" give "/a/issues/f1", and a null subpath gives
		// "/issues/f1".
		return (folio.getSubpath() != null ? folio.getSubpath() : "") + "/issues/" + folio.getId();
	}

	private String getPartPathPart(FolioPart<?> part)
	{
		return getFolioPathPart(part.getFolio()) + "/articles/" + part.getServerId();
	}

	private String getDomainPath(boolean useOrigin)
	{
		// true selects the FulfillmentOrigin setting, used for sign-in, renewal, entitlement and
		// status calls; false selects FulfillmentEdge, used for content.
		return useOrigin ? _settingsService.getString("Endpoints/FulfillmentOrigin") : _settingsService.getString("Endpoints/FulfillmentEdge");
	}

	@SuppressWarnings("resource")
	private String getStreamAsString( InputStream stream )
	{
		// A null error stream yields an empty body in the log message.
		if( stream == null )
			return "";

		// "\\A" makes the scanner return the whole stream as one token
		Scanner s = new Scanner( stream, "UTF-8" ).useDelimiter( "\\A" );
		String streamAsString = s.hasNext() ? s.next() : "";

		s.close();
		return streamAsString;
	}
	
	// ----- AuthenticationProvider ------------------------------------------------------------------------------------
	@Override
	public boolean isAuthenticated()
	{
		// A ticket counts as present even if it has expired; expiry is dealt with only through
		// renewTicketIfNecessary.
		return ! Strings.isNullOrEmpty( getTicket() );
	}

	@Override
	public void logout()
	{
		// setTicket(null) also resets the timestamp and writes null to the ticket preference;
		// listeners are then told that the user signed out.
		setTicket( null );
		setUsername( null );
		setPassword( null );
		_authenticationChangedSignal.dispatch( false );
	}

	/**
	 * Posts the credentials to the origin's "/signInWithCredentials". On success with a non-empty
	 * ticket it stores the ticket, username and password and dispatches true; it throws
	 * EntitlementException for a non-success code and returns false when no ticket came back.
	 */
	@Override
	public boolean authenticate( String username, String password, String successUrl ) throws Exception
	{
		boolean authed = false;

		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
		postParams.add( new BasicNameValuePair( "emailAddress", username ) );
		postParams.add( new BasicNameValuePair( "password", password ) );

		HttpURLConnection connection = null;
		try
		{
			try
			{
				String path = UriUtils.combinePathParts(getDomainPath(true), "/signInWithCredentials");

				// The query carries only the device parameters; the email address and password
				// travel in the POST body.
				connection = _httpUtils.createConnection( path, getDebugParams(), postParams, "POST" );
			}
			catch( Exception e ) 
			{
				DpsLog.e( DpsLogCategory.DISTRIBUTION, e );
				throw new EntitlementException( ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true );
			}
			if( connection != null )
			{
				try
				{
					connection.connect();
				}
				catch( Exception e )
				{
					DpsLog.e( DpsLogCategory.DISTRIBUTION, e );
					throw new EntitlementException( ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true );
				}
			}
			if( HttpUtils.isHttpSuccessful( connection.getResponseCode() ) )
			{
				String ticket = DistributionXmlParser.parseTicketResponse( connection.getInputStream() );

				if( !Strings.isNullOrEmpty( ticket ) )
				{
					setTicket( ticket );
					setUsername( username );
					setPassword( password );
					authed = true;
					_authenticationChangedSignal.dispatch( true );
				}
			}
			else
			{
				throw new EntitlementException( ViewerExceptionCode.UNKNOWN_ERROR
												, "HTTP response code is NOT OK:" + connection.getResponseCode()
												, true );
			}
		}
		finally
		{
			if( connection != null )
			{
				connection.disconnect();
			}
		}

		return authed;
	}

	@Override
	public Signal<Boolean> getAuthenticationChangedSignal()
	{
		return _authenticationChangedSignal;
	}
	
	/**
	 * Reuses the stored credentials and turns any exception into false. The password is held only
	 * in memory, so in a new process it is null until authenticate with explicit credentials has
	 * succeeded.
	 */
	protected boolean authenticate()
	{
		boolean authed = false;
		try
		{
			authed = authenticate( getUsername(), getPassword(), null );
		}
		catch( Exception e )
		{
			DpsLog.e( DpsLogCategory.DISTRIBUTION, e );
		}
		return authed;
	}

	protected synchronized void setTicket(String ticket)
	{
		_ticket = ticket;
		// The timestamp is refreshed on every set, including the null set made by logout.
		_ticketTimestamp = _timeUtils.currentTimeMillis();
		putDistributionPrefs( TICKET_PREFKEY, _ticket );
	}

	protected synchronized String getTicket()
	{
		if( _ticket == null )
		{
			// After a restart the ticket comes back from preferences, but _ticketTimestamp stays
			// 0.
			_ticket = getDistributionPrefs( TICKET_PREFKEY );
		}
		return _ticket;
	}

	protected void setUsername( String username )
	{
		_username = username;
		putDistributionPrefs( USERNAME_PREFKEY, _username );
	}
	
	protected String getUsername()
	{
		if( _username == null )
		{
			_username = getDistributionPrefs( USERNAME_PREFKEY );
		}
		return _username;
	}
	
	/**
	 * The password is kept in memory only; a copy stored by an earlier version is removed.
	 */
	protected void setPassword( String password )
	{
		_password = password;
		putDistributionPrefs( PASSWORD_PREFKEY, null );
	}
	
	protected String getPassword()
	{
		return _password;
	}
	
	private void putDistributionPrefs( String key, String value )
	{
		// MODE_PRIVATE keeps the preferences file private to the app, and apply writes it
		// asynchronously, so a read right afterwards may see the new value only through the
		// in-memory fields.
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences( DISTRIBUTION_PREFS_NAME, Context.MODE_PRIVATE );
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString( key, value );
		editor.apply();
	}
	
	private String getDistributionPrefs( String key )
	{
		SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences( DISTRIBUTION_PREFS_NAME, Context.MODE_PRIVATE );
		return prefs.getString( key, null );
	}

	private void addTicketParameter( List<NameValuePair> params )
	{
		// The ticket is added only in content-viewer mode and only when it is non-empty; otherwise
		// the list is left unchanged.
		if( _settingsService.isAdobeContentViewer() && isAuthenticated() )
		{
			params.add(new BasicNameValuePair("ticket", getTicket()));
		}
	}
	
	/** Synchronized, so that requests made at once renew the ticket once and all use the renewed one. */
	protected synchronized boolean renewTicketIfNecessary()
	{
		// For example, with a stored timestamp of 1000 and a current time of 400000 the age is
		// 399000 ms, which is more than 300000, so renewTicket runs. The result is true when no
		// renewal was needed, when renewal succeeded, and also when it threw EntitlementException;
		// it is false when renewal returned false or the reply could not be parsed.
		boolean ticketIsvalid = true;
		
		if( _settingsService.isAdobeContentViewer() )
		{
			if( isAuthenticated() )
			{
				if( ( _timeUtils.currentTimeMillis() - _ticketTimestamp ) > TIME_TILL_RENEWAL_MILLIS )
				{
					try
					{
						ticketIsvalid = renewTicket();
					}
					catch( EntitlementException e )
					{
						DpsLog.i( DpsLogCategory.DISTRIBUTION, "failed to renew ticket, %s", e.getMessage() );
					}
					catch( DistributionParserException e )
					{
						DpsLog.i( DpsLogCategory.DISTRIBUTION, "failed to renew ticket, ticket is expired" );
						ticketIsvalid = false;
					}
				}
			}
		}
		
		return ticketIsvalid;
	}



}

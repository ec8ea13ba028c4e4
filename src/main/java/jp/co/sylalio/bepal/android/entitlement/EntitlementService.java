package jp.co.sylalio.bepal.android.entitlement;

import android.content.SharedPreferences.Editor;

import com.google.common.base.Strings;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.entitlement.exceptions.EntitlementException;
import jp.co.sylalio.bepal.android.entitlement.exceptions.EntitlementsRetrievalException;
import jp.co.sylalio.bepal.android.library.model.Marketplace;
import jp.co.sylalio.bepal.android.purchasing.Receipt;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.HttpUtils;
import jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory;
import jp.co.sylalio.bepal.android.utils.UriUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

import org.apache.http.Header;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicHeader;
import org.apache.http.message.BasicNameValuePair;

/**
 * This service handles authentication with the entitlement server, including registering the device if
 * needed.
 */
@Singleton
public class EntitlementService implements AuthenticationProvider {
	@Inject HttpUtils _httpUtils;
	@Inject SettingsService _settingsService;
	@Inject EntitlementXmlParser _xmlParser;
	@Inject DeviceUtils _deviceUtils;
	@Inject DirectEntitlementService _directEntitlementService;

	/**
	 * The Boolean fields here use null to mean "not yet read from EntitlementPrefs". Each getter
	 * loads its value on first use, and an absent key reads as false.
	 */
	private String _ticket = null;
	private Boolean _logoutQueued = null;
	private Boolean _authenticateQueued = null;
	private Boolean _reregisterQueued = null;
	private Boolean _isAuthenticated = null;
	private SignalFactory.SignalImpl<Boolean> _authenticationChangedSignal = null;
    private SignalFactory.SignalImpl<String> _tokenChangedSignal = null;
	private String _token = null;
	private String _userName = null;

	SharedPreferencesFactory _sharedPreferencesFactory;
	SignalFactory _signalFactory;
	BackgroundExecutor _backgroundExecutor;

	@Inject
	public EntitlementService(final SignalFactory signalFactory,
            final BackgroundExecutor backgroundExecutor,
            final SharedPreferencesFactory sharedPreferencesFactory) {
        _sharedPreferencesFactory = sharedPreferencesFactory;
        _signalFactory = signalFactory;
        _backgroundExecutor = backgroundExecutor;
        _authenticationChangedSignal = _signalFactory.createSignal();
        _tokenChangedSignal = _signalFactory.createSignal();

		// The stored login state is read on the background executor so that a first
		// isAuthenticated() call on the calling thread finds it already loaded. If that call comes
		// first, isAuthenticated() reads the value itself. Only sharedPreferencesFactory is used
		// here, because the injected fields are assigned after the constructor returns.
		_backgroundExecutor.execute(new Runnable() {
			@Override
			public void run() {
				seedAuthenticationValue();
			}
		});
	}

	/**
	 * Return the current entitlement ticket. This ensures that the ticket is registered locally, and any pending
	 * updates are sent to the server.
	 */
	public synchronized String getTicket() {
		// The ticket is looked up in memory first, then in preferences, and only then requested
		// from the server.
		if (_ticket == null) {
			// get a local ticket if one exists
			_ticket = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).getString(
					SHARED_PREFS_KEY_ENTITLEMENT_TICKET, null);
		}

		if (_ticket == null) {
			// no ticket is local, so we need to register with the server

			// if registerDevice throws an exception we want to make sure a subsequent
			// call to getTicket will try over again, so we always return without setting
			// the local ticket. If we get a good ticket from register we setTicket
			// which will setup the local store as well.
			try {
                // registerDevice returns null on any failure, and setTicket rejects null with
                // IllegalArgumentException. Catching it here leaves _ticket null, so the next call
                // tries to register again.
                setTicket(registerDevice(null));
			} catch (IllegalArgumentException e) {
                _ticket = null;
			}
		} else if (isReregisterQueued()) {
			// make sure our ticket is up to date; on failure the stored ticket is kept and the
			// reregister stays queued
			String renewedTicket = registerDevice(_ticket);
			if (renewedTicket != null) {
				setTicket(renewedTicket);
			}
		}

		// Queued logout runs only after a ticket exists, because the logout request carries the
		// ticket. logout() clears the queued flag before calling getTicket again, so this branch
		// is not re-entered.
		if (isLogoutQueued()) {
			// try to logout
			if (_ticket != null) {
				logout();
			} else {
				// there is no ticket, no sense in trying to log out
				setLogoutQueued(false);
			}
        }

		if (isAuthenticateQueued() && !isReregisterQueued()) {
			//we want to wait to try to authenticate until we have verified that we have a valid ticket
			//so we executed authentication after registering the device.

			//we also want to make sure we have a ticket, and not a logout queued
			if (isAuthenticated()) {
				//we want to try to authenticate
				try {
					// getToken() returns null unless the user is logged in. Any failure is printed
					// and swallowed, so getTicket still returns the ticket. The flag is cleared
					// first, because authenticate() calls getTicket() again, and is queued again
					// on failure, so the next call tries again.
					setAuthenticateQueued(false);
					if (!authenticate(getToken())) {
						setAuthenticateQueued(true);
					}
				} catch (Exception e) {
					setAuthenticateQueued(true);
					e.printStackTrace();
				}
			} else {
				//we dont' have a login token to authenticate with
				//remove the queued authentication and ignore it
                setAuthenticateQueued(false);
			}

		}

		return _ticket;
	}

	/**
	 * Sets the token and saves it in the local store
	 * @param token
	 */
	private void setToken(String token) {
		// Preferences are written and the signal is dispatched only when the value changes.
		// Because a null _token passes this test, setToken(null) always writes and dispatches
		// null, even when the token is already null.
		if (_token == null || !_token.equals(token)) {
			_token = token;
			Editor editor = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
			editor.putString(SHARED_PREFS_KEY_ENTITLEMENT_TOKEN, token);
			editor.apply();
			// The Token has changed, so call dispatch on the signal.
			_tokenChangedSignal.dispatch(_token);
		}
	}

	/**
	 * Sets the username and saves it in local store
	 * @param userName
	 */
	private void setUserName(String userName) {
		if (_userName == null || !_userName.equals(userName)) {
			_userName = userName;
			Editor editor = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
			editor.putString(SHARED_PREFS_KEY_ENTITLEMENT_USER_NAME, userName);
			editor.apply();
		}
	}

	/**
	 * Returns the Token from a successful authentication
	 * @return
	 */
	public String getToken() {
		// This returns null whenever the user is not logged in, even if a token is still stored.
		String token = null;
		if (isAuthenticated()) {
			if (_token == null) {
				_token = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).getString(
						SHARED_PREFS_KEY_ENTITLEMENT_TOKEN, null);
			}
			token = _token;
		}
		return token;
	}

	/**
	 * returns the user name from a successful authentication
	 * @return
	 */
	public String getUserName() {
		String userName = null;
		if (isAuthenticated()) {
			if (_userName == null) {
				_userName = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).getString(
						SHARED_PREFS_KEY_ENTITLEMENT_USER_NAME, null);
			}
			userName = _userName;
		}
		return userName;
	}

	/**
	 * Save the provided receipt to the entitlement server	
	 * 
	 * @param entitlementProductId The entitlement product id to associate with the receipt
	 * @param receipt The receipt in plain-text
	 */
	public void registerReceipt(String entitlementProductId, Receipt receipt) throws EntitlementException, IOException {

		// getTicket() may register the device over the network before this request is sent.
		HttpURLConnection httpTicketConnection = null;

		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		List<NameValuePair> bodyList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair("ticket", getTicket()));
		bodyList.add(new BasicNameValuePair("receipt", receipt.toString()));

		try {
			String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");

			// The URL is the origin + "/accounts/" + AccountId + "/issues/" + entitlementProductId
			// + "/receipt".
			httpTicketConnection = _httpUtils.createConnection(endpoint + _settingsService.getString("AccountId") + "/issues/" + entitlementProductId + "/receipt",
					paramsList, bodyList, "POST");

			// When no connection is created, the method returns without sending anything and
			// without throwing.
			if (httpTicketConnection != null) {
				httpTicketConnection.connect();

				if (HttpUtils.isHttpSuccessful(httpTicketConnection.getResponseCode())) {
					updateFromTicketResponse(_xmlParser.parseTicketResponse(httpTicketConnection.getInputStream()));
				} else {
					_xmlParser.throwReceiptRegistrationError(httpTicketConnection.getErrorStream());
				}
			}
		} catch (EntitlementParserException e) {
			// There was an error parsing the xml response
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
		} finally {
			if (httpTicketConnection != null) {
				httpTicketConnection.disconnect();
			}
		}
	}

	/**
	 * Save the provided subscription receipt to the entitlement server
	 * 
	 * @param receipt The subscription receipt
	 */
	public void registerSubscriptionReceipt(Receipt receipt) throws EntitlementException, IOException {

		HttpURLConnection httpTicketConnection = null;

		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		List<NameValuePair> bodyList = new ArrayList<NameValuePair>();
		paramsList.add(new BasicNameValuePair("ticket", getTicket()));
		bodyList.add(new BasicNameValuePair("receipt", receipt.toString()));

		try {
			String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");

			// The URL is the origin + "/accounts/" + AccountId + "/receipt", with no product id.
			httpTicketConnection = _httpUtils.createConnection(endpoint + _settingsService.getString("AccountId") + "/receipt",
					paramsList, bodyList, "POST");

			if (httpTicketConnection != null) {
				httpTicketConnection.connect();

				if (HttpUtils.isHttpSuccessful(httpTicketConnection.getResponseCode())) {
					updateFromTicketResponse(_xmlParser.parseTicketResponse(httpTicketConnection.getInputStream()));
				} else {
					_xmlParser.throwReceiptRegistrationError(httpTicketConnection.getErrorStream());
				}
			}
		} catch (EntitlementParserException e) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
		} finally {
			if (httpTicketConnection != null) {
				httpTicketConnection.disconnect();
			}
		}
	}

	/**
	 * Get all entitlements registered for this device
	 * @return
	 * @throws EntitlementException
	 */
	public List<Entitlement> getEntitlements() throws EntitlementException {
		// An empty product list sends no productId parameters, so the server returns every
		// entitlement.
		return _getEntitlements(new ArrayList<String>());
	}

	/**
	 * Get all of the entitlements that match one or more productIds.
	 * if a productId cannot be matched to an entitlement, the ec server serves no entitlement for that product
	 * @param productIds
	 * @return a list of entitlements. If a productId is not authorized, no entitlement object will be returned.
	 * @throws EntitlementException
	 */
	public List<Entitlement> getEntitlements(List<String> productIds) throws EntitlementException {
		// An empty filter returns an empty list without a request. Passing it on would fetch all
		// entitlements instead.
		if (productIds.isEmpty()) {
			return new ArrayList<Entitlement>();
		} else {
			return _getEntitlements(productIds);
		}
	}

	/* (non-Javadoc)
	 * @see jp.co.sylalio.bepal.android.auth.AuthenticationProvider#isAuthenticated()
	 */
	@Override
	public boolean isAuthenticated() {
		if (_isAuthenticated == null) {
			seedAuthenticationValue();
		}
		return _isAuthenticated;
	}

	/* (non-Javadoc)
	 * @see jp.co.sylalio.bepal.android.auth.AuthenticationProvider#getAuthenticationChangedSignal()
	 */
	@Override
	public Signal<Boolean> getAuthenticationChangedSignal() {
		return _authenticationChangedSignal;
	}

	public Signal<String> getTokenChangedChangedSignal() {
		return _tokenChangedSignal;
	}

	/**
	 * Inform the entitlement server that the current ticket has logged out
	 */
	@Override
	public void logout() {
		// make sure we should do this
		if (isAuthenticated() || isLogoutQueued()) {
			// update the local auth state and log out
			setAuthenticationValue(false);
			setToken(null);
			setUserName(null);
			setLogoutQueued(false);

			// setup the request
			HttpURLConnection httpTicketConnection = null;
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			// This runs after setLogoutQueued(false), so the nested getTicket() does not start a
			// second logout.
			paramsList.add(new BasicNameValuePair("ticket", getTicket()));

			try {
				String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/user/logout");

				httpTicketConnection = _httpUtils.createConnection(
						endpoint,
						paramsList, null, "POST");
				if (httpTicketConnection != null) {
					httpTicketConnection.connect();

					if (HttpUtils.isHttpSuccessful(httpTicketConnection.getResponseCode())) {
						// The server's reply sets the login state and may replace the ticket.
						updateFromTicketResponse(_xmlParser.parseTicketResponse(httpTicketConnection.getInputStream()));
					} else {
						_xmlParser.throwTicketParseError(httpTicketConnection.getErrorStream());
					}
				}
			} catch (Exception e) {
				// something went wrong with the request, queue up the attempt
				setLogoutQueued(true);
				// Exceptions of other types still re-queue the logout but are not logged.
				if (e instanceof IOException) {
					// There was an error communicating with the server
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while authenticating.");
				} else if (e instanceof EntitlementParserException) {
					// There was an error parsing the xml response
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while parsing authentication response.");
				} else if (e instanceof EntitlementException) {
					// The response from the server was not successful
                    DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Unsuccessful response from the entitlement server.");
				}
			}
			finally {
				if (httpTicketConnection != null) {
					httpTicketConnection.disconnect();
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see jp.co.sylalio.bepal.android.auth.AuthenticationProvider#authenticate(java.lang.String, java.lang.String, java.lang.String)
	 */
	@Override
	public boolean authenticate(String userName, String password, String authToken) throws Exception {
		// if the token is null or empty, we will need to make a request to the direct entitlement service to retrieve the token.
		if (Strings.isNullOrEmpty(authToken) && (Strings.isNullOrEmpty(userName) || Strings.isNullOrEmpty(password))) {
            DpsLog.e(DpsLogCategory.ENTITLEMENT, "username or password and token was null or empty");
			throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Empty username or password with empty token", false);
		} else if (Strings.isNullOrEmpty(authToken)) {
			// The user name is stored only on this path, when credentials are exchanged for a
			// token.
			DirectEntitlementResponse directEntitlementResponse = _directEntitlementService.getToken(userName, password);
			if (HttpUtils.isHttpSuccessful(directEntitlementResponse.httpResponseCode) && !Strings.isNullOrEmpty(directEntitlementResponse.token)) {
				setUserName(userName);
				setToken(directEntitlementResponse.token);
				authToken = directEntitlementResponse.token;
			} else {
				// there was an exception/invalid username and password, throw an exception
				throw new EntitlementException(ViewerExceptionCode.INVALID_CREDENTIALS, "Invalid username and/or password", false);
			}
		}

		// When the token was just fetched above, this is a no-op, because setToken writes only on
		// change.
		setToken(authToken);
		authenticate(authToken);
        // The result is the login state as updated from the server's ticket response.
        return isAuthenticated();
	}

	/**
	 * Queue a reregister operation to occur at next connection
	 */
	public void queueReregisterDevice() {
		setReregisterQueued(true);
	}

	/**
	 * Queue an authentication operation
	 */
	public void queueAuthenticate() {
		setAuthenticateQueued(true);
	}

	/**
	 * Setting the same ticket again does nothing. A null or empty ticket always throws, and the
	 * stored ticket is left as it was.
	 */
	protected synchronized void setTicket(String ticket) {
		if (_ticket == null || !_ticket.equals(ticket)) {
			if (Strings.isNullOrEmpty(ticket)) {
				// we need a valid ticket to proceed
				throw new IllegalArgumentException("Ticket must be non-empty. Ticket passed in was: " + ticket);
			}

			_ticket = ticket;
			Editor editor = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
			editor.putString(SHARED_PREFS_KEY_ENTITLEMENT_TICKET, _ticket);
			editor.apply();
		}
	}

	/**
	 * Register the device with the entitlement server to retrieve a ticket.
	 * */
	protected String registerDevice(String ticket) {
		// Network failures, parse failures and non-success responses all return null instead of
		// throwing.
		String localTicket = null;

		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		String store = "android";
		// The AMAZON marketplace sends "amazon", SAMSUNG sends "samsung", and every other
		// marketplace sends "android".
		if (_settingsService.getMarketplace() == Marketplace.AMAZON) {
			store = "amazon";
		} else if (_settingsService.getMarketplace() == Marketplace.SAMSUNG) {
			store = "samsung";
		}
		paramsList.add(new BasicNameValuePair("store", store));
		paramsList.add(new BasicNameValuePair("deviceId", _deviceUtils.getDeviceId()));
		String renditions = _settingsService.getSupportedRenditionsAsServerString();
		// Without a rendition string, the request asks for "all" dimensions.
		if (renditions != null) {
			paramsList.add(new BasicNameValuePair("targetDimension", renditions));
		} else {
			paramsList.add(new BasicNameValuePair("targetDimension", "all"));
		}

		// Sending the existing ticket asks the server to refresh it rather than issue a new one.
		if (!Strings.isNullOrEmpty(ticket)) {
			paramsList.add(new BasicNameValuePair("ticket",ticket));
		}

		HttpURLConnection httpTicketConnection = null;
		try {
			String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/ticket");

			httpTicketConnection = _httpUtils.createConnection(endpoint, paramsList);

			if (httpTicketConnection != null) {
				httpTicketConnection.connect();

				// Check for success
				if (HttpUtils.isHttpSuccessful(httpTicketConnection.getResponseCode())) {
					// Parse the ticket from the result
					TicketResponse ticketResponse = _xmlParser.parseTicketResponse(httpTicketConnection.getInputStream());
					// This also stores the returned ticket and the login state.
					localTicket = updateFromTicketResponse(ticketResponse);
				}
			}
		} catch (IOException e) {
			// There was an error communicating with the server
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e, "Error while registering the device.");
		} catch (EntitlementParserException e) {
			// There was an error parsing the xml response
            DpsLog.e(DpsLogCategory.ENTITLEMENT, e);
		} finally {
			if (httpTicketConnection != null) {
				httpTicketConnection.disconnect();
			}
		}

		// The reregister flag is cleared only when a ticket came back, so a failed attempt is
		// retried.
		if (localTicket != null) {
			setReregisterQueued(false);
		}

		return localTicket;
	}

	/** 
	 * Updates the authentication state and the ticket with
	 * values from the TicketResponse object
	 * @param ticketResponse A TicketResponse from the server
	 * @return a String ticket retrieved from the server. null if no ticket could be retrieved
	 */
	protected String updateFromTicketResponse(TicketResponse ticketResponse) {
		// Once the server reports logged out, a queued logout has nothing left to do, so it is
		// dropped.
		if (!ticketResponse.isLoggedIn) {
			setLogoutQueued(false);
		}
		setAuthenticationValue(ticketResponse.isLoggedIn);

		// A response without a ticket keeps the stored ticket, but the caller still receives null.
		if (ticketResponse.ticket != null) {
			setTicket(ticketResponse.ticket);
		}

		return ticketResponse.ticket;
	}

	/** 
	 * Updates the stored token with
	 * values from the List<IntegratorDetails> object
	 * @param integratorDetails Details from the integrator as a List<IntegratorDetails>
	 */
	protected void updateFromIntegratorDetailsResponse(List<IntegratorDetails> integratorDetails) {
		// Only the first integrator's token is used. An empty or missing token keeps the current
		// one.
		if (integratorDetails != null && integratorDetails.size() > 0) {
			// Take the auth token from the first element
			String token = integratorDetails.get(0).authToken;
			if (!Strings.isNullOrEmpty(token)) {
				setToken(token);
			}
		}
	}

	/**
	 * Initial setup of the authentication value to avoid blocking the main thread
	 * Called from a thread other than main on startup
	 */
	private void seedAuthenticationValue() {
		_isAuthenticated = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).getBoolean(SHARED_PREFS_KEY_ENTITLEMENT_LOGGED_IN, false);
	}

	/**
	 * Update the authentication state and dispatch the change signal if necessary
	 * @param authenticated
	 */
	private void setAuthenticationValue(boolean authenticated) {
		// make sure the value has changed
		if (authenticated != isAuthenticated()) {
			_isAuthenticated = authenticated;

			Editor editor = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
			editor.putBoolean(SHARED_PREFS_KEY_ENTITLEMENT_LOGGED_IN, _isAuthenticated);
			editor.apply();
			_authenticationChangedSignal.dispatch(_isAuthenticated);
		}
	}

	/**
	 * Get the logout queued setting from the local store
	 * @return true if logout is queued, false otherwise
	 */
	private boolean isLogoutQueued() {
		// The queued flags are persisted so that pending work survives a restart and is replayed
		// by getTicket(). Each getter loads from preferences once, and each setter writes only on
		// change.
		if (_logoutQueued == null) {
			_logoutQueued = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).getBoolean(SHARED_PREFS_KEY_ENTITLEMENT_LOGOUT_QUEUED, false);
		}
		return _logoutQueued;
	}

	/**
	 * Update the queued flag in the local store
	 * @param queued
	 */
	private void setLogoutQueued(boolean queued) {
		if (queued != isLogoutQueued()) {
			_logoutQueued = queued;

			Editor editor = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
			editor.putBoolean(SHARED_PREFS_KEY_ENTITLEMENT_LOGOUT_QUEUED, _logoutQueued);
			editor.apply();
		}
	}

	/**
	 * Get the authenticate queued setting from the local store
	 * @return true if authenticate is queued, false otherwise
	 */
	private boolean isAuthenticateQueued() {
		if (_authenticateQueued == null) {
			_authenticateQueued = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).getBoolean(SHARED_PREFS_KEY_ENTITLEMENT_AUTHENTICATE_QUEUED, false);
		}
		return _authenticateQueued;
	}

	/**
	 * Update the authenticate queued flag in the local store
	 * @param queued
	 */
	private void setAuthenticateQueued(boolean queued) {
		if (queued != isAuthenticateQueued()) {
			_authenticateQueued = queued;

			Editor editor = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
			editor.putBoolean(SHARED_PREFS_KEY_ENTITLEMENT_AUTHENTICATE_QUEUED, _authenticateQueued);
			editor.apply();
		}
	}

	/**
	 * Get the reregister queued setting from the local store
	 * @return true if reregister is queued, false otherwise
	 */
	private boolean isReregisterQueued() {
		if (_reregisterQueued == null) {
			_reregisterQueued = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).getBoolean(SHARED_PREFS_KEY_ENTITLEMENT_REREGISTER_QUEUED, false);
		}
		return _reregisterQueued;
	}

	/**
	 * Update the reregister queued flag in the local store
	 * @param queued
	 */
	private void setReregisterQueued(boolean queued) {
		if (queued != isReregisterQueued()) {
			_reregisterQueued = queued;

			Editor editor = _sharedPreferencesFactory.getSharedPreferences(ENTITLEMENT_PREFS, 0).edit();
			editor.putBoolean(SHARED_PREFS_KEY_ENTITLEMENT_REREGISTER_QUEUED, _reregisterQueued);
			editor.apply();
		}
	}

	/**
	 * When no connection is created, this returns null, not an empty list. IO and parse failures
	 * are wrapped in EntitlementsRetrievalException.
	 */
	private List<Entitlement> _getEntitlements(List<String> productIds) throws EntitlementException {
		// declare local state
		List<Entitlement> entitlements = null;
		HttpURLConnection httpTicketConnection = null;
		List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
		List<NameValuePair> productParams = new ArrayList<NameValuePair>();

		// setup the request
		paramsList.add(new BasicNameValuePair("ticket", getTicket()));
		// Each product id becomes its own "productId" pair, in the order given, with duplicates
		// kept.
		for (String productId : productIds) {
			productParams.add(new BasicNameValuePair("productId", productId));
		}

		try {
			// execute the request
			List<Header> headers = new LinkedList<Header>();
			// This request alone sends the API version header.
			headers.add(new BasicHeader("x-api-version", "201402"));

			String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/accounts/");

			httpTicketConnection = _httpUtils.createConnection(
					endpoint + _settingsService.getString("AccountId"),
					paramsList, productParams, headers, "POST");

			// parse the request
			if (httpTicketConnection != null) {
				httpTicketConnection.connect();

				// Get the content from the response
				if (HttpUtils.isHttpSuccessful(httpTicketConnection.getResponseCode())) {
					EntitlementsResponse response = _xmlParser.parseEntitlementsResponse(httpTicketConnection.getInputStream());
                    // Besides the entitlements, the response refreshes the ticket, the login state
                    // and the stored token.
                    updateFromTicketResponse(response.ticketResponse);
					updateFromIntegratorDetailsResponse(response.integrators);
					entitlements = response.entitlements;
                    DpsLog.d(DpsLogCategory.ENTITLEMENT, "Got entitlements %s", entitlements);
				} else {
					_xmlParser.throwEntitlementsRetrievalError(httpTicketConnection.getErrorStream());
				}
			}
		} catch (EntitlementParserException e) {
			throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "unable to parse entitlements response.", e);
		} catch (IOException e) {
			throw new EntitlementsRetrievalException(ViewerExceptionCode.UNKNOWN_ERROR, "IOException while trying to connect to communicate with entitlement server.", e);
		} finally {
			// clean up the connection
			if (httpTicketConnection != null) {
				httpTicketConnection.disconnect();
			}
		}

		return entitlements;
	}

	/**
	 * Attempt to authenticate the user with the entitlement server using the given auth token
	 * @return true if the authentication was successful, false otherwise
	 */
	private boolean authenticate(String token) throws Exception {
		// An empty token returns false without a request and leaves any queued authentication in
		// place.
		boolean authenticated = false;
		if (Strings.isNullOrEmpty(token)) {
			DpsLog.e(DpsLogCategory.ENTITLEMENT, "authToken was null or empty");
		} else {
			// setup the request
			List<NameValuePair> paramsList = new ArrayList<NameValuePair>();
			List<NameValuePair> bodyList = new ArrayList<NameValuePair>();
			// getTicket() may register the device and run queued logout or authentication before
			// this request.
			paramsList.add(new BasicNameValuePair("ticket", getTicket()));

			bodyList.add(new BasicNameValuePair("authToken", token));
			bodyList.add(new BasicNameValuePair("appId", _deviceUtils.getApplicationId()));
			bodyList.add(new BasicNameValuePair("appVersion", _deviceUtils.getMarketingVersion()));

			// send the request, and handle the response
			HttpURLConnection httpTicketConnection = null;
			try {
				String endpoint = UriUtils.combinePathParts(_settingsService.getString("Endpoints/EntitlementOrigin"), "/integrators/"); 

				// The URL is the origin + "/integrators/" + IntegratorId + "/accounts/" +
				// AccountId + "/tickets".
				httpTicketConnection = _httpUtils.createConnection(
						endpoint + _settingsService.getString("IntegratorId") + "/accounts/" + _settingsService.getString("AccountId") + "/tickets",
						paramsList,
						bodyList,
						"POST");

			} catch (Exception e) {
				// Failures while building or connecting are wrapped with the final flag set to
				// true. Errors from reading or parsing the response propagate as thrown.
				throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
			}

			try {
				if (httpTicketConnection != null) {
					try {
						httpTicketConnection.connect();
					} catch (Exception e) {
						throw new EntitlementException(ViewerExceptionCode.UNKNOWN_ERROR, e.getMessage(), e, true);
					}

					//prepare a TicketResponse object from the xml generated from the http request
					TicketResponse ticketResponse = null;

					// Check for success
					if (HttpUtils.isHttpSuccessful(httpTicketConnection.getResponseCode())) {
						ticketResponse = _xmlParser.parseTicketResponse(httpTicketConnection.getInputStream());
						updateFromTicketResponse(ticketResponse);
					} else {
						_xmlParser.throwTicketParseError(httpTicketConnection.getErrorStream());
					}
				}
			}
			finally {
				if (httpTicketConnection != null) {
					httpTicketConnection.disconnect();
				}
			}

			// The queued authentication is cleared only on success, so getTicket() retries after a
			// failure.
			if (isAuthenticated()) {
                setAuthenticateQueued(false);
			}
			authenticated = isAuthenticated();
		}

		return authenticated;
	}

	/**
	 * The file name and keys are stored on the device. Renaming them loses the ticket, the login
	 * state and the queued work already saved by existing installs.
	 */
	private static final String ENTITLEMENT_PREFS = "EntitlementPrefs"; 

	// Shared pref keys
	private static final String SHARED_PREFS_KEY_ENTITLEMENT_TICKET = "entitlementTicket";
	private static final String SHARED_PREFS_KEY_ENTITLEMENT_LOGGED_IN = "entitlementLoggedIn";
	private static final String SHARED_PREFS_KEY_ENTITLEMENT_LOGOUT_QUEUED = "entitlementLogoutQueued";
	private static final String SHARED_PREFS_KEY_ENTITLEMENT_AUTHENTICATE_QUEUED = "entitlementAuthenticateQueued";
	private static final String SHARED_PREFS_KEY_ENTITLEMENT_REREGISTER_QUEUED = "entitlementReregisterQueued";
	private static final String SHARED_PREFS_KEY_ENTITLEMENT_TOKEN = "entitlementToken";
	private static final String SHARED_PREFS_KEY_ENTITLEMENT_USER_NAME = "entitlementLoginName";
}

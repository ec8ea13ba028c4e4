package jp.co.sylalio.bepal.android.entitlement;

import com.google.common.base.Strings;
import com.google.common.io.Closeables;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.ViewerExceptionCode;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.entitlement.exceptions.EntitlementException;
import jp.co.sylalio.bepal.android.entitlement.exceptions.EntitlementsRetrievalException;
import jp.co.sylalio.bepal.android.entitlement.exceptions.ReceiptRegistrationException;
import jp.co.sylalio.bepal.android.utils.BaseXmlParser;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * <p>Class to parse the responses from the entitlement service. Every response has the root element
 * <code>result</code>:</p>
 * <pre>
 * &lt;result httpResponseCode="200"&gt;&lt;ticket&gt;T&lt;/ticket&gt;&lt;isLoggedIn&gt;true&lt;/isLoggedIn&gt;
 *   &lt;entitlements&gt;&lt;entitlement&gt;&lt;productId/&gt;&lt;type/&gt;&lt;subscriberId/&gt;&lt;subscriberType/&gt;&lt;/entitlement&gt;&lt;/entitlements&gt;
 *   &lt;integrators&gt;&lt;integrator id="I"&gt;&lt;authToken&gt;A&lt;/authToken&gt;&lt;/integrator&gt;&lt;/integrators&gt;
 * &lt;/result&gt;
 * &lt;result httpResponseCode="403" errorCode="INVALID_PURCHASE"&gt;message&lt;/result&gt;
 * </pre>
 * <p>Unknown elements are skipped. Each input stream is closed once the method is finished.</p>
 */
@Singleton
public class EntitlementXmlParser extends BaseXmlParser {

	/* (non-Javadoc)
	 * Initializes the object.
	 */
	@Inject
	public EntitlementXmlParser() { }

	/**
	 * Parses the ticket and login state of a successful response.
	 *
	 * @param inputStream	The raw HTTP response content
	 * @return				The ticket response; its ticket is null when the response carries none
	 * @throws EntitlementParserException	if the content is missing or is not a result document
	 */
	public TicketResponse parseTicketResponse(InputStream inputStream) throws EntitlementParserException {
		TicketResponse ret = new TicketResponse();

		try {
			XmlPullParser xpp = openResult(inputStream);

			while (nextChild(xpp)) {
				if (!readTicketField(xpp, ret)) {
					skipTag(xpp);
				}
			}

		} catch (IOException e) {
			throw new EntitlementParserException(e);

		} catch (XmlPullParserException e) {
			throw new EntitlementParserException(e);

		} finally {
			Closeables.closeQuietly(inputStream);
		}

		return ret;
	}

	/**
	 * Parses the entitlements, the integrators and the ticket of a successful entitlements response.
	 *
	 * @param inputStream	The raw HTTP response content
	 * @return				The entitlements response; its ticketResponse is never null
	 * @throws EntitlementParserException	if the content is missing or is not a result document
	 */
	public EntitlementsResponse parseEntitlementsResponse(InputStream inputStream) throws EntitlementParserException {
		EntitlementsResponse ret = new EntitlementsResponse();

		try {
			XmlPullParser xpp = openResult(inputStream);

			while (nextChild(xpp)) {
				String tagName = xpp.getName();

				if (tagName.equals("entitlements")) {
					ret.entitlements = parseEntitlements(xpp);

				} else if (tagName.equals("integrators")) {
					ret.integrators = parseIntegrators(xpp);

				} else if (!readTicketField(xpp, ret.ticketResponse)) {
					skipTag(xpp);
				}
			}

		} catch (IOException e) {
			throw new EntitlementParserException(e);

		} catch (XmlPullParserException e) {
			throw new EntitlementParserException(e);

		} finally {
			Closeables.closeQuietly(inputStream);
		}

		return ret;
	}

	/**
	 * Always throws: the error code is read from the errorCode attribute of the error response,
	 * UNKNOWN_ERROR when it is missing, unknown or unreadable.
	 */
	public void throwReceiptRegistrationError(InputStream inputStream) throws ReceiptRegistrationException, EntitlementParserException {
		ErrorResponse error = parseErrorResponse(inputStream);
		throw new ReceiptRegistrationException(error.code, "Receipt registration failed: " + error.message, error.isTemporary());
	}

	/**
	 * Always throws, like throwReceiptRegistrationError.
	 */
	public void throwEntitlementsRetrievalError(InputStream inputStream) throws EntitlementsRetrievalException, EntitlementParserException {
		ErrorResponse error = parseErrorResponse(inputStream);
		throw new EntitlementsRetrievalException(error.code, "Entitlements retrieval failed: " + error.message, error.isTemporary());
	}

	/**
	 * Always throws, like throwReceiptRegistrationError.
	 */
	public void throwTicketParseError(InputStream inputStream) throws EntitlementException, EntitlementParserException {
		ErrorResponse error = parseErrorResponse(inputStream);
		throw new EntitlementException(error.code, "Ticket request failed: " + error.message, error.isTemporary());
	}

	/**
	 * The content of an error response. A 5xx code marks the failure as temporary.
	 */
	private static class ErrorResponse {
		ViewerExceptionCode code = ViewerExceptionCode.UNKNOWN_ERROR;
		int httpResponseCode = -1;
		String message = "no error details";

		boolean isTemporary() {
			return httpResponseCode >= 500;
		}
	}

	/**
	 * Reads an error response without throwing: what cannot be read keeps its default, so the
	 * throw...Error methods always throw their own exception with a non-null code.
	 */
	private static ErrorResponse parseErrorResponse(InputStream inputStream) {
		ErrorResponse ret = new ErrorResponse();

		try {
			XmlPullParser xpp = openResult(inputStream);

			ret.code = toErrorCode(xpp.getAttributeValue(null, "errorCode"));
			String httpResponseCode = xpp.getAttributeValue(null, "httpResponseCode");

			String message = readTrimmedText(xpp);
			if (message != null) {
				ret.message = message;
			}

			ret.httpResponseCode = convertToInt(httpResponseCode, -1);

		} catch (IOException e) {
			DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Unable to read the error response.");

		} catch (XmlPullParserException e) {
			DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Unable to parse the error response.");

		} catch (NumberFormatException e) {
			DpsLog.w(DpsLogCategory.ENTITLEMENT, e, "Invalid httpResponseCode in the error response.");

		} finally {
			Closeables.closeQuietly(inputStream);
		}

		return ret;
	}

	private static ViewerExceptionCode toErrorCode(String errorCode) {
		if (!Strings.isNullOrEmpty(errorCode)) {
			try {
				return ViewerExceptionCode.valueOf(errorCode.trim());
			} catch (IllegalArgumentException e) {
				DpsLog.w(DpsLogCategory.ENTITLEMENT, "Unknown error code [%s] in the error response.", errorCode);
			}
		}
		return ViewerExceptionCode.UNKNOWN_ERROR;
	}

	/**
	 * Creates a parser positioned on the root result element.
	 */
	private static XmlPullParser openResult(InputStream inputStream) throws XmlPullParserException, IOException {
		if (inputStream == null) {
			throw new IOException("No response content.");
		}

		XmlPullParser xpp = createParser(inputStream);
		xpp.nextTag();
		xpp.require(XmlPullParser.START_TAG, null, "result");
		return xpp;
	}

	/**
	 * Reads the element the parser is on into the ticket response if it is a ticket field.
	 *
	 * @return true if the element was consumed
	 */
	private static boolean readTicketField(XmlPullParser xpp, TicketResponse ticketResponse) throws XmlPullParserException, IOException {
		String tagName = xpp.getName();

		if (tagName.equals("ticket")) {
			ticketResponse.ticket = readTrimmedText(xpp);

		} else if (tagName.equals("isLoggedIn")) {
			ticketResponse.isLoggedIn = convertToBoolean(readTrimmedText(xpp));

		} else {
			return false;
		}

		return true;
	}

	private static List<Entitlement> parseEntitlements(XmlPullParser xpp) throws XmlPullParserException, IOException {
		List<Entitlement> entitlements = new ArrayList<Entitlement>();

		while (nextChild(xpp)) {
			if (xpp.getName().equals("entitlement")) {
				entitlements.add(parseEntitlement(xpp));
			} else {
				skipTag(xpp);
			}
		}

		return entitlements;
	}

	private static Entitlement parseEntitlement(XmlPullParser xpp) throws XmlPullParserException, IOException {
		Entitlement entitlement = new Entitlement();

		while (nextChild(xpp)) {
			String tagName = xpp.getName();

			if (tagName.equals("productId")) {
				entitlement.productId = readTrimmedText(xpp);
			} else if (tagName.equals("type")) {
				entitlement.type = readTrimmedText(xpp);
			} else if (tagName.equals("subscriberId")) {
				entitlement.subscriberId = readTrimmedText(xpp);
			} else if (tagName.equals("subscriberType")) {
				entitlement.subscriberType = readTrimmedText(xpp);
			} else {
				skipTag(xpp);
			}
		}

		return entitlement;
	}

	private static List<IntegratorDetails> parseIntegrators(XmlPullParser xpp) throws XmlPullParserException, IOException {
		List<IntegratorDetails> integrators = new ArrayList<IntegratorDetails>();

		while (nextChild(xpp)) {
			if (!xpp.getName().equals("integrator")) {
				skipTag(xpp);
				continue;
			}

			IntegratorDetails integrator = new IntegratorDetails();
			integrator.id = xpp.getAttributeValue(null, "id");

			while (nextChild(xpp)) {
				if (xpp.getName().equals("authToken")) {
					integrator.authToken = readTrimmedText(xpp);
				} else {
					skipTag(xpp);
				}
			}

			integrators.add(integrator);
		}

		return integrators;
	}
}

package jp.co.sylalio.bepal.android.analytics;

import com.google.common.base.Strings;

import java.io.UnsupportedEncodingException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Locale;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;

public class AnalyticsEventHelper {

	/**
	 * If a track event represents a purchase event, the method returns a string representation of the properties for this event.
	 * Otherwise it returns null.
	 */
	public static String getProductsString(TrackEvent event) {
		String localProductsString = null;

		if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_START) || event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
			// Locale.US keeps %d in ASCII digits. Example: type "single", id "p1", marketplace
			// "m", 2 units, price "4.99" gives "single;p1.m;2;4.99".
			localProductsString = String.format(Locale.US, "%s;%s", event.purchaseType, event.productId);
			
			// The ".marketplace" suffix is added only when the marketplace has a non-empty string
			// form.
			if ((event.marketplace != null) && (! Strings.isNullOrEmpty(event.marketplace.toString()))) {
				localProductsString = String.format(Locale.US, "%s.%s",
						localProductsString, event.marketplace.toString());
			}
			
			if (event.eventTypes.contains(TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
				localProductsString = String.format(Locale.US, "%s;%d;%s",
						localProductsString, 
						event.units, 
						Strings.nullToEmpty(event.price));
			}
		}
		return localProductsString;
	}
	
	/**
	 * MicroPrice is the price value multiplied by 1,000,000. This method returns a string
	 * value of the price with maximum 6 fraction digits (e.g. 8780000 => 8.78, 321159000 => 321.159).
	 */
	public static String getPriceFromPriceAmountMicros(String priceAmountMicros) {
		// Throws on null or non-numeric input. DecimalFormat uses the default locale, so the
		// separator may be ',' rather than '.'.
		double price = Double.parseDouble(priceAmountMicros) / 1000000;
		DecimalFormat df = new DecimalFormat("#.######");
		return df.format(price);
	}
	
	/**
	 * Detects locale from the formatted price.
	 * If the locale cannot be determined the locale of the app's resource configuration is returned.
	 */
	private static Locale getLocaleOfFormattedPrice(String formattedPrice) 
	{
		Locale fallbackLocale = MainApplication.getAppContext().getResources().getConfiguration().locale;
		if (formattedPrice != null) {
			// Strips digits, '.', ',', whitespace and '+', e.g. "£25.80" leaves "£".
			String currencySymbol = formattedPrice.replaceAll("[0-9.,\\s+]", "");
			
			// The first locale in iteration order whose symbol matches wins, localized or as shown
			// in the default locale. For a symbol several locales share, the result depends on
			// that order.
			for (Locale locale : NumberFormat.getAvailableLocales()) {
				if (NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol(locale).equals(currencySymbol) 
					|| NumberFormat.getCurrencyInstance(locale).getCurrency().getSymbol().equals(currencySymbol)) {
					return locale;
				}
			}

			DpsLog.e(DpsLogCategory.ANALYTICS, 
					"Could not detect locale of formatted price: %s; The following fallback locale will be used: %s.", 
					formattedPrice, fallbackLocale.toString());
			
			return fallbackLocale;
		}
		else {
			// A null price falls back silently; only an unmatched symbol is logged.
			return fallbackLocale;
		}
	}
	
	public static String getCurrencyCodeFromFormattedPrice(String formattedPrice)
	{
		return NumberFormat.getCurrencyInstance(getLocaleOfFormattedPrice(formattedPrice)).getCurrency().getCurrencyCode();
	}

	/**
	 * Extracts price from a formatted(!) price string. If formattedPrice is null, null is returned.
	 * Note that the returned numeric value is a string and the decimal separator ',' is replaced with '.' 
	 * (special decimal separator support is not implemented). For example, "£42,18" is converted to "42.18".
	 * 
	 * @param formattedPrice
	 *          	a formatted price string, e.g. "£25.80"
	 * @return 		numeric value of the price as a string, e.g. "25.80", or null if input parameter is null
	 */
	public static String getPriceFromFormattedPrice(String formattedPrice)
	{
		String price;
		if (formattedPrice == null) {
			price = null;
		} 
		else {
			String priceTrimmed = formattedPrice.trim();
			// If nothing is left after stripping, indexOf returns 0 and the whole trimmed string
			// is kept as the price.
			String currencySymbol = priceTrimmed.replaceAll("[0-9.,\\s+]", "");
			int currencySymbolIdx = priceTrimmed.indexOf(currencySymbol);
			
			if (currencySymbolIdx == 0) {  //means currency symbol is before price
				price = priceTrimmed.substring(currencySymbol.length()).trim();
			}
			else {
				// Example: "25,80 €" has the symbol at index 6, leaving "25,80" and then "25.80".
				price = priceTrimmed.substring(0, currencySymbolIdx).trim();				
			}
			
			price = price.replaceAll(",", ".");
		}
		
		return price;
	}
	
	/**
	 * The analytics events support not only "portrait" and "landscape" device orientations, but also 
	 * "portrait flipped" and "landscape flipped".
	 * If a folio supports only landscape or only portrait, that orientation is returned, flipped if the
	 * device orientation is flipped. Otherwise the device orientation is returned unchanged.
	 *  
	 * @param folioSupportedOrientations Orientations supported by the current folio. 
	 * @param deviceOrientation current device orientation
	 * @return orientation to report for the folio
	 */
	public static AnalyticsOrientation getOrientationForFolio(SupportedOrientations folioSupportedOrientations,
																												AnalyticsOrientation deviceOrientation)
	{
		// deviceOrientation must be non-null when the folio supports a single orientation.
		if (folioSupportedOrientations == SupportedOrientations.LANDSCAPE_ONLY)
		{
			if (deviceOrientation.isFlipped()) {
				return AnalyticsOrientation.LANDSCAPE_FLIPPED;
			}
			else {
				return AnalyticsOrientation.LANDSCAPE;
			}
		}
		else if	(folioSupportedOrientations == SupportedOrientations.PORTRAIT_ONLY)
		{
			if (deviceOrientation.isFlipped()) {
				return AnalyticsOrientation.PORTRAIT_FLIPPED;
			}
			else {
				return AnalyticsOrientation.PORTRAIT;
			}
		}
		else
		{
			return deviceOrientation;
		}
	}
	
	/**
	 * Updates the network status and orientation of a cached event with those of the current event
	 * right before the cached event is dispatched.
	 * 
	 * @param eventToUpdate cached event
	 * @param currentEvent event carrying the current state
	 */
	public static void updateNetworkAndOrientationForCachedEvent(TrackEvent eventToUpdate, TrackEvent currentEvent)
	{
		eventToUpdate.networkStatus = currentEvent.networkStatus;
		// Only the first event type decides whether the folio-specific orientation rule applies;
		// eventTypes must not be empty.
		if (TrackEventType.isFolioRelatedEvent(eventToUpdate.eventTypes.get(0))) {
			eventToUpdate.orientation = getOrientationForFolio(eventToUpdate.folioSupportedOrientations, currentEvent.orientation);
		}
		else {
			eventToUpdate.orientation = currentEvent.orientation;
		}
	}

	/**
	 * Page name to be reported to Adobe Analytics.
	 * In case the event is related to a folio, name is set with following properties separated by the delimiter " | ":
	 * event name | folio name | stack title (or stack id)
	 * 
	 * @return Folio-aware page name
	 */
	public static String getOmniturePageName(TrackEvent event)
	{
		String result = event.getName();
		// Stack title or id is appended only when a folio name exists. Example: "View | Folio A |
		// Stack 3".
		if (! Strings.isNullOrEmpty(event.folioName)) {
			result += " | " + event.folioName;	
			if (! Strings.isNullOrEmpty(event.stackTitle)) {
				result += " | " + event.stackTitle;
			}
			else if (! Strings.isNullOrEmpty(event.stackId)) {
				result += " | " + event.stackId;
			}
			
		}
			
		return result;
	}
	
	/**
	 * Returns event context information. The context is used to identify pages in analytics frameworks like Google Analytics.
	 * 
	 * The context string consists of up to 5 elements separated by the " | " delimiter, each trimmed to a
	 * maximum number of UTF-8 bytes:
	 * 1. The short event name (max. 10)
	 * 2. The folio name (max. 27)
	 * 3. The stack title, or the stack id if there is no title (max. 25)
	 * 4. The screen id (max. 3)
	 * 5. The overlay name (max. 25)
     * 
     * Elements that are not available are omitted; elements 4 and 5 are only added together with element 3.
     * Returns null if the event has no short name.
     */
	 public static String getEventContext(TrackEvent event)
	{
		String result = null;
		boolean eventFolioRelated = true;
		
		// eventTypes must not be empty; a null or empty short name makes the whole result null.
		String eventId = event.eventTypes.get(0).getShortEventName();
		if ((eventId != null) && (eventId.length() > 0)) {
			// event name
			result = trim(eventId, 10) ;
			
			// folio identifier
			if (! Strings.isNullOrEmpty(event.folioName)) {
				result += " | " + trim(event.folioName, 27);
				// stack
				if (! Strings.isNullOrEmpty(event.stackTitle)) {
					result += " | " + trim(event.stackTitle, 25);
				}
				else if (! Strings.isNullOrEmpty(event.stackId)) {
					result += " | " + trim(event.stackId, 25);
				}
				else
				{
					// Without stack title or id, the screen id and overlay name are left out even
					// if they are set.
					eventFolioRelated = false;
				}
				
				if (eventFolioRelated)
				{
					// screen
					if (! Strings.isNullOrEmpty(event.screenId)) {
						result += " | " + trim(event.screenId, 3);
					}
					
					// overlay	
					if (! Strings.isNullOrEmpty(event.overlayName)) {
						result += " | " + trim(event.overlayName, 25);
					}
				}
			}
		}
			
		return result;
	}
	 
	 /**
	 * Trims a string if its utf-8 byte equivalent exceeds max length and return the string.
	 * 
	 * @param str String to be trimmed
	 * @param maxLength maximum allowed length for utf-8 equivalent of this string
	 * @return String of trimmed length
	 */
	private static String trim(String str, int maxLength) 
	 {
		byte[] stringBytes = null;
		try {
			stringBytes = str.getBytes("UTF-8");
			int readLength = stringBytes.length;  //number of bytes read
			// Strings whose UTF-8 length already fits are returned unchanged; otherwise the prefix
			// is cut by a count of characters, not bytes.
			if (readLength > maxLength) {
				readLength = 0;
				int stringLength = 0; //number of chars kept
				do 
				{
					 if ((stringBytes[readLength] & 0x80) == 0) {
						 //if most significant bit is zero, it's a utf-8 char of only one byte
						 readLength += 1;
					 }
					 else {
						 if ((stringBytes[readLength] & 0xE0) == 0xC0) {
							 // most significant bits are 110
							  readLength += 2;
						 }
						 else if ((stringBytes[readLength] & 0xF0) == 0xE0) {
							 // most significant bits are 1110
							 readLength += 3;
						 }
						 else {
							 readLength += 4;
						 }
					 }
					 
					 if (readLength <= maxLength) {
						 stringLength++;
					 }
				}
				while (readLength <= maxLength);
				
				str = str.substring(0, stringLength);
			 }
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required on every Java platform, so this branch is not expected to
			// run.
			str = "";
		}
		
		return str;
	 }
	
	 /**
	  * Returns true only for the seven listed codes.
	  */
	 public static boolean isPersistedData(int eventCode) {
		 return (eventCode == 2 ||
				 eventCode == 30 ||
				 eventCode == 18 ||
				 eventCode == 3 ||
				 eventCode == 33 ||
				 eventCode == 42 ||
				 eventCode == 25);
	 }

}

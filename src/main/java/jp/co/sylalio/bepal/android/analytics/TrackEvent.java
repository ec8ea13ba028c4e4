package jp.co.sylalio.bepal.android.analytics;

import android.app.Activity;

import java.util.LinkedList;
import java.util.List;

import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.utils.NetworkType;

/**
 * Mutable holder for one tracking call. It always holds at least one event type, and the first one
 * gives its name.
 */
public class TrackEvent {

	/**
	 * All known events type collected during session
	 */
	public List<TrackEventType> eventTypes;

	/**
	 * Publication ID
	 */
	public String publicationId;

	/**
	 * ID of current navigation stack
	 */
	public String stackId;

	/**
	 * Current Screen ID (ID of currently shown view)
	 */
	public String screenId;

	/**
	 * ID of the visitor
	 */
	public String visitorId;

	/**
	 * Content Title (book/article title)
	 */
	public String contentTitle;

	/**
	 * Name of clicked overlay
	 */
	public String overlayName;

	/**
	 * Type of clicked overlay
	 */
	public OverlayType overlayType;


	/**
	 * Context of current event, for example: which overlay/content was shown
	 */
	public String eventContext;


	/**
	 * Folio name
	 */
	public String folioName;

	/**
	 * Ad creative title
	 */
	public String adTitle;

	/**
	 * Type of displayed content
	 */
	public String contentType;

	/**
	 * Technical viewer version
	 */
	public String viewerVersion;

	/**
	 * Application version
	 */
	public String applicationVersion;

	/**
	 * Title of the stack
	 */
	public String stackTitle;

	/**
	 * Orientation of device (portrait/landscape)
	 */
	public AnalyticsOrientation orientation;

	/**
	 * Type of folio activator, i.e. how this folio was activated for the user
	 */
	public PurchaseType purchaseType;

	/**
	 * Subscribed or paid user id
	 */
	public String subscriberId;

	/**
	 * Type of subscriber
	 */
	public String subscriberType;

	/**
	 * Network type
	 */
	public NetworkType networkStatus;

	/**
	 * Channel of distribution
	 */
	public AnalyticsMarketPlace distributionChannel;

	/**
	 * Viewer type:
	 *  - development
	 *  - distribution
	 */
	public ViewerType viewerType;

	/**
	 * Id of folio fulfillment
	 */
	public String folioFulfillmentId;


	/**
	 * OS version (like "4.3.5", "4.0")
	 */
	public String osVersion;

	/**
	 * Error type when it occurs
	 */
	public AnalyticsFolioDownloadErrorType errorType;

	/**
	 * State of download
	 */
	public AnalyticsFolioDownloadPathingState downloadState;

	public String sharingMode;

	public String videoName;

	public UrlDestination urlDestination;

	public String url;

	/**
	 * Length of video played (for each segment)
	 */
	public double videoLength;

	/**
	 * Offset of video start (for each segment)
	 */
	public double videoOffset;

	public String broker;

	public String price;

	/**
	 * Product (store item) of a purchase event
	 */
	public String productId;

	/**
	 * Name and type of the overlay that started this one, if any
	 */
	public String triggeringOverlayId;
	public OverlayType triggeringOverlayType;

	/**
	 * custom1 to custom10 are copied only by duplicateEventWithAllProperties, never by
	 * duplicateEventWithBasicProperties.
	 */
	public String custom1;
	public String custom2;
	public String custom3;
	public String custom4;
	public String custom5;
	public String custom6;
	public String custom7;
	public String custom8;
	public String custom9;
	public String custom10;

	public String reportSuiteId;

	public String trackerServer;

	public String startupSource;

	public String pushNotificationId;

	public AnalyticsMarketPlace marketplace;

	public EngagementType engagementType;

	public String charSet; // char set? like "iso-8859-1"

	public String currencyCode; // currencyCode,  like "EUR"; "USD"

	public String segmentId;

	public String pushNotificationType;
	
	public double videoTimePlayed;

	public String downloadSource;

	public boolean isChangingConfigurations;

	/**
	 * The duplicate helpers never copy activity, activityClassName, isChangingConfigurations,
	 * units, videoTimePlayed or the folio layout fields.
	 */
	public Activity activity;
	public String activityClassName;

	public int units;

	public LayoutType folioLayoutType;

	public SupportedOrientations folioSupportedOrientations;

	
	public TrackEvent(TrackEventType initialEvent){
		// videoTimePlayed starts at -1, which is outside any real playing time, rather than 0.
		// units starts at 1.
		videoTimePlayed = -1;
		units = 1;
		// The initial type is always at index 0, which getName and getEventsString rely on.
		eventTypes = new LinkedList<TrackEventType>();
		eventTypes.add(initialEvent);
	}

	/**
	 * Returns the name of the first event type
	 * @return name
	 */
	public String getName() {
		// Later types added to eventTypes never change the name.
		return eventTypes.get(0).toString();
	}
	
	/**
	 * Joins the event keys with commas; appends "purchase" if a purchase event is present
	 */
	public String getEventsString(){
	    // Example: [APP_START, FOLIO_CONTENT_VIEW] gives "event1,event2". [FOLIO_PURCHASE_START,
	    // FOLIO_PURCHASE_COMPLETE] gives "event6,event7,purchase", with "purchase" appended only
	    // once.
	    StringBuffer e = new StringBuffer();
	    boolean ignorePurchaseEvent = false;
	    
	    for (TrackEventType t : eventTypes) {
	        e.append(t.getKey());
	        e.append(",");
	        if ((t == TrackEventType.FOLIO_PURCHASE_START) || (t == TrackEventType.FOLIO_PURCHASE_COMPLETE)) {
	            ignorePurchaseEvent = true;
	        }
	    }
	    
	    if (!ignorePurchaseEvent) {
	        // Removes the trailing comma only when nothing follows it. This needs a non-empty
	        // list; an empty one would make delete(-1, 0) throw.
	        e.delete(e.length() - 1, e.length());
	    } else {
	        e.append("purchase");
	    }
	    return e.toString();
	}

	/**
	 * Utility function that duplicates all basic properties (constant for session)
	 * @param referenceEvent event to copy from
	 * @param targetEventType type of the new event
	 */
	static public TrackEvent duplicateEventWithBasicProperties(TrackEvent referenceEvent, TrackEventType targetEventType) {
		// Copies only the fields constant for a session. The new event holds just targetEventType,
		// and every other field stays at its constructor default. Field values are shared
		// references, not copies.
		TrackEvent event = new TrackEvent(targetEventType);
		event.publicationId = referenceEvent.publicationId;
		event.segmentId = referenceEvent.segmentId;
		event.visitorId = referenceEvent.visitorId;
		event.viewerVersion = referenceEvent.viewerVersion;
		event.applicationVersion = referenceEvent.applicationVersion;
		event.osVersion = referenceEvent.osVersion;
		event.orientation = referenceEvent.orientation;
		event.networkStatus = referenceEvent.networkStatus;
		event.distributionChannel = referenceEvent.distributionChannel;
		event.marketplace = referenceEvent.marketplace;
		event.viewerType = referenceEvent.viewerType;
		event.currencyCode = referenceEvent.currencyCode;
		event.charSet = referenceEvent.charSet;
		event.reportSuiteId = referenceEvent.reportSuiteId;
		event.trackerServer = referenceEvent.trackerServer;
		return event;
	}

	/**
	 * Utility function that duplicates all changing properties
	 * @param referenceEvent event to copy from
	 * @param targetEventType type of the new event
	 */
	static public TrackEvent duplicateEventWithAllProperties(TrackEvent referenceEvent, TrackEventType targetEventType){
		// Builds on the basic copy, so session fields come from there. Fields left out here keep
		// their constructor defaults: units 1 and videoTimePlayed -1.
		TrackEvent event = duplicateEventWithBasicProperties(referenceEvent, targetEventType);
		event.folioFulfillmentId = referenceEvent.folioFulfillmentId;
		event.stackId = referenceEvent.stackId;
		event.screenId = referenceEvent.screenId;
		event.contentTitle = referenceEvent.contentTitle;
		event.overlayName = referenceEvent.overlayName;
		event.overlayType = referenceEvent.overlayType;
		event.eventContext = referenceEvent.eventContext;
		event.folioName = referenceEvent.folioName;
		event.adTitle = referenceEvent.adTitle;
		event.contentType = referenceEvent.contentType;
		event.stackTitle = referenceEvent.stackTitle;
		event.purchaseType = referenceEvent.purchaseType;
		event.subscriberId= referenceEvent.subscriberId;
		event.subscriberType = referenceEvent.subscriberType;
		event.errorType = referenceEvent.errorType;
		event.downloadState = referenceEvent.downloadState;
		event.sharingMode = referenceEvent.sharingMode;
		event.videoName = referenceEvent.videoName;
		event.url = referenceEvent.url;
		event.urlDestination = referenceEvent.urlDestination;
		event.videoLength = referenceEvent.videoLength;
		event.videoOffset = referenceEvent.videoOffset;
		event.broker = referenceEvent.broker;
		event.price = referenceEvent.price;
		event.productId = referenceEvent.productId;
		event.triggeringOverlayId = referenceEvent.triggeringOverlayId;
		event.triggeringOverlayType = referenceEvent.triggeringOverlayType;
		event.custom1 = referenceEvent.custom1;
		event.custom2 = referenceEvent.custom2;
		event.custom3 = referenceEvent.custom3;
		event.custom4 = referenceEvent.custom4;
		event.custom5 = referenceEvent.custom5;
		event.custom6 = referenceEvent.custom6;
		event.custom7 = referenceEvent.custom7;
		event.custom8 = referenceEvent.custom8;
		event.custom9 = referenceEvent.custom9;
		event.custom10 = referenceEvent.custom10;
		event.startupSource = referenceEvent.startupSource;
		event.pushNotificationId = referenceEvent.pushNotificationId;
		event.engagementType = referenceEvent.engagementType;
		event.pushNotificationType = referenceEvent.pushNotificationType;
		event.downloadSource = referenceEvent.downloadSource;
		return event;
	}
}

/*
 * Callers first describe where the reader is: setFolio, then setArticleInformation, then
 * trackFolioContentView for each screen. Every later folio event is stamped from those fields by
 * layering createEvent, createFolioEvent and createOverlayEvent. Overlay starts are checked
 * against AnalyticsOverlayTrackingMonitor, which, like AnalyticsAppStartCloseMonitor fed by the
 * activity callbacks, hands the events it synthesizes back through _monitorHandler to send().
 * Video events also use a per-overlay map of segment start positions, so a pause or stop reports
 * the stretch played since the last start or resume. The track and set methods and the activity
 * callbacks are synchronized on the one instance, so the position fields and the segment map
 * change under one lock.
 */
package jp.co.sylalio.bepal.android.analytics;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.Surface;
import android.view.WindowManager;

import com.google.common.base.Strings;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ConfigurationUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.NetworkType;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.PreferencesService;

/**
 * Builds the analytics events of the app, keeps the session and the current folio, article and
 * screen they report, runs the app start/close and overlay monitors, and hands each finished event
 * on while usage tracking is enabled (boolean preference R.string.trackingEnabled, which the
 * opt-in prompt writes).  No analytics back end is part of the app, so a finished event is written
 * to the log; while tracking is disabled nothing is handed on.
 *
 * App start, install and close come from activity start and stop, which this service watches
 * through its own activity lifecycle callbacks.
 */
@Singleton
public class TrackerService {

	/**
	 * The application, stored as a Context; it is used only to fetch the window service when the
	 * device orientation is read.
	 */
	private final Context _context;
	private final DeviceUtils _deviceUtils;
	private final NetworkUtils _networkUtils;
	private final PreferencesService _preferencesService;
	private final AnalyticsAppStartCloseMonitor _appStartCloseMonitor;
	private final AnalyticsOverlayTrackingMonitor _overlayTrackingMonitor;
	/**
	 * Created in the constructor and dispatched only from _preferenceListener, so subscribers hear
	 * later changes of the tracking preference but not its value when they subscribe;
	 * getTrackerEnabled() gives that.
	 */
	private final SignalFactory.SignalImpl<Boolean> _trackerEnabledSignal;
	/**
	 * Resolved once from R.string.trackingEnabled so the listener can compare changed keys as
	 * plain strings; getTrackerEnabled() reads the same preference through its resource id.
	 */
	private final String _trackingEnabledKey;

	/** Holds the properties that stay the same for the whole session. */
	private final TrackEvent _sessionEvent;

	/* Current folio; the ids are never null, since the overlay monitor compares them. */
	private String _folioId = "";
	/**
	 * Null until setFolio; these folio fields are copied into every event built by
	 * createFolioEvent, so events before the first setFolio report no folio.
	 */
	private String _issueId = null;
	private PurchaseType _purchaseType = null;
	private String _subscriberId = null;
	private String _subscriberType = null;
	private SupportedOrientations _folioSupportedOrientations = null;

	/* Current article and screen */
	private String _stackId = "";
	/**
	 * The title fills stackTitle, contentTitle and, for ads, adTitle; because _stackId starts
	 * empty, createOverlayEvent finds no match before setArticleInformation, since String.valueOf
	 * of an int is never empty, and no title reaches an overlay event.
	 */
	private String _stackTitle = null;
	/**
	 * Chooses FOLIO_AD_VIEW over FOLIO_CONTENT_VIEW in trackFolioContentView and decides adTitle
	 * and contentType in createFolioEvent.
	 */
	private boolean _isAdvertisement = false;
	private LayoutType _layoutType = null;
	/**
	 * Empty until trackFolioContentView sets the screen index; setFolio and setArticleInformation
	 * both clear it again.
	 */
	private String _screenId = "";

	/** Position where the current segment of each playing video began, by overlay name. */
	private final Map<String, Integer> _videoSegmentStarts = new HashMap<String, Integer>();

	/**
	 * Written in onActivityStopped on each FolioActivity stop and read under the same lock; it
	 * keeps the value of the latest such stop until the next one.
	 */
	private boolean _isFolioActivityRecreatedDueToChangingConfiguration = false;

	/**
	 * Events synthesized by the monitors (app start, install, close, overlay stops, audio) come
	 * back through here.
	 */
	private final Signal.Handler<TrackEvent> _monitorHandler = new Signal.Handler<TrackEvent>() {
		@Override
		public void onDispatch(TrackEvent event) {
			// Only the first listed type decides which branch below runs.
			final TrackEventType type = event.eventTypes.get(0);

			// Only the stop the overlay monitor is dispatching right now is sent.
			if (type == TrackEventType.FOLIO_OVERLAY_STOP && !_overlayTrackingMonitor.shouldSendOverlayStop(event)) {
				return;
			}
			// The open overlays are stopped before the app close goes out.
			if (type == TrackEventType.APP_CLOSE) {
				_overlayTrackingMonitor.monitorAppClose(event);
			}
			// Monitor events pass the same enabled check as direct ones, so with tracking off they
			// are dropped here too.
			send(event);
		}
	};

	/** Held here because SharedPreferences keeps its listeners only weakly. */
	private final SharedPreferences.OnSharedPreferenceChangeListener _preferenceListener =
			new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// The stored key is the receiver of equals, so a null key in a change notification
			// simply does not match; changes to other preferences are ignored.
			if (_trackingEnabledKey.equals(key)) {
				// The value is read back from the preferences instead of being taken from the
				// notification, so subscribers get the stored boolean, false when it is absent.
				_trackerEnabledSignal.dispatch(getTrackerEnabled());
			}
		}
	};

	@Inject
	public TrackerService(
			Application application,
			SettingsService settingsService,
			DeviceUtils deviceUtils,
			NetworkUtils networkUtils,
			PreferencesService preferencesService,
			SignalFactory signalFactory,
			AnalyticsAppStartCloseMonitor appStartCloseMonitor,
			AnalyticsOverlayTrackingMonitor overlayTrackingMonitor) {
		_context = application;
		_deviceUtils = deviceUtils;
		_networkUtils = networkUtils;
		_preferencesService = preferencesService;
		_appStartCloseMonitor = appStartCloseMonitor;
		_overlayTrackingMonitor = overlayTrackingMonitor;
		_trackerEnabledSignal = signalFactory.createSignal();
		_trackingEnabledKey = application.getString(R.string.trackingEnabled);

		// The template for all events: it is not sent itself, and createEvent hands it to
		// TrackEvent.duplicateEventWithBasicProperties with each new type, so the values below are
		// computed once for the service's lifetime.
		_sessionEvent = new TrackEvent(TrackEventType.ANALYTICS_ENABLED);
		_sessionEvent.publicationId = settingsService.getString("AccountId");
		_sessionEvent.visitorId = deviceUtils.getDeviceId();
		_sessionEvent.viewerVersion = MainApplication.VIEWER_VERSION.toString();
		_sessionEvent.applicationVersion = deviceUtils.getMarketingVersion();
		_sessionEvent.osVersion = Build.VERSION.RELEASE;
		// getInstallerPackageName returns null when no installer is recorded, as for an app
		// installed outside a store; that null goes to getDistributionChannel as it is.
		_sessionEvent.distributionChannel = AnalyticsMarketPlace.getDistributionChannel(
				application.getPackageManager().getInstallerPackageName(application.getPackageName()));
		_sessionEvent.marketplace = AnalyticsMarketPlace.getAnalyticsMarketplace(settingsService.getMarketplace());
		_sessionEvent.viewerType = ConfigurationUtils.isDevelopmentBuild(application) ? ViewerType.DEVELOPMENT : ViewerType.DISTRIBUTION;
		_sessionEvent.charSet = "UTF-8";

		// The monitors get their handler before the activity callbacks are registered, so the
		// first activity start already has a route back through _monitorHandler.
		_appStartCloseMonitor.initWithHandler(_monitorHandler);
		_overlayTrackingMonitor.initWithHandler(_monitorHandler);
		_preferencesService.registerOnChangedListener(_preferenceListener);
		// Registered last, so no callback arrives before every field is set; only activity events
		// after this point are seen.
		application.registerActivityLifecycleCallbacks(new ActivityTracker());
	}

	/*
	 * Tracking state
	 */

	public boolean getTrackerEnabled() {
		// Defaults to false, so nothing is handed on until the preference has been written as
		// true.
		return _preferencesService.getBoolean(R.string.trackingEnabled, false);
	}

	/**
	 * Dispatched with the new state whenever the tracking preference changes.
	 */
	public Signal<Boolean> getTrackerEnabledSignal() {
		return _trackerEnabledSignal;
	}

	/**
	 * True when the last FolioActivity stopped in order to be recreated for a configuration change.
	 */
	public synchronized boolean isFolioActivityRecreatedDueToChangingConfiguration() {
		return _isFolioActivityRecreatedDueToChangingConfiguration;
	}

	/*
	 * Current folio, article and screen
	 */

	public synchronized void setFolio(String folioId, String issueId, PurchaseType purchaseType, String subscriberId,
			String subscriberType, SupportedOrientations supportedOrientations) {
		// nullToEmpty keeps the ids non-null, which the overlay monitor's comparisons need; a null
		// folioId becomes an empty string.
		_folioId = Strings.nullToEmpty(folioId);
		_issueId = issueId;
		_purchaseType = purchaseType;
		_subscriberId = subscriberId;
		_subscriberType = subscriberType;
		_folioSupportedOrientations = supportedOrientations;

		// A new folio clears the article and the screen, so its events report no article until
		// setArticleInformation and no screen until trackFolioContentView.
		_stackId = "";
		_stackTitle = null;
		_isAdvertisement = false;
		_layoutType = null;
		_screenId = "";
	}

	public synchronized void setArticleInformation(String title, boolean isAdvertisement, int articleIndex, LayoutType layoutType) {
		// The article index as text, so an index of 4 becomes "4"; createOverlayEvent compares an
		// overlay's stack index with it in the same form.
		_stackId = String.valueOf(articleIndex);
		_stackTitle = title;
		_isAdvertisement = isAdvertisement;
		_layoutType = layoutType;
		// Changing article clears the screen, so no event reports the previous article's screen.
		_screenId = "";
	}

	public synchronized void trackFolioContentView(int screenIndex) {
		_screenId = String.valueOf(screenIndex);
		// Built after _screenId is set, so the view event carries the new screen.
		final TrackEvent event = createFolioEvent(_isAdvertisement ? TrackEventType.FOLIO_AD_VIEW : TrackEventType.FOLIO_CONTENT_VIEW);
		// Stops the overlays of the previous position first.
		_overlayTrackingMonitor.monitorContentView(event);
		send(event);
	}

	public synchronized void trackFolioEndOfArticleReached() {
		send(createFolioEvent(TrackEventType.FOLIO_ARTICLE_END_REACHED));
	}

	/*
	 * Overlays
	 */

	/**
	 * An overlay came into view.  No event type reports this, so it is only logged.
	 */
	public synchronized void trackFolioOverlayView(String name, OverlayType overlayType, int stackIndex, int screenIndex) {
		// Logged whether or not tracking is enabled, since this path bypasses send().
		DpsLog.d(DpsLogCategory.ANALYTICS, "Overlay %s (%s) in view at stack %d, screen %d.", name, overlayType, stackIndex, screenIndex);
	}

	public synchronized void trackFolioOverlayStarted(String name, OverlayType overlayType, int stackIndex, int screenIndex,
			EngagementType engagementType, String triggerOverlayName, OverlayType triggerOverlayType) {
		// Stack and screen come from the arguments rather than the current position, so an overlay
		// can be reported at an article other than the one shown.
		final TrackEvent event = createOverlayEvent(TrackEventType.FOLIO_OVERLAY_START, name, overlayType, stackIndex, screenIndex);
		event.engagementType = engagementType;
		event.triggeringOverlayId = triggerOverlayName;
		event.triggeringOverlayType = triggerOverlayType;

		// An overlay started through another one takes over the engagement of that one's start.
		if (triggerOverlayType != null) {
			// For example, an overlay whose trigger started as AUTO_STARTED is reported as
			// AUTO_STARTED even if the caller passed USER_INITIATED; when the monitor returns
			// null, the caller's value stays.
			final EngagementType triggerEngagementType = _overlayTrackingMonitor.getEngagementTypeOfTriggeringOverlay(event);
			if (triggerEngagementType != null) {
				event.engagementType = triggerEngagementType;
			}
		}
		startOverlay(event);
	}

	/**
	 * A user-initiated start of an overlay at the current stack and screen (links).
	 */
	public synchronized void trackFolioOverlayStartedAtCurrentPosition(String overlayId, OverlayType overlayType) {
		// Takes no indices, so the event carries the position last set by setArticleInformation
		// and trackFolioContentView.
		final TrackEvent event = createFolioEvent(TrackEventType.FOLIO_OVERLAY_START);
		event.overlayName = overlayId;
		event.overlayType = overlayType;
		event.engagementType = EngagementType.USER_INITIATED;
		startOverlay(event);
	}

	public synchronized void trackFolioOverlayStopped(String name, OverlayType overlayType) {
		// Nothing is sent from this method; whether and what goes out is left to the monitor.
		final TrackEvent event = createFolioEvent(TrackEventType.FOLIO_OVERLAY_STOP);
		event.overlayName = name;
		event.overlayType = overlayType;
		// The monitor sends the stored start event, turned into the stop, through _monitorHandler.
		_overlayTrackingMonitor.monitorOverlayStopped(event);
	}

	private void startOverlay(TrackEvent event) {
		// A second start of an overlay that has not stopped is not sent; the stop pairs with the first.
		if (!_overlayTrackingMonitor.isOverlayMonitored(event)) {
			send(event);
			_overlayTrackingMonitor.monitorOverlayStarted(event);
		}
	}

	/*
	 * Videos; positions and durations are in milliseconds, the events carry seconds.
	 */

	public synchronized void trackFolioVideoOverlayStarted(String name, int stackIndex, int screenIndex, int positionMs, int durationMs) {
		final TrackEvent event = createVideoEvent(TrackEventType.FOLIO_VIDEO_START, name, stackIndex, screenIndex);
		// Milliseconds become seconds as a double: a start at 12500 ms of a 60000 ms video reports
		// offset 12.5 and length 60.0.
		event.videoOffset = positionMs / 1000.0;
		event.videoLength = durationMs / 1000.0;
		// Opens a segment; a later pause or stop measures from this position, and a second start
		// without a pause overwrites it.
		_videoSegmentStarts.put(name, positionMs);
		send(event);
	}

	public synchronized void trackFolioVideoOverlayStopped(String name, int stackIndex, int screenIndex, int positionMs) {
		// The event is built before the entry is removed, because createVideoSegmentEvent reads
		// the segment start from the map.
		send(createVideoSegmentEvent(TrackEventType.FOLIO_VIDEO_STOP, name, stackIndex, screenIndex, positionMs));
		_videoSegmentStarts.remove(name);
	}

	public synchronized void trackFolioVideoOverlayPaused(String name, int stackIndex, int screenIndex, int positionMs) {
		// A pause closes the segment just as a stop does; the next resume opens a new one.
		send(createVideoSegmentEvent(TrackEventType.FOLIO_VIDEO_PAUSE, name, stackIndex, screenIndex, positionMs));
		_videoSegmentStarts.remove(name);
	}

	public synchronized void trackFolioVideoOverlayResumed(String name, int stackIndex, int screenIndex, int positionMs) {
		// A resume sets only the offset, not the length.
		final TrackEvent event = createVideoEvent(TrackEventType.FOLIO_VIDEO_RESUME, name, stackIndex, screenIndex);
		event.videoOffset = positionMs / 1000.0;
		_videoSegmentStarts.put(name, positionMs);
		send(event);
	}

	private TrackEvent createVideoEvent(TrackEventType type, String name, int stackIndex, int screenIndex) {
		// The video name serves as overlay name, video name and key of _videoSegmentStarts.
		final TrackEvent event = createOverlayEvent(type, name, OverlayType.VIDEO, stackIndex, screenIndex);
		event.videoName = name;
		// Takes over the engagement type of the video overlay's start.
		return _overlayTrackingMonitor.getVideoOverlayMonitor().updateEventFromStart(event);
	}

	/**
	 * An event that ends the segment played since the last start or resume.
	 */
	private TrackEvent createVideoSegmentEvent(TrackEventType type, String name, int stackIndex, int screenIndex, int positionMs) {
		final TrackEvent event = createVideoEvent(type, name, stackIndex, screenIndex);
		final Integer segmentStartMs = _videoSegmentStarts.get(name);
		// Worked example: a resume at 10000 ms and a pause at 25500 ms give offset 10.0, length
		// 15.5 and time played 15.5; a position before the start, after seeking back, gives length
		// 0 through Math.max.
		if (segmentStartMs != null) {
			event.videoOffset = segmentStartMs / 1000.0;
			event.videoLength = Math.max(0, positionMs - segmentStartMs) / 1000.0;
			event.videoTimePlayed = event.videoLength;
		} else {
			// With no open segment, as for a stop after a pause, only the current position is
			// reported, and length and time played are not set here.
			event.videoOffset = positionMs / 1000.0;
		}
		return event;
	}

	/*
	 * Links
	 */

	/**
	 * A link opened from a folio overlay (overlayType set) or from the app.
	 */
	public synchronized void trackURLClicks(String url, UrlDestination destination, String overlayId, OverlayType overlayType) {
		// overlayType, not overlayId, chooses the kind: a link with an id but no type is reported
		// as an app click without folio fields.
		final TrackEvent event = (overlayType != null)
				? createFolioEvent(TrackEventType.FOLIO_URL_CLICK) : createEvent(TrackEventType.APP_URL_CLICK);
		event.url = url;
		event.urlDestination = destination;
		event.overlayName = overlayId;
		event.overlayType = overlayType;
		send(event);
	}

	/*
	 * Purchases and custom events
	 */

	public synchronized void trackFolioPurchase(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId,
			String issueId, String price, String priceAmountMicros, String priceCurrencyCode) {
		send(createPurchaseEvent(eventType, purchaseType, productId, folioId, issueId, price, priceAmountMicros, priceCurrencyCode));
	}

	public synchronized void trackFolioPurchaseExtra(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId,
			String folioManifestId, String price, String priceAmountMicros, String priceCurrencyCode, String screenId, String stackId,
			String stackTitle, String custom1, String custom2, String custom3, String custom4, String custom5, String custom6,
			String custom7, String custom8, String custom9, String custom10) {
		// folioManifestId takes the issue id's place in createPurchaseEvent, so it lands in
		// folioName.
		final TrackEvent event = createPurchaseEvent(eventType, purchaseType, productId, folioId, folioManifestId, price,
				priceAmountMicros, priceCurrencyCode);
		setScreenAndCustomValues(event, screenId, stackId, stackTitle,
				custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8, custom9, custom10);
		send(event);
	}

	public synchronized void trackCustom(TrackEventType eventType, String productId, String folioManifestId, String purchasePrice,
			String screenId, String stackId, String stackTitle, String custom1, String custom2, String custom3, String custom4,
			String custom5, String custom6, String custom7, String custom8, String custom9, String custom10) {
		// Built with createEvent, so it carries no current-folio fields; the stack and screen
		// values given by the caller are all it reports.
		final TrackEvent event = createEvent(eventType);
		event.productId = productId;
		event.folioName = folioManifestId;
		event.price = purchasePrice;
		setScreenAndCustomValues(event, screenId, stackId, stackTitle,
				custom1, custom2, custom3, custom4, custom5, custom6, custom7, custom8, custom9, custom10);
		send(event);
	}

	private TrackEvent createPurchaseEvent(TrackEventType eventType, PurchaseType purchaseType, String productId, String folioId,
			String issueId, String price, String priceAmountMicros, String priceCurrencyCode) {
		final TrackEvent event = createEvent(eventType);
		event.purchaseType = purchaseType;
		event.productId = productId;
		event.folioFulfillmentId = folioId;
		event.folioName = issueId;

		// The store's exact amount is preferred; otherwise the number is read from the shown price.
		String amount = null;
		// The micros string is tried first; an unparsable one is logged and treated as absent
		// rather than failing the event.
		if (!Strings.isNullOrEmpty(priceAmountMicros)) {
			try {
				amount = AnalyticsEventHelper.getPriceFromPriceAmountMicros(priceAmountMicros);
			} catch (NumberFormatException e) {
				DpsLog.w(DpsLogCategory.ANALYTICS, "Unreadable price amount: %s", priceAmountMicros);
			}
		}
		// Falls back to the formatted price whenever the micros path gave nothing, including when
		// priceAmountMicros is null or empty.
		event.price = (amount != null) ? amount : AnalyticsEventHelper.getPriceFromFormattedPrice(price);

		// The explicit currency code wins; otherwise it is read from the formatted price, and with
		// both empty currencyCode is not set here.
		if (!Strings.isNullOrEmpty(priceCurrencyCode)) {
			event.currencyCode = priceCurrencyCode;
		} else if (!Strings.isNullOrEmpty(price)) {
			event.currencyCode = AnalyticsEventHelper.getCurrencyCodeFromFormattedPrice(price);
		}
		return event;
	}

	private static void setScreenAndCustomValues(TrackEvent event, String screenId, String stackId, String stackTitle,
			String custom1, String custom2, String custom3, String custom4, String custom5, String custom6, String custom7,
			String custom8, String custom9, String custom10) {
		event.screenId = screenId;
		event.stackId = stackId;
		event.stackTitle = stackTitle;
		event.custom1 = custom1;
		event.custom2 = custom2;
		event.custom3 = custom3;
		event.custom4 = custom4;
		event.custom5 = custom5;
		event.custom6 = custom6;
		event.custom7 = custom7;
		event.custom8 = custom8;
		event.custom9 = custom9;
		event.custom10 = custom10;
	}

	/*
	 * Folio downloads
	 */

	public synchronized void trackFolioDownloadStarted(String folioId, String issueId, PurchaseType purchaseType,
			String subscriberId, String subscriberType) {
		final TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_START, folioId, issueId, purchaseType,
				subscriberId, subscriberType);
		event.downloadState = AnalyticsFolioDownloadPathingState.USER_STARTED;
		send(event);
	}

	public synchronized void trackFolioDownloadResume(String folioId) {
		// A resume carries only the folio id; issue, purchase type and subscriber fields stay
		// null.
		send(createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_RESUME, folioId, null, null, null, null));
	}

	public synchronized void trackFolioDownloadCompleted(String folioId, String issueId, PurchaseType purchaseType,
			String subscriberId, String subscriberType) {
		final TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_COMPLETE, folioId, issueId, purchaseType,
				subscriberId, subscriberType);
		event.downloadState = AnalyticsFolioDownloadPathingState.COMPLETED;
		send(event);
	}

	public synchronized void trackFolioDownloadFailed(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
		final TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_FAIL, folio);
		event.errorType = errorType;
		event.downloadState = AnalyticsFolioDownloadPathingState.FAILED;
		send(event);
	}

	public synchronized void trackFolioDownloadCancelled(Folio folio) {
		final TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_CANCEL, folio);
		event.downloadState = AnalyticsFolioDownloadPathingState.CANCELLED;
		send(event);
	}

	public synchronized void trackFolioDownloadRecoverableError(Folio folio, AnalyticsFolioDownloadErrorType errorType) {
		final TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_RECOVERABLE_ERROR, folio);
		event.errorType = errorType;
		event.downloadState = AnalyticsFolioDownloadPathingState.PAUSED_BY_ERROR;
		send(event);
	}

	public synchronized void trackFolioDownloadPause(Folio folio, AnalyticsFolioDownloadPathingState state) {
		final TrackEvent event = createDownloadEvent(TrackEventType.FOLIO_DOWNLOAD_PAUSE, folio);
		event.downloadState = state;
		send(event);
	}

	private TrackEvent createDownloadEvent(TrackEventType type, Folio folio) {
		// The purchase type is derived from the folio's download entitlement type; the folio is
		// dereferenced here, so it must not be null.
		return createDownloadEvent(type, folio.getId(), folio.getIssueId(),
				PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType());
	}

	private TrackEvent createDownloadEvent(TrackEventType type, String folioId, String issueId, PurchaseType purchaseType,
			String subscriberId, String subscriberType) {
		final TrackEvent event = createEvent(type);
		event.folioFulfillmentId = folioId;
		event.folioName = issueId;
		event.purchaseType = purchaseType;
		event.subscriberId = subscriberId;
		event.subscriberType = subscriberType;
		return event;
	}

	/*
	 * Building and handing on events
	 */

	/**
	 * An event with the session's properties, the network and the device orientation.
	 */
	private TrackEvent createEvent(TrackEventType type) {
		// Network type and orientation are read fresh for each event, while the session fields
		// come from the template.
		final TrackEvent event = TrackEvent.duplicateEventWithBasicProperties(_sessionEvent, type);
		event.networkStatus = NetworkType.getNetworkType(_networkUtils.getNetworkInfo());
		event.orientation = getDeviceOrientation();
		return event;
	}

	/**
	 * An event that also reports the current folio, article and screen.
	 */
	private TrackEvent createFolioEvent(TrackEventType type) {
		final TrackEvent event = createEvent(type);
		event.folioFulfillmentId = _folioId;
		event.folioName = _issueId;
		event.purchaseType = _purchaseType;
		event.subscriberId = _subscriberId;
		event.subscriberType = _subscriberType;
		event.folioSupportedOrientations = _folioSupportedOrientations;
		event.folioLayoutType = _layoutType;
		event.stackId = _stackId;
		event.stackTitle = _stackTitle;
		event.contentTitle = _stackTitle;
		// Ads report their title both as contentTitle and as adTitle; articles leave adTitle null
		// and get contentType "Article".
		event.adTitle = _isAdvertisement ? _stackTitle : null;
		event.contentType = _isAdvertisement ? "Advertisement" : "Article";
		event.screenId = _screenId;
		// The device orientation that createEvent read is adjusted to the folio's supported
		// orientations.
		event.orientation = AnalyticsEventHelper.getOrientationForFolio(_folioSupportedOrientations, event.orientation);
		return event;
	}

	private TrackEvent createOverlayEvent(TrackEventType type, String name, OverlayType overlayType, int stackIndex, int screenIndex) {
		final TrackEvent event = createFolioEvent(type);
		event.overlayName = name;
		event.overlayType = overlayType;
		event.stackId = String.valueOf(stackIndex);
		event.screenId = String.valueOf(screenIndex);
		// The current article's title only belongs to an overlay of that article.
		if (!event.stackId.equals(_stackId)) {
			event.stackTitle = null;
			event.contentTitle = null;
			event.adTitle = null;
		}
		return event;
	}

	private AnalyticsOrientation getDeviceOrientation() {
		final int rotation = ((WindowManager) _context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();
		// Rotations of 180 and 270 count as flipped, while landscape or portrait comes from
		// DeviceUtils, not from the rotation; landscape at ROTATION_270 gives LANDSCAPE_FLIPPED.
		final boolean isFlipped = rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270;

		if (_deviceUtils.getCurrentOrientation() == Orientation.LANDSCAPE) {
			return isFlipped ? AnalyticsOrientation.LANDSCAPE_FLIPPED : AnalyticsOrientation.LANDSCAPE;
		}
		return isFlipped ? AnalyticsOrientation.PORTRAIT_FLIPPED : AnalyticsOrientation.PORTRAIT;
	}

	/**
	 * Hands a finished event on, if tracking is enabled.
	 */
	private void send(TrackEvent event) {
		// The log line is the only hand-off, and it is skipped while tracking is off, so the
		// helpers that format it run only when tracking is enabled.
		if (getTrackerEnabled()) {
			DpsLog.i(DpsLogCategory.ANALYTICS, "Track event: %s [%s] page: %s; context: %s; products: %s; overlay: %s (%s), engagement: %s",
					event.getName(),
					event.getEventsString(),
					AnalyticsEventHelper.getOmniturePageName(event),
					AnalyticsEventHelper.getEventContext(event),
					AnalyticsEventHelper.getProductsString(event),
					event.overlayName,
					event.overlayType,
					event.engagementType);
		}
	}

	/*
	 * Activity start and stop, for app start, install and close
	 */

	private synchronized void onActivityStarted(Activity activity) {
		// The event carries the activity itself as well as its class name, for the start and close
		// monitor to work from.
		final TrackEvent event = createEvent(TrackEventType.ACTIVITY_START);
		event.activity = activity;
		event.activityClassName = activity.getClass().getName();
		_appStartCloseMonitor.monitorActivityStarted(event);
	}

	private synchronized void onActivityPaused(Activity activity) {
		// Overlays still open are stopped before a finishing FolioActivity goes away.
		if (activity instanceof FolioActivity && activity.isFinishing()) {
			_overlayTrackingMonitor.monitorFolioActivityIsFinishing(createFolioEvent(TrackEventType.ACTIVITY_PAUSE));
		}
	}

	private synchronized void onActivityStopped(Activity activity) {
		final TrackEvent event = createEvent(TrackEventType.ACTIVITY_STOP);
		event.activity = activity;
		event.activityClassName = activity.getClass().getName();
		// Recorded so that a stop for a configuration change, such as a rotation, can be told
		// apart from a stop where the screen really goes away.
		event.isChangingConfigurations = activity.isChangingConfigurations();

		if (activity instanceof FolioActivity) {
			// Only FolioActivity stops update the flag, so stops of other activities leave it as
			// the last FolioActivity stop set it: true for a rotation, false for an ordinary stop.
			_isFolioActivityRecreatedDueToChangingConfiguration = event.isChangingConfigurations;
		}
		_appStartCloseMonitor.monitorActivityStopped(event);
	}

	/**
	 * An inner class, so each callback forwards to the outer synchronized methods and runs under
	 * the TrackerService lock; the callbacks that are not needed stay empty.
	 */
	private class ActivityTracker implements Application.ActivityLifecycleCallbacks {
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityStarted(Activity activity) {
			TrackerService.this.onActivityStarted(activity);
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
			TrackerService.this.onActivityPaused(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			TrackerService.this.onActivityStopped(activity);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}
}

package jp.co.sylalio.bepal.android.analytics;

import java.util.LinkedList;
import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.analytics.overlays.monitors.AudioOverlayMonitor;
import jp.co.sylalio.bepal.android.analytics.overlays.monitors.OverlayStopMonitor;
import jp.co.sylalio.bepal.android.analytics.overlays.monitors.VideoOverlayMonitor;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.signal.Signal;

/**
 * We use this class to keep track of Folio Overlay information and to send the analytics overlay events. 
 *
 *        Private Interface:
 *        None
 * 
 *        Public Interface:
 *   	 	initWithHandler();	Initialize the monitor with a event dispatch handler
 *		  	monitorOverlayStarted();	Monitor the events of starts of the overlays on an article
 *     		monitorOverlayStopped(); 	Monitor the events of the stop of the overlays shown on the article
 *     		monitorContentView();	Monitor content view changes and send the stop events when we detect a change
 *     		monitorAppClose();		Send the stop events and clean up when application is closed
 *     		monitorFolioActivityIsFinishing(); Send the stop events and clean up when Folio Activity is closing
 *     		isOverlayMonitored();	Check whether an overlay is being monitored
 *     		shouldSendOverlayStop();	Check whether a stop event should be sent for an overlay
 *     		getEngagementTypeOfTriggeringOverlay();	Return the engagement type of a triggering overlay
 *     
 */
@Singleton
public class AnalyticsOverlayTrackingMonitor {
	
	/*
	 * Class variables
	 */	
	// For overlays that are transient, there is no available overlayStop
	// trackEvent. However, we still want them to be tracked, thus we save
	// them in a List to later sent them out on stop events. 
	private List<TrackEvent> _startOnlyOverlayEvents;
	/**
	 * The list and all monitors stay null until initWithHandler runs. Every other method here
	 * depends on that call having been made first.
	 */
	private VideoOverlayMonitor _videoMonitor;
	private OverlayStopMonitor _slideshowMonitor;
	private OverlayStopMonitor _scrollableFrameMonitor;
	private OverlayStopMonitor _webMonitor;
	private OverlayStopMonitor _imageSequenceMonitor;
	private OverlayStopMonitor _audioMonitor;
	
	/*
	 * FolioPosition tuple
	 * This small class is used to keep track of the overlay position.
	 * We use this information on content view events so that we don't send
	 * OverlayStop events as long as we're still on the same folioPosition.
	 */
	private FolioPosition _currentPosition = new FolioPosition();	
	
	/*
	 * Event Handler
	 */	
	private Signal.Handler<TrackEvent> _handler = null;

	
	/**
	 * INITIALIZE MONITOR
	 */
	/**
	 * Constructor
	 */
	@Inject
	public AnalyticsOverlayTrackingMonitor() {
		
	}
	
	/**
	 * Initialize with a trackEvent dispatch handler 
	 * @param handler	// dispatch handler for TrackEvents
	 */
	public void initWithHandler(Signal.Handler<TrackEvent> handler) {
		
		// Only the first handler is accepted. Later calls are ignored and keep the existing
		// monitors and their state.
		if (_handler == null) {
			_handler = handler;

			_startOnlyOverlayEvents = new LinkedList<TrackEvent>();

			// create monitors
			_slideshowMonitor = new OverlayStopMonitor(handler);
			_videoMonitor = new VideoOverlayMonitor(handler);
			_scrollableFrameMonitor = new OverlayStopMonitor(handler);
			_webMonitor = new OverlayStopMonitor(handler);
			_imageSequenceMonitor = new OverlayStopMonitor(handler);
			_audioMonitor = new AudioOverlayMonitor(handler);
		}
	}
	
	
	/**
	 * Returns null before initWithHandler.
	 */
	public VideoOverlayMonitor getVideoOverlayMonitor() {
		
		return _videoMonitor;
	}
	
	
	
	/**
	 * CLASS LOGIC
	 */
	/**
	 * Keep track of the overlays
	 * @param trackEvent	// the trackEvent to be monitored
	 */
	public void monitorOverlayStarted(TrackEvent trackEvent) {
		
		// Only the first start after a reset records the position. Later starts never move it, and
		// position changes are picked up only by monitorContentView.
		_currentPosition.setPositionIfNeeded(trackEvent);
		
		switch (trackEvent.overlayType) {
		case VIDEO:
			_videoMonitor.monitorOverlayStarted(trackEvent);
			break;
		case HYPERLINK:
			// Hyperlinks have no stop event. They are cached here and given a synthesized stop
			// when the position changes or the app or activity closes.
			_startOnlyOverlayEvents.add(trackEvent);
			break;
		case SLIDESHOW:
			_slideshowMonitor.monitorOverlayStarted(trackEvent);
			break;
		case SCROLLABLE_FRAME:
			_scrollableFrameMonitor.monitorOverlayStarted(trackEvent);
			break;
		case WEBVIEW: 
			_webMonitor.monitorOverlayStarted(trackEvent);			
			break; 
		case IMAGE_SEQUENCE: 
			_imageSequenceMonitor.monitorOverlayStarted(trackEvent);			
			break;
		case AUDIO:
			_audioMonitor.monitorOverlayStarted(trackEvent);
			break;
		default:
			break;
		}
	}

	/**
	 * Remove if it is stopped
	 * @param trackEvent	// the trackEvent to be removed
	 */
	public void monitorOverlayStopped(TrackEvent trackEvent) {
		// HYPERLINK reaches the default case on purpose, because cached hyperlinks are stopped all
		// together in dispatchOverlayStoppedEvents.
		switch (trackEvent.overlayType) {
		case VIDEO:
			_videoMonitor.monitorOverlayStopped(trackEvent);
			break;
		case SLIDESHOW:
			_slideshowMonitor.monitorOverlayStopped(trackEvent);
			break;
		case SCROLLABLE_FRAME:
			_scrollableFrameMonitor.monitorOverlayStopped(trackEvent);
			break;
		case WEBVIEW: 
			_webMonitor.monitorOverlayStopped(trackEvent);			
			break; 
		case IMAGE_SEQUENCE: 
			_imageSequenceMonitor.monitorOverlayStopped(trackEvent);			
			break;
		case AUDIO:
			_audioMonitor.monitorOverlayStopped(trackEvent);
			break;
		default:
			break;
		}
	}
	
	/**
	 * When the position has changed, send "Stop" events for all
	 * monitored Overlays, and remember the new position.
	 * @param updatedEvent	// a trackEvent representing new location info
	 */
	public void monitorContentView(TrackEvent updatedEvent) {
		

		// Stops go out when the folio or stack changes. In horizontal layout they also go out when
		// the screen changes. While no position is stored, the stored ids are null and equals
		// returns false, so the first content view always dispatches. The event's ids must be
		// non-null.
		if(!_currentPosition.isSameStackAs(updatedEvent)
				// only do following check if is horizontal
				// (cuz for vertical, a page will only be one screen)
				|| (updatedEvent.folioLayoutType == LayoutType.HORIZONTAL
				&& !_currentPosition.isSameScreenAs(updatedEvent))) {
			
			dispatchOverlayStoppedEvents(updatedEvent);
			// The position is stored only after the stops for the previous position have gone out.
			_currentPosition.setPositionFrom(updatedEvent);
		}
		
	}

	/**
	 * Overlays that are transient can not offer an overlayStarted/overlayStopped trackEvent
	 * pair, but they will send the AppExit event.
	 * @param trackEvent	// the trackEvent to be removed
	 */
	public void monitorAppClose(TrackEvent trackEvent) {
		
		dispatchOverlayStoppedEvents(trackEvent);
		// An empty position lets the next started overlay or content view set it again.
		_currentPosition = new FolioPosition();
	}
	
	/**
	 * Overlays that are not completed yet should be stopped 
	 * before FolioActivity is destroyed (which we
	 * infer if the activity has indicated that it's going to
	 * finish or exit).
	 * @param trackEvent	// the trackEvent to be removed
	 */
	public void monitorFolioActivityIsFinishing(TrackEvent trackEvent) {
		
		dispatchOverlayStoppedEvents(trackEvent);
		_currentPosition = new FolioPosition();
	}
	
	/**
	 * Functional method to send all monitored overlays 
	 * stop events according with updatedEvent, a 
	 * trackEvent used to update network and orientation 
	 * information.
	 * @param updatedEvent	// a trackEvent representing new location info
	 */
	private void dispatchOverlayStoppedEvents(TrackEvent updatedEvent) {

		// Dispatches a FOLIO_OVERLAY_STOP event for each transient overlay
		// in _startOnlyOverlayEvents
		for(TrackEvent event : _startOnlyOverlayEvents) {
			// The cached start event object is reused as the stop event. Its type list is
			// replaced, not appended to.
			event.eventTypes.clear();
			event.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);
			// Network and orientation come from the current event, since the cached values date
			// from when the overlay started.
			AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(event, updatedEvent);
			_handler.onDispatch(event);
		}

		// Cleared after dispatch so that each hyperlink's stop is sent only once.
		_startOnlyOverlayEvents.clear();

		// Dispatch overlays with stop events
		_slideshowMonitor.dispatchOverlayStoppedEvents(updatedEvent);		
		_scrollableFrameMonitor.dispatchOverlayStoppedEvents(updatedEvent);		
		_webMonitor.dispatchOverlayStoppedEvents(updatedEvent);
		_imageSequenceMonitor.dispatchOverlayStoppedEvents(updatedEvent);
		_audioMonitor.dispatchOverlayStoppedEvents(updatedEvent);
	}
	
	/**
	 * Check if we are tracking an overlay with overlayId 
	 * @param updatedEvent	// a trackEvent representing new location info
	 * @return true if we are tracking the trackEvent
	 */
	public boolean isOverlayMonitored(TrackEvent updatedEvent) {
		
		boolean checkResult = false;

		switch (updatedEvent.overlayType) {
		case VIDEO:
			checkResult = _videoMonitor.isOverlayMonitored(updatedEvent.overlayName);
			break;
		case HYPERLINK:
			// Cached hyperlinks are not counted as monitored, so this reports false for them.
			break;
		case SLIDESHOW:
			checkResult = _slideshowMonitor.isOverlayMonitored(updatedEvent.overlayName);
			break;
		case SCROLLABLE_FRAME:
			checkResult = _scrollableFrameMonitor.isOverlayMonitored(updatedEvent.overlayName);
			break;
		case WEBVIEW: 
			checkResult = _webMonitor.isOverlayMonitored(updatedEvent.overlayName);			
			break; 
		case IMAGE_SEQUENCE: 
			checkResult = _imageSequenceMonitor.isOverlayMonitored(updatedEvent.overlayName);			
			break;
		case AUDIO:
			checkResult = _audioMonitor.isOverlayMonitored(updatedEvent.overlayName);
			break;
		default:
			break;
		}
		
		return checkResult;
	}	
	
	/**
	 * Check if the overlay associated with the trackEvent has 
	 * a send stop event when active overlay is paused 
	 * @param updatedEvent	// a trackEvent representing new location info
	 * @return true if should send a folio_overlay_stop event
	 */
	public boolean shouldSendOverlayStop(TrackEvent updatedEvent) {
		
		// Defaults to true, so hyperlinks and unlisted overlay types always get a stop event.
		boolean checkResult = true;

		switch (updatedEvent.overlayType) {
		case VIDEO:
			checkResult = _videoMonitor.shouldSendOverlayStop(updatedEvent.overlayName);
			break;
		case HYPERLINK:
			break;
		case SLIDESHOW:
			checkResult = _slideshowMonitor.shouldSendOverlayStop(updatedEvent.overlayName);
			break;
		case SCROLLABLE_FRAME:
			checkResult = _scrollableFrameMonitor.shouldSendOverlayStop(updatedEvent.overlayName);
			break;
		case WEBVIEW: 
			checkResult = _webMonitor.shouldSendOverlayStop(updatedEvent.overlayName);			
			break; 
		case IMAGE_SEQUENCE: 
			checkResult = _imageSequenceMonitor.shouldSendOverlayStop(updatedEvent.overlayName);			
			break;
		case AUDIO:
			checkResult = _audioMonitor.shouldSendOverlayStop(updatedEvent.overlayName);
			break;
		default:
			break;
		}
		
		return checkResult;
	}	
	
    /**
     * Monitor the Engagement Type of the incoming trackEvent and 
     * return the correct EngagementType instance.
     * We need to keep track of the triggeringOverlayId and its starting type
     * if we previously monitored this overlay.
     * - Note: Only a subset of the overlayTypes have returned a non-null engagementType.
     * @param updatedEvent	// a trackEvent representing new location info
     * @return The Engagement Type of the triggeringOverlay. 
     * 		   Returns null if not applicable
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(TrackEvent updatedEvent) {
    	
    	EngagementType engagementType = null;
    	
		// This switches on the triggering overlay's type, not on the event's own overlayType.
		switch (updatedEvent.triggeringOverlayType) {
		
		case VIDEO:
			engagementType = _videoMonitor.getEngagementTypeOfTriggeringOverlay(
					updatedEvent.triggeringOverlayId);
			break;
		case HYPERLINK:
			// A hyperlink is USER_INITIATED only if a cached start event has the same name.
			// Otherwise the result stays null.
			for (TrackEvent tempEvent: _startOnlyOverlayEvents) {
				if (tempEvent.overlayName != null
					&& tempEvent.overlayName.equals(updatedEvent.triggeringOverlayId)) {
					engagementType = EngagementType.USER_INITIATED;
					break;
				}
			}
			break;
		case SLIDESHOW:
			engagementType = _slideshowMonitor.getEngagementTypeOfTriggeringOverlay(
					updatedEvent.triggeringOverlayId);
			break;
		case SCROLLABLE_FRAME:
			engagementType = _scrollableFrameMonitor.getEngagementTypeOfTriggeringOverlay(
					updatedEvent.triggeringOverlayId);
			break;
		case WEBVIEW: 
			engagementType = _webMonitor.getEngagementTypeOfTriggeringOverlay(
					updatedEvent.triggeringOverlayId);
			break; 
		case IMAGE_SEQUENCE: 
			engagementType = _imageSequenceMonitor.getEngagementTypeOfTriggeringOverlay(
					updatedEvent.triggeringOverlayId);
			break;
		case AUDIO:
			engagementType = _audioMonitor.getEngagementTypeOfTriggeringOverlay(
					updatedEvent.triggeringOverlayId);
			break;
		default:			
			break;
		}
    	
    	return engagementType;
    }  
	
	

    
    /* 
     * Position Tuple
     */
	/* A small inner class to keep track of the position */	
	@SuppressWarnings("unused")
	private class FolioPosition
	{
		private String folioFulfillmentId;
		private String stackId;
		private String screenId;

		public boolean isSameStackAs(TrackEvent loc) {
			// equals is called on the event's ids, so these must be non-null. The stored ids may
			// be null.
			return loc.folioFulfillmentId.equals(folioFulfillmentId) && loc.stackId.equals(stackId);
		}

		public boolean isSameScreenAs(TrackEvent loc) {
			// The same screen also requires the same folio and stack.
			return loc.screenId.equals(screenId) && isSameStackAs(loc);
		}

		public FolioPosition()
		{
		}
		
		public void setPositionFrom(TrackEvent trackEvent)
		{
			folioFulfillmentId = trackEvent.folioFulfillmentId;
			stackId = trackEvent.stackId;
			screenId = trackEvent.screenId;
		}
		
		public void setPositionIfNeeded(TrackEvent trackEvent)
		{
			// A null folio id means no position has been stored since the last reset.
			if( folioFulfillmentId == null )
			{
				setPositionFrom(trackEvent);
			}
		}
	}
}

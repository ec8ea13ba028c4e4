package jp.co.sylalio.bepal.android.analytics.overlays.monitors;

import java.util.HashMap;
import java.util.Map;

import jp.co.sylalio.bepal.android.analytics.AnalyticsEventHelper;
import jp.co.sylalio.bepal.android.analytics.EngagementType;
import jp.co.sylalio.bepal.android.analytics.TrackEvent;
import jp.co.sylalio.bepal.android.analytics.TrackEventType;
import jp.co.sylalio.bepal.android.signal.Signal;

/**
 * Hack monitor that singles out certain events to remember their event-start
 * and reuses them for the corresponding event end.
 */
public class OverlayStopMonitor {

    // Handler to dispatch synthesized events to
    protected Signal.Handler<TrackEvent> _handler;
    // map of live overlay_start events; these are reused for sending corresponding overlay_stop events
    // map is indexed by overlay_id
    protected Map<String, TrackEvent> _overlayStartEvents;

    // hack to remember the id of an overlay that is being stopped while its stop event is dispatched
    private String _currentOverlayBeingStopped;



    public OverlayStopMonitor(Signal.Handler<TrackEvent> handler) {
        _handler = handler;
        _overlayStartEvents = new HashMap<String, TrackEvent>();
    }

    public boolean isOverlayMonitored(String overlayId) {
        return _overlayStartEvents.containsKey(overlayId);
    }

    /**
     * checks whether the given overlay is the one whose stop event is currently being dispatched
     *
     * @param overlayId the id of the overlay to stop
     * @return true if overlayId is the overlay currently being stopped; false otherwise
     */
    public boolean shouldSendOverlayStop(String overlayId) {
        return _currentOverlayBeingStopped != null && _currentOverlayBeingStopped.equals(overlayId);
    }

    /**
     * send a stop-event for every listed overlay.
     *
     * @param triggerEvent the triggering event
     */
    public void dispatchOverlayStoppedEvents(TrackEvent triggerEvent) {
        // Keys are copied first because each dispatch removes its entry; iterating the live key
        // set would throw ConcurrentModificationException.
        String[] overlayEvents = _overlayStartEvents.keySet().toArray(new String[0]);
        // call dispatch on every one registered; nested logic
        for (String overlayId : overlayEvents) {
            dispatchOverlayStoppedEvent(overlayId, triggerEvent);
        }
    }

    public void monitorOverlayStarted(TrackEvent startEvent) {
        // Only the first start per overlay is kept and later starts are ignored until it stops, so
        // the stop carries the original engagement type.
        if (!isOverlayMonitored(startEvent.overlayName)) {
            _overlayStartEvents.put(startEvent.overlayName, startEvent);
        }
    }

    /**
     * dispatch a stop event for a given yet-triggered overlay event. The stored start event is to be enhanced and
     * dispatched as overlay-stop-event
     *
     * @param stopEvent the event that triggers the stop
     */
    public void monitorOverlayStopped(TrackEvent stopEvent) {
        // A stop for an overlay that was never started, or is already stopped, is dropped.
        if (isOverlayMonitored(stopEvent.overlayName)) {
            dispatchOverlayStoppedEvent(stopEvent.overlayName, stopEvent);
        }
    }


    /**
     * The stored start event object itself is mutated and dispatched as the stop event.
     */
    protected void dispatchOverlayStoppedEvent(String overlayId, TrackEvent stopEvent) {
        TrackEvent startEvent = _overlayStartEvents.get(overlayId);
        if (startEvent != null) {
            // reuse the start event as stop event, convert event type, "consume" the event from the "to-fetch" list
            startEvent.eventTypes.clear();
            startEvent.eventTypes.add(TrackEventType.FOLIO_OVERLAY_STOP);

            // Network and orientation are taken from the stop event, so the stop reports the state
            // at stop time.
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(startEvent, stopEvent);
            // Removed before dispatch, so a handler that stops the same overlay again finds no
            // entry and sends no second stop.
            _overlayStartEvents.remove(overlayId);

            // Set only around onDispatch, so shouldSendOverlayStop is true only for handlers
            // running inside this dispatch.
            _currentOverlayBeingStopped = overlayId;
            _handler.onDispatch(startEvent);
            _currentOverlayBeingStopped = null;


        }
    }

    /**
     * if an overlay is currently registered as opened, returns the engagementType the overlay was initially triggered with.
     *
     * @param overlayId the id of the triggering overlay to query the last seen engagement type for
     * @return the engagementType of the triggering overlay, or null
     */
    public EngagementType getEngagementTypeOfTriggeringOverlay(String overlayId) {
        TrackEvent triggerEvent = _overlayStartEvents.get(overlayId);
        return triggerEvent != null ? triggerEvent.engagementType : null;
    }


}

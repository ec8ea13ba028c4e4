package jp.co.sylalio.bepal.android.analytics.overlays.monitors;

import jp.co.sylalio.bepal.android.analytics.AnalyticsEventHelper;
import jp.co.sylalio.bepal.android.analytics.TrackEvent;
import jp.co.sylalio.bepal.android.analytics.TrackEventType;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.signal.Signal;

/**
 * monitors videos, and remembers their engagement-types.
 *
 * the first entry for the overlay_id contains the engagement-type, so that later video events
 * can take it over
 */
public class VideoOverlayMonitor extends OverlayStopMonitor {

    public VideoOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    /**
     * Non-video events and videos without a stored start come back unchanged; otherwise the passed
     * object itself is modified and returned.
     */
    public TrackEvent updateEventFromStart(TrackEvent event) {
        if (event.overlayType == OverlayType.VIDEO) {
            if (_overlayStartEvents.containsKey(event.overlayName)) {
                // overlay is opened, take over the engagement type of its start event
                event.engagementType = _overlayStartEvents.get(event.overlayName).engagementType;

            }
        }
        return event;
    }

    /**
     * gets the milestone-video event for a given overlay-id, using the engagement type of the video overlay,
     * or returns null if the overlay is missing.
     *
     * @param overlayId the id of the overlay/video to dispatch for
     * @param type the type of the milestone
     * @return null or a milestone event
     */
    public TrackEvent getMilestoneVideoEvent(String overlayId, TrackEventType type) {
        // Returns the stored start event itself with its types replaced; it stays in the map, so
        // later milestones and the eventual stop overwrite the same object.
        TrackEvent eventForOverlay = null;
        if (!_overlayStartEvents.containsKey(overlayId)) {
            // Returns null in this case, so callers must check before dispatching.
            DpsLog.e(DpsLogCategory.ANALYTICS, "Video-Milestone id: %s not tracked (no start event found)", overlayId);
        } else {
            eventForOverlay = _overlayStartEvents.get(overlayId);
            eventForOverlay.eventTypes.clear();
            eventForOverlay.eventTypes.add(type);
            AnalyticsEventHelper.updateNetworkAndOrientationForCachedEvent(eventForOverlay, eventForOverlay);
        }
        return eventForOverlay;
    }
}

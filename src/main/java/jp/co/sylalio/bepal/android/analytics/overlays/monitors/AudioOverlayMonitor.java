package jp.co.sylalio.bepal.android.analytics.overlays.monitors;

import jp.co.sylalio.bepal.android.analytics.TrackEvent;
import jp.co.sylalio.bepal.android.analytics.TrackEventType;
import jp.co.sylalio.bepal.android.signal.Signal;

public class AudioOverlayMonitor extends OverlayStopMonitor {

    public AudioOverlayMonitor(Signal.Handler<TrackEvent> handler) {
        super(handler);
    }

    /**
     * starting an audio overlay requires 2 dispatches sent:
     * 1 within super class, for FOLIO_OVERLAY_START
     * 1 within this class, for AUDIO_STARTED event
     *
     * @param startEvent the event that started the overlay
     */
    @Override
    public void monitorOverlayStarted(TrackEvent startEvent) {
        // Checked before the super call, because that call registers the overlay and it would then
        // always count as monitored.
        boolean isInitialStart = !isOverlayMonitored(startEvent.overlayName);
        super.monitorOverlayStarted(startEvent);

        if (isInitialStart) {
            // generate lifecycle start event
            TrackEvent audioStartEvent = TrackEvent.duplicateEventWithAllProperties(startEvent, TrackEventType.AUDIO_STARTED);
            _handler.onDispatch(audioStartEvent);
        }
    }


    /**
     * stopping an audio overlay requires 2 dispatches sent:
     * 1 within super class, for FOLIO_OVERLAY_STOP
     * 1 within this class, for AUDIO_STOPPED event
     *
     * @param overlayId the id of the overlay stopped
     * @param stopEvent the event that triggered the stop
     */
    @Override
    public void dispatchOverlayStoppedEvent(String overlayId, TrackEvent stopEvent) {
        // Read before the super call, because that call removes the entry and rewrites its event
        // types to FOLIO_OVERLAY_STOP.
        TrackEvent startEvent = _overlayStartEvents.get(overlayId);
        super.dispatchOverlayStoppedEvent(overlayId, stopEvent);
        // A null start event means the overlay was not monitored, so no AUDIO_STOPPED is sent
        // either.
        if (startEvent != null) {
            // generate lifecycle stop event
            TrackEvent audioStopEvent = TrackEvent.duplicateEventWithAllProperties(startEvent, TrackEventType.AUDIO_STOPPED);
            _handler.onDispatch(audioStopEvent);
        }


    }
}

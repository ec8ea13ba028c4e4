/*
 * Adds video playback events for a video overlay on top of the base tracker, reusing its cached
 * name, stack index and screen index. A video start is sent only once until a stop re-arms it,
 * while pause and resume are always forwarded with the playback position.
 */
package jp.co.sylalio.bepal.android.analytics.overlays;

import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.model.Article;

/**
 * a special tracker for video overlays, that also tracks start, stop, pause and resume of the playback
 */
public class VideoOverlayTracker extends OverlayTracker {

    /**
     * True until a video start is sent, and reset by trackVideoStop.
     */
    private boolean _shouldSendVideoStart = true;

    public VideoOverlayTracker(Overlay overlay, Article article) {
        super(overlay, article, OverlayType.VIDEO);
    }


    /**
     * Returns whether a start was actually sent, so callers can tell a first start from a repeated
     * one.
     */
    public boolean trackVideoStart(int durationInMs, int positionInMs) {
        if (_shouldSendVideoStart) {
            _shouldSendVideoStart = false;
            _trackerService.trackFolioVideoOverlayStarted(_overlayName, _stackIndex, _screenIndex, positionInMs, durationInMs);
            return true;
        }
        return false;
    }

    public void trackVideoStop(int positionInMs) {
        _shouldSendVideoStart = true; // a following start is tracked again
        _trackerService.trackFolioVideoOverlayStopped(_overlayName, _stackIndex, _screenIndex, positionInMs);
    }

    public void trackVideoPause(int positionInMs) {
        _trackerService.trackFolioVideoOverlayPaused(_overlayName, _stackIndex, _screenIndex, positionInMs);
    }

    public void trackVideoResume(int positionInMs) {
        _trackerService.trackFolioVideoOverlayResumed(_overlayName, _stackIndex, _screenIndex, positionInMs);
    }
}

/*
 * Wraps the base overlay tracker so that a start is reported at most once until a stop follows. A
 * stop is forwarded only after a tracked start, so repeated starts or unmatched stops are dropped.
 */
package jp.co.sylalio.bepal.android.analytics.overlays;

import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.model.Article;

/**
 * similar to overlay tracker, but tracks the start event only once until it is stopped.
 */
public class OverlayStartTracker extends OverlayTracker {

    private boolean _isStartAlreadyTracked;


    public OverlayStartTracker(Overlay overlay, Article article, OverlayType overlayType) {
        super(overlay, article, overlayType);
    }

    @Override
    public void trackStart(boolean isPlayAutomatically) {
        // track only once
        if (!_isStartAlreadyTracked) {
            _isStartAlreadyTracked = true;
            super.trackStart(isPlayAutomatically);
        }
    }

    @Override
    public void trackStop() {
        // Without a prior tracked start, the stop is swallowed, which keeps start and stop events
        // paired.
        if (_isStartAlreadyTracked) {
            _isStartAlreadyTracked = false;
            super.trackStop();
        }
    }



    public boolean isStartAlreadyTracked() {
        return _isStartAlreadyTracked;
    }

    /**
     * Setting the flag directly changes whether the next start or stop is forwarded, without
     * sending any event itself.
     */
    public void setStartAlreadyTracked(boolean isStartAlreadyTracked) {
        _isStartAlreadyTracked = isStartAlreadyTracked;
    }
}

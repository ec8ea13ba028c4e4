/*
 * Reports analytics for one folio overlay, caching its id, type, article index and screen index so
 * that each call to the injected tracker service reuses them. The constructor injects fields
 * through the application graph before computing the screen index, which needs them. Trackers can
 * be chained to a parent, and a user-initiated start of an inner overlay is passed up so each
 * ancestor logs its own start with that overlay as trigger.
 */
package jp.co.sylalio.bepal.android.analytics.overlays;

import android.graphics.Rect;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.analytics.EngagementType;
import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.model.Article;

/**
 * helper object for tracking a folio overlay.
 *
 * Keeps some state for the overlay, to spare the need for repetitive parameters
 */
public class OverlayTracker {

    @Inject
    protected TrackerService _trackerService;

    @Inject
    FolioViewUtils _folioViewUtils;

    protected String _overlayName;
    protected OverlayType _overlayType;
    protected int _stackIndex;
    protected int _screenIndex;

    /**
     * Optional enclosing tracker. When it is null the overlay is top-level and nothing is
     * propagated.
     */
    protected OverlayTracker _parent;

    /**
     * When false, this tracker's own start and stop are not sent, but user-initiated starts still
     * reach the parent.
     */
    protected boolean _ownTrackingEnabled;



    public OverlayTracker(Overlay overlay, Article article, OverlayType type) {
        _overlayName = overlay.id;
        _overlayType = type;
        _ownTrackingEnabled = true;

        _stackIndex = article.getIndex();

        // Inject _folioViewUtils and _trackerService
        MainApplication.getApplication().getApplicationGraph().inject(this);
        // Must follow injection, since computeScreenIndex calls the injected utility object.
        _screenIndex = computeScreenIndex(overlay, article);
    }

    protected int computeScreenIndex(Overlay overlay, Article article) {
        int screenIndex = 0;
        // Smooth-scrolling articles keep screen index 0, and -1 marks bounds that could not be
        // found.
        if (!_folioViewUtils.isCurrentArticleSmoothscrolling(article)) {
            Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, article);
            Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(article.getFolio());
            // The overlay's center is divided by the folio size on the layout axis. For example, a
            // horizontal layout with folio width 1024 and an overlay centered at x 2600 gives
            // screen 2600 / 1024 = 2 by integer division.
            if (overlayBounds == null) {
                DpsLog.w(DpsLogCategory.ANALYTICS, "overlayBounds is null");
                screenIndex = -1;
            } else {
                // the index on the axis of the layout policy
                screenIndex = (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.VERTICAL) ?
                        overlayBounds.centerY() / folioDimensions.height : overlayBounds.centerX() / folioDimensions.width;
            }
        }
        return screenIndex;
    }

    public void trackView() {
        _trackerService.trackFolioOverlayView(_overlayName, _overlayType, _stackIndex, _screenIndex);
    }

    protected void trackUserInitiatedStartTriggeredByInnerOverlay(String triggerOverlayName, OverlayType triggerOverlayType) {

        // Always recorded as user-initiated with the inner overlay as trigger, then forwarded
        // upward, so every ancestor up to the root reports it.
        doOwnTrackStart(false, triggerOverlayName, triggerOverlayType);

        if (_parent != null) {
            // pass up the the "user initiative" to notify any parents about it.
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(triggerOverlayName, triggerOverlayType);
        }
    }

    public void trackStart(boolean isPlayAutomatically) {

        doOwnTrackStart(isPlayAutomatically, null, null);

        // only track auto-start for inner overlay. User-initiated-start is notifyed and tracked differently
        if (_parent != null && !isPlayAutomatically ) {
            // Auto-starts stay local, while a user-initiated start names this overlay as the
            // trigger for its parents.
            _parent.trackUserInitiatedStartTriggeredByInnerOverlay(_overlayName, _overlayType);
        }
    }

    protected void doOwnTrackStart(boolean isPlayAutomatically, String triggerOverlayName, OverlayType triggerOverlayType) {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStarted(_overlayName, _overlayType, _stackIndex, _screenIndex,
                    (isPlayAutomatically) ? EngagementType.AUTO_STARTED : EngagementType.USER_INITIATED,
                    triggerOverlayName, triggerOverlayType);
        }
    }

    public void trackStop() {
        if (_ownTrackingEnabled) {
            _trackerService.trackFolioOverlayStopped(_overlayName, _overlayType);
        }
    }

    public void setParent (OverlayTracker parent) {
        _parent = parent;
    }

    public void setOwnTrackingEnabled(boolean ownTrackingEnabled) {
        _ownTrackingEnabled = ownTrackingEnabled;
    }



}

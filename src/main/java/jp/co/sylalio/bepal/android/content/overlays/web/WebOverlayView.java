package jp.co.sylalio.bepal.android.content.overlays.web;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.analytics.overlays.ITrackableOverlay;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.content.IScalableContent;
import jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegateFactory;
import jp.co.sylalio.bepal.android.content.overlays.IOverlayDataStore;
import jp.co.sylalio.bepal.android.content.overlays.IOverlayView;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.WebviewOverlay;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.webview.DpsAbstractWebView;

/**
 * WebOverlayView. This is the implementation of a web overlay.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebOverlayView extends DpsAbstractWebView implements ITrackableOverlay, IScalableContent, IOverlayView {
    /* dependencies */
    @Inject ContentLifecycleDelegateFactory _contentLifecycleDelegateFactory;

    /* models */
    /** The Folio WebviewOverlay model for this view. */
    private final WebviewOverlay _overlay;

    /** The Article for this overlay. */
    private final Article _article;

    /* state */
    /** The local scaling factor. */
    private float _localScalingFactor;

    /** The original width before any scaling. */
    private int _origWidth;

    /** The original height before any scaling. */
    private int _origHeight;

    /* tracking */
    /** Tracking functionality. */
    private final OverlayTracker _tracker;

    /**
     * Constructor
     *
     * @param context A Context for use by the superclass.
     * @param article The Article for this web overlay.
     * @param overlay The WebviewOverlay for this web overlay.
     * @param ds The IOverlayDataStore for this overlay.
     */
    public WebOverlayView(Context context, Article article, WebviewOverlay overlay, IOverlayDataStore ds,
            ActivityLifecycleService activityLifecycleService, SignalFactory sf) {
        // overlay must be non-null, because overlay.id is read before any other field is set.
        super(context, overlay.id, activityLifecycleService);
        // overlay tracker
        this._tracker = new OverlayTracker(overlay, article, OverlayType.WEBVIEW);
        // set references to models
        this._overlay = overlay;
        this._article = article;
        // Basic configuration
        this._uri = this._overlay.uri;
        this._scaleContentToFit = this._overlay.scaleContentToFit;
        this._useTransparentBackground = this._overlay.useTransparentBackground;
        this._userInteractionEnabled = this._overlay.userInteractionEnabled;
        if (this._overlay.contentDescriptionForAutomation != null) {
            this.setContentDescription(this._overlay.contentDescriptionForAutomation);
        }
        // This needs _contentLifecycleDelegateFactory to be set before this line runs, even though
        // it is an injected field. _backgroundExecutor is inherited and is passed through as it
        // stands.
        this._lifecycleDelegate = this._contentLifecycleDelegateFactory.createWebOverlayLifecycleDelegate(
                this, this._overlay.autoStart, this._overlay.autoStartDelay,
                this._backgroundExecutor, activityLifecycleService, sf);
        this._lifecycleDelegate.addVisibilityBlocker(this);
        this.setReadingApiEnabled(this._overlay.isTrustedContent);
        // defaults
        this.setPivotX(0);
        this.setPivotY(0);
    }

    /**
     * Retrieve the Folio WebViewOverlay information.
     */
    public WebviewOverlay getFolioOverlay() {
        return this._overlay;
    }

    /**
     * The tracking delegate for this view, which the Analytics system uses to send hits
     * and instigate state changes.
     *
     * {@inheritDoc}
     */
    @Override
    public OverlayTracker getTracker() {
        return this._tracker;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void unloadContent() {
        super.unloadContent();
        // Tracking is stopped only after the superclass has finished unloading the content.
        this._tracker.trackStop();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Overlay getData() {
        return this._overlay;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Article getArticle() {
        return this._article;
    }

    /**
     * Scroll the content of this WebView.
     *
     * @param x an int for x-axis direction coordinate.
     * @param y an int for y-axis direction coordinate.
     *
     * {@inheritDoc}
     */
    @Override
    public void scrollBy(int x, int y) {
        // Do not perform the scroll if we are actively scaling, i.e. the user is performing the 'pinch' gesture
        if (!this._centralGestureDetector.isScaling()) {
            super.scrollBy(x, y);
        }
    }

    /**
     * Scroll the content of this WebView.
     *
     * @param x an int for x-axis direction coordinate.
     * @param y an int for y-axis direction coordinate.
     *
     * {@inheritDoc}
     */
    @Override
    public void scrollTo(int x, int y) {
        // Do not perform the scroll if we are actively scaling, i.e. the user is performing the 'pinch' gesture
        if (!this._centralGestureDetector.isScaling()) {
            // Same rule as scrollBy: a scroll requested during a pinch is discarded.
            super.scrollTo(x, y);
        }
    }

    /**
     * Set the scaling factor for this view. This is part of the IScalableContent interface.
     *
     * @param pageScaleBase The base scale value before pinch scaling.
     * @param pageScale The scale value for the current frame of pinch scaling.
     * @param viewport The viewport rect.
     * @param animate True to animate the scaling, false to do it immediately.
     *
     * {@inheritDoc}
     */
    @Override
    public void setScalingFactor(float pageScaleBase, float pageScale, Rect viewport, boolean animate) {
        super.setScalingFactor(pageScaleBase, pageScale, viewport, animate);
        // Scale content according to the pinch gesture by scaling the view.
        float prevScalingFactor = this._localScalingFactor;
        // The local factor is the pinch relative to its base. For example, base 2 and current 3
        // give 1.5. Float division by a zero base gives Infinity or NaN and does not throw.
        this._localScalingFactor = pageScale / pageScaleBase;
        // Only perform the scale if it is actually different. This prevents updating to zoom level '1.0' twice in a row.
        if (Float.compare(this._localScalingFactor, prevScalingFactor) == 0) {
            return;
        }
        // Scale the view itself
        this.setScaleX(this._localScalingFactor);
        this.setScaleY(this._localScalingFactor);
        // Resize content so it is the same size as the original, independent of scale. This way we don't stretch or squash the content.
        if (this.getLayoutParams() != null) {
            // We have to remember the original height to base our new height off of so we don't compound compute
            if (this._origHeight < 1) {
                // The size is cached only while it is below 1, so a size is taken once and later
                // calls divide the original instead of an already-shrunk value.
                this._origHeight = this.getLayoutParams().height;
            }
            // We have to remember the original width to base our new width off of so we don't compound compute
            if (this._origWidth < 1) {
                this._origWidth = this.getLayoutParams().width;
            }
            // Set the new height based on the original HEIGHT and the scaling factor
            this.getLayoutParams().height = Math.round(this._origHeight / this._localScalingFactor);
            // Set the new width based on the original WIDTH and the scaling factor
            this.getLayoutParams().width = Math.round(this._origWidth / this._localScalingFactor);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setViewportWhenScaled(Rect viewport, boolean animate) {
    }
}

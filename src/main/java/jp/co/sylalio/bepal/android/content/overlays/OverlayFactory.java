/*
 * Builds the on-screen view for one overlay of an article from its data model and the current
 * orientation, handing each view the services it needs from the injected fields. contentForOverlay
 * picks the branch by the overlay's runtime type. Image overlays may be wrapped so that a
 * thumbnail, a full image and a high-resolution version crossfade, and hyperlink overlays are
 * rewritten into equivalent button overlays before reaching the button path. Multi-state overlays
 * receive this factory itself, whose createStateView builds their state views. Overlay types with
 * no matching branch, image overlays with no asset for the orientation and hyperlinks with no
 * bounds for it yield null.
 */
package jp.co.sylalio.bepal.android.content.overlays;

import android.content.Context;
import android.graphics.Rect;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.analytics.overlays.OverlayTracker;
import jp.co.sylalio.bepal.android.content.LoadPriority;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.content.RendererFactory;
import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.content.overlays.web.WebOverlayView;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Asset;
import jp.co.sylalio.bepal.android.foliomodel.AudioOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ButtonOverlay;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.HyperlinkOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ImageOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ImagePanOverlay;
import jp.co.sylalio.bepal.android.foliomodel.ImageSequenceOverlay;
import jp.co.sylalio.bepal.android.foliomodel.MultiStateOverlay;
import jp.co.sylalio.bepal.android.foliomodel.OnEventOverlayBinding;
import jp.co.sylalio.bepal.android.foliomodel.OpenLinkAction;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.PdfAsset;
import jp.co.sylalio.bepal.android.foliomodel.RasterAsset;
import jp.co.sylalio.bepal.android.foliomodel.ScrollableFrameOverlay;
import jp.co.sylalio.bepal.android.foliomodel.VideoOverlay;
import jp.co.sylalio.bepal.android.foliomodel.WebviewOverlay;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.folioview.model.VideoOverlayViewModel;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.pdf.PdfManager;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.BitmapUtils;
import jp.co.sylalio.bepal.android.utils.MediaUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * OverlayFactory is responsible for assembling the correct type of IOverlayView subclass.
 */
@Singleton
public class OverlayFactory {

    /**
     * These fields are filled by the injection adapter after construction, so they are null inside
     * the constructor and in any instance created with new outside the graph.
     */
    @Inject BitmapFactory _bitmapFactory;
    @Inject BitmapUtils _bitmapUtils;
    @Inject RendererFactory _rendererFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ActivityLifecycleService _activityLifecycleService;
    @Inject PdfManager _pdfManager;
    @Inject FolioViewModel _folioViewModel;
    @Inject ThreadUtils _threadUtils;
    @Inject SignalFactory _signalFactory;
    @Inject OverlayBindingActionService _bindingService;
    @Inject BackgroundExecutor _executor;
    @Inject MediaPlaybackManager _mediaManager;
    @Inject MediaUtils _mediaUtils;
    @Inject InstantViewingUtils _instantViewingUtils;

    /**
     * Tests the overlay against each type in turn, and the first match wins: if one overlay class
     * extends another listed earlier, the earlier branch handles it, so reorder with care. Any
     * other type falls through and null is returned, which callers must handle.
     */
    public IOverlayView contentForOverlay(Context context,
                                          Article article,
                                          Overlay overlay,
                                          IOverlayDataStore overlayDataStore,
                                          Orientation orientation) {
        IOverlayView overlayView = null;
        if (overlay instanceof ImageOverlay) {
            overlayView = contentForImageOverlay(context, article, (ImageOverlay) overlay, orientation);
        } else if (overlay instanceof HyperlinkOverlay) {
            overlayView = contentForHyperlinkOverlay(context, article, (HyperlinkOverlay)overlay, overlayDataStore, orientation);
        } else if (overlay instanceof MultiStateOverlay) {
            overlayView = contentForContainerOverlay(context, article, (MultiStateOverlay)overlay, overlayDataStore, orientation);
        } else if (overlay instanceof ButtonOverlay) {
            overlayView = contentForButtonOverlay(context, article, (ButtonOverlay)overlay, overlayDataStore, orientation);
        } else if (overlay instanceof WebviewOverlay) {
            overlayView = new WebOverlayView(context, article, (WebviewOverlay) overlay, overlayDataStore, _activityLifecycleService, _signalFactory);
        } else if (overlay instanceof VideoOverlay) {
            // Unlike the other branches, the video view is built from the view model that
            // _folioViewModel returns for this overlay and article, not from the overlay itself.
            // The cast requires that model to be a VideoOverlayViewModel, or a ClassCastException
            // is thrown.
            overlayView = new VideoOverlayView(context,
                    article,
                    (VideoOverlayViewModel) _folioViewModel.getOverlay(overlay, article),
                    orientation,
                    _bindingService,
                    _activityLifecycleService,
                    _signalFactory);
        } else if (overlay instanceof ScrollableFrameOverlay) {
            overlayView = new ScrollableFrameOverlayView(context,
                    article,
                    (ScrollableFrameOverlay) overlay,
                    orientation,
                    _signalFactory);
        } else if (overlay instanceof ImageSequenceOverlay) {
            overlayView = new ImageSequenceOverlayView(article,
                    (ImageSequenceOverlay)overlay,
                    context,
                    orientation,
                    _bitmapUtils,
                    _activityLifecycleService);
        } else if (overlay instanceof ImagePanOverlay) {
            overlayView = new ImagePanOverlayView(context,
                    article,
                    (ImagePanOverlay)overlay,
                    orientation,
                    _signalFactory);
        } else if (overlay instanceof AudioOverlay) {
        	// The audio view takes the most injected services of any branch, from the executor and
        	// thread helpers to the media manager and bitmap helpers.
        	overlayView = new AudioOverlayView(context,
                    article,
                    (AudioOverlay)overlay,
                    orientation,
                    _bindingService,
                    _executor,
                    _activityLifecycleService,
                    _threadUtils,
                    _mediaUtils,
                    _mediaManager,
                    _instantViewingUtils,
                    _bitmapFactory,
                    _bitmapUtils,
                    _signalFactory);
        }
        return overlayView;
    }

    private IOverlayView contentForImageOverlay(Context context, Article article, ImageOverlay overlay, Orientation orientation) {
        IOverlayView overlayView = null;
        Asset asset;
        Asset pdfThumbnailAsset;
        // Any orientation other than PORTRAIT, including null, selects the landscape asset and
        // thumbnail.
        if (orientation == Orientation.PORTRAIT) {
            asset = overlay.portraitAsset;
            pdfThumbnailAsset = overlay.portraitPdfThumbnail;
        } else {
            asset = overlay.landscapeAsset;
            pdfThumbnailAsset = overlay.landscapePdfThumbnail;
        }

        // With no main asset the method logs a warning and returns null, so a thumbnail alone is
        // never shown.
        if (asset == null) {
            DpsLog.w(DpsLogCategory.OVERLAYS, "OverlayFactory.contentForImageOverlay asset is NULL for %s", orientation);
        } else {
            boolean isPdfAsset = asset instanceof PdfAsset;

            ImageOverlayView thumbnail = null;
            // The thumbnail is loaded at background priority. For a PDF main asset it gets a
            // renderer for the thumbnail asset; for a raster main asset its renderer is built from
            // the main asset, not the thumbnail.
            if (pdfThumbnailAsset != null) {
                thumbnail = new ImageOverlayView(context,
                        article,
                        overlay,
                        pdfThumbnailAsset,
                        orientation,
                        isPdfAsset
                                ? _rendererFactory.rendererForAsset(article, pdfThumbnailAsset)
                                : _rendererFactory.rendererForAsset(article, asset),
                        LoadPriority.ContentType.OVERLAY_BACKGROUND,
                        _signalFactory, !isPdfAsset);
            }

            // The full view is always built. PDF assets use the PDF renderer with its last flag
            // false, and raster assets use the generic renderer. The final argument is true only
            // for non-PDF assets.
            ImageOverlayView fullImageOverlayView = new ImageOverlayView(context,
                    article,
                    overlay,
                    asset,
                    orientation,
                    isPdfAsset
                            ? _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, false)
                            : _rendererFactory.rendererForAsset(article, asset),
                    LoadPriority.ContentType.OVERLAY,
                    _signalFactory, !isPdfAsset);

            ImageOverlayView highResImageOverlayView = null;
            // Only PDF assets get a third view, at viewport priority, using the same PDF renderer
            // call with its last flag set to true.
            if (isPdfAsset) {
                highResImageOverlayView =
                        new ImageOverlayView(context,
                                article,
                                overlay,
                                asset,
                                orientation,
                                _rendererFactory.rendererForPdfAsset(article, (PdfAsset)asset, true, true),
                                LoadPriority.ContentType.OVERLAY_VIEWPORT,
                                _signalFactory, !isPdfAsset);

            }

            // A PDF asset always yields a CrossfadeOverlayView because the high-res view exists,
            // and a raster asset with a thumbnail also yields one. A raster asset without a
            // thumbnail returns the full view alone. thumbnail may still be null when passed to
            // the wrapper.
            if (highResImageOverlayView != null || thumbnail != null) {
                // wrap the ImageOverlayViews in a CrossfadeOverlayView that switches between them
                overlayView = new CrossfadeOverlayView(context,
                        LoadPriority.ContentType.OVERLAY,
                        thumbnail,
                        fullImageOverlayView,
                        highResImageOverlayView,
                        _signalFactory, article, overlay, -1);

            } else {
                overlayView = fullImageOverlayView;
            }

            // Applied to whichever view is returned, so the description lands on the crossfade
            // wrapper when one was built.
            if (overlay.contentDescriptionForAutomation != null) {
                // set the content description on the view for automation
                overlayView.getView().setContentDescription(overlay.contentDescriptionForAutomation);
            }
        }

        return overlayView;
    }

    private ButtonOverlayView contentForHyperlinkOverlay(Context context, Article article, HyperlinkOverlay overlay, IOverlayDataStore overlayDataStore, Orientation orientation) {
        Rect bounds;
        // Only the current orientation's bounds decide whether a view is made and how big the
        // state images are.
        if (orientation == Orientation.PORTRAIT) {
            bounds = overlay.portraitBounds;
        } else {
            bounds = overlay.landscapeBounds;
        }

        ButtonOverlayView buttonOverlayView = null;
        // A hyperlink with no bounds for this orientation returns null rather than a view.
        if (bounds != null) {
            // The synthetic button keeps the hyperlink's id and both bounds, so it lays out like
            // the original.
            ButtonOverlay buttonOverlay = new ButtonOverlay(overlay.id);
            buttonOverlay.portraitBounds = overlay.portraitBounds;
            buttonOverlay.landscapeBounds = overlay.landscapeBounds;
            buttonOverlay.contentDescriptionForAutomation = overlay.contentDescriptionForAutomation;

            // A click on the button opens the hyperlink's uri, carrying over its confirmation and
            // open-in-application flags.
            OnEventOverlayBinding onEventOverlayBinding = new OnEventOverlayBinding(OnEventOverlayBinding.Type.CLICK);
            onEventOverlayBinding.action = new OpenLinkAction(overlay.uri, overlay.requestNavigationConfirmation, overlay.openInApplication);
            buttonOverlay.bindings.add(onEventOverlayBinding);

            if (overlay.upStateAssetUri != null) {
                // The same raster asset serves both orientations, sized from the current bounds;
                // for example, bounds of left 10, top 20, right 110, bottom 70 give a Dimension of
                // 100 by 50. Without an up-state uri the button has no normal image.
                buttonOverlay.portraitNormalAsset = buttonOverlay.landscapeNormalAsset = new RasterAsset(overlay.upStateAssetUri, new Dimension(bounds.width(), bounds.height()));
            }

            if (overlay.downStateAssetUri != null) {
                // The down state follows the same rule as the up state.
                buttonOverlay.portraitDownAsset = buttonOverlay.landscapeDownAsset = new RasterAsset(overlay.downStateAssetUri, new Dimension(bounds.width(), bounds.height()));
            }

            // having constructed an equivalent ButtonOverlay, simply use the factory method that handles that type
            buttonOverlayView = contentForButtonOverlay(context, article, buttonOverlay, overlayDataStore, orientation);

            // disable the button view's own tracking
            buttonOverlayView.getTracker().setOwnTrackingEnabled(false);
        }

        return buttonOverlayView;
    }

    private ButtonOverlayView contentForButtonOverlay(Context context, Article article, ButtonOverlay overlay, IOverlayDataStore overlayDataStore, Orientation orientation) {
        // Creates a fresh ButtonOverlayView on each call. Hyperlink overlays also end up here, so
        // changes to this view affect both overlay kinds.
        return new ButtonOverlayView(article,
                overlay,
                overlayDataStore,
                context,
                orientation,
                _bindingService,
                _rendererFactory,
                _signalFactory,
                _threadUtils,
                _bitmapUtils);
    }

    private MultiStateOverlayView contentForContainerOverlay(Context context, Article article, MultiStateOverlay overlay, IOverlayDataStore overlayDataStore, Orientation orientation) {
        // Passes this factory, whose createStateView builds StateView objects for
        // MultiStateOverlay states, along with a new slideshow task factory for each view.
        return new MultiStateOverlayView(article,
                overlay,
                overlayDataStore,
                context,
                orientation,
                this,
                _activityLifecycleService,
                new MultiStateOverlayView.PlaySlideshowTaskFactory(),
                _signalFactory,
                _threadUtils, _bindingService);
    }

    StateView createStateView(Context context,
                                          Article article,
                                          MultiStateOverlay.State state,
                                          IOverlayDataStore overlayDataStore,
                                          Orientation orientation,
                                          OverlayTracker tracker) {

        // The tracker comes from the caller rather than being created here, and this factory is
        // passed on to each state view.
        return new StateView(context,
                article,
                state,
                overlayDataStore,
                orientation,
                this,
                _folioViewUtils,
                _threadUtils,
                tracker,
                _signalFactory);
    }

    /**
     * Create a new {@link RemoteViews} for the audio notification layout.
     */
    RemoteViews getViewForAudioNotification() {
        // Builds a new RemoteViews on each call from the application context's package name and a
        // fixed layout resource id, so the id must stay in step with the app's resources.
        return new RemoteViews(MainApplication.getAppContext().getPackageName(), 2130903052);
    }

    /**
     * Create a new {@link NotificationCompat.Builder}
     */
    NotificationCompat.Builder getBuilderForAudioNotification(Context context) {
        // Returns a new builder on each call, so no notification settings carry over between
        // calls.
        return new NotificationCompat.Builder(context);
    }
}

/*
 * Holds shared state for the folio being viewed: the Folio, an anchor scale, the orientation, the
 * full-screen video view model and a cache of overlay view models keyed by Overlay.
 * setCurrentFolio forwards the folio to the binding service, strips scroll-position listeners from
 * the old folio and its articles, empties the overlay cache, resets the anchor scale and then
 * dispatches a change message. Most accessors synchronize on the instance, while the overlay cache
 * is guarded by its own monitor, which setCurrentFolio takes while already holding the instance
 * lock.
 */
package jp.co.sylalio.bepal.android.folioview.model;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.VideoOverlay;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.signal.ChangeSignalMessage;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

@Singleton
public class FolioViewModel {
    private OverlayBindingActionService _bindingService;

    @Inject
    public FolioViewModel(OverlayBindingActionService bindingService, SignalFactory signalFactory) {
        super();
        _bindingService = bindingService;
        _currentFolioChangedSignal = signalFactory.createSignal();
    }

    private volatile Folio _currentFolio = null;
    public synchronized void setCurrentFolio(Folio folio) {
        _bindingService.setCurrentFolio(folio);
        // Clear anything associated with any previous folio from the
        // overlay collection.
        synchronized (_currentOverlays) {
            // Cleanup runs only when a different folio replaces a non-null one, so setting the
            // same folio again keeps listeners and cached overlays.
            if (_currentFolio != null && _currentFolio != folio) {
                _currentFolio.getScrollPositionChangedSignal().removeAll();
                for (Article a : _currentFolio.getArticles())
                    a.getScrollPositionChangedSignal().removeAll();
                _currentOverlays.clear();
            }
        }

        ChangeSignalMessage<Folio> message = null;
        // A message is built only when the reference changes; the first call carries null as old
        // value and the new folio as new value.
        if (_currentFolio != folio)
            message = new ChangeSignalMessage<Folio>(_currentFolio, folio, this);

        _currentFolio = folio;
        // Reset on every call, even when the same folio is set again without any notification.
        _currentFolioAnchorScale = 1.0f;

        // An attempt to reduce the likelyhood that a signal will be dispatch
        // and received before the Folio's value is set.
        if (message != null)
            _currentFolioChangedSignal.dispatch(message);
    }

    public synchronized Folio getCurrentFolio() {
        return _currentFolio;
    }

    private volatile float _currentFolioAnchorScale = 1.0f;
    public synchronized void setCurrentFolioAnchorScale(float scale) {
        _currentFolioAnchorScale = scale;
    }
    public synchronized float getCurrentFolioAnchorScale() {
        return _currentFolioAnchorScale;
    }

    private volatile Orientation _currentOrientation = null;
    public synchronized void setCurrentOrientation(Orientation orientation) {
        _currentOrientation = orientation;
    }
    public synchronized Orientation getCurrentOrientation() {
        return _currentOrientation;
    }

    /**
     * Cached view models keep video playback state per overlay until the folio changes.
     */
    private final Map<Overlay, ContentViewModel<?>> _currentOverlays = new HashMap<Overlay, ContentViewModel<?>>();

    public ContentViewModel<?> getOverlay(Overlay overlay, Article article) {
        synchronized (_currentOverlays) {
            ContentViewModel<?> model = _currentOverlays.get(overlay);
            if (model == null) {
                // Only VideoOverlay gets a view model; any other type returns null and is not
                // cached, so each such call checks again.
                if (overlay instanceof VideoOverlay) {
                    model = new VideoOverlayViewModel((VideoOverlay)overlay, article);
                    _currentOverlays.put(overlay, model);
                } else
                    model = null;
            }
            return model;
        }
    }

    private VideoOverlayViewModel _fullscreenVideoOverlay = null;
    public synchronized void setFullscreenVideoOverlay(VideoOverlayViewModel model) {
        _fullscreenVideoOverlay = model;
    }
    public synchronized VideoOverlayViewModel getFullscreenVideoOverlay() {
        return _fullscreenVideoOverlay;
    }

    public SupportedOrientations getOrientationToRequest() {
        // Requires a current folio; with none set, _currentFolio is null and this throws
        // NullPointerException.
        return _currentFolio.getSupportedOrientations();
    }

    /**
     * The null initializer runs before the constructor body, so the signal created in the
     * constructor is the value that stays.
     */
    private SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> _currentFolioChangedSignal = null;
    public SignalFactory.SignalImpl<ChangeSignalMessage<Folio>> getCurrentFolioChangedSignal() {
        return _currentFolioChangedSignal;
    }
}

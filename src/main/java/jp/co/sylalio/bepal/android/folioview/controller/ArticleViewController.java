/*
 * Owns the container view for one article in a folio and decides what goes into it: a placeholder
 * info view while the article's manifest is not loaded, then a content controller built by
 * ViewControllerFactory once layout tiles are available. Construction injects dependencies,
 * creates the container and calls initContentViews, which may show a cached descriptor early and
 * subscribes to the article's change signal. When the manifest-loaded change arrives, the handler
 * posts displayArticleContent to the UI thread. Later calls about focus distance, visibility,
 * window size, memory and lifecycle go to the content controller when one exists, with fallbacks
 * when it does not.
 */
package jp.co.sylalio.bepal.android.folioview.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import java.io.File;
import java.util.List;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.content.MemoryManager;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.folioview.cache.ArticleCacheUtilities;
import jp.co.sylalio.bepal.android.folioview.view.ArticleInfoView;
import jp.co.sylalio.bepal.android.folioview.view.ArticleView;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.model.ScrollPosition;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.utils.factories.ViewFactory;

public class ArticleViewController {
    private final ArticleView _articleView;
    private ArticleInfoView _articleInfoView;

    @Inject MemoryManager _memoryManager;
    @Inject ViewFactory _viewFactory;
    @Inject FolioViewUtils _folioViewUtils;
    @Inject ArticleCacheUtilities _articleCacheUtilities;
    @Inject ViewControllerFactory _controllerFactory;
    @Inject ThreadUtils _threadUtils;
    @Inject NavigationController _navController;

    private Article _article = null;
    private int _index = -1;
    private ArticleDescriptor _cachedArticle = null;
    private Context _context = null;
    private ArticleContentViewController _contentController = null;
    private int _distanceFromFocusArticle = Integer.MAX_VALUE;
    private boolean _visibleToUser = false;
    private Dimension _scaleHtmlArticlesToFillDimension = null;

    private WindowSize _windowSize = new WindowSize();
    private float _scale = 1f;

    /**
     * The null check comes before injection; the remaining steps dereference both arguments.
     */
    ArticleViewController(Article article, int index, Context context, int distanceFromFocusArticle, boolean visibleToUser, float scale, Dimension scaleHtmlArticlesToFillDimension) {
        if (article == null || context == null) {
            throw new IllegalArgumentException("Article and Context must not be null");
        }

        // Injection has to precede the createArticleView call below, since _viewFactory and the
        // other @Inject fields stay null until the application graph fills them.
        MainApplication.getApplication().getApplicationGraph().inject(this);

        _article = article;
        _index = index;
        _context = context;
        _scale = scale;
        _scaleHtmlArticlesToFillDimension = scaleHtmlArticlesToFillDimension;
        _distanceFromFocusArticle = distanceFromFocusArticle;
        _visibleToUser = visibleToUser;

        _articleView = _viewFactory.createArticleView(_context);

        initContentViews();
    }

    private void initContentViews() {
        _cachedArticle = null;
        boolean currentForcePortrait = _article.isArticleManifestLoaded();
        if (!currentForcePortrait) {
            // Attempt to display quickly a cached version of the article view
            File articleRoot = _article.getRoot();
            _cachedArticle = _articleCacheUtilities.readCachedArticleData(articleRoot);
        }

        // With neither a loaded manifest nor a cached descriptor there is nothing to lay out yet,
        // so the placeholder path at the end is taken instead.
        if (currentForcePortrait || _cachedArticle != null) {
            displayArticleContent();
        }

        if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
            resetRightBindingPositionToBeginning();
        }

        addSignalHandlers();

        // If the manifest finished loading after the first check but before the handler was added,
        // no change signal will reach this controller, so the content is displayed here with the
        // cache cleared so the loaded data is used.
        if (!currentForcePortrait && _article.isArticleManifestLoaded()) {
            _cachedArticle = null;
            displayArticleContent();
        }

        // Locks on this, like the creation block in displayArticleContent, so the placeholder is
        // added only when no content controller exists yet, and a controller created afterwards
        // removes it.
        synchronized(this) {
            if (!_article.isArticleManifestLoaded() && _contentController == null) {
                LayoutInflater inflater = (LayoutInflater) _context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                _articleInfoView = (ArticleInfoView) inflater.inflate(2130903051, null);
                _articleInfoView.setArticle(_article);
                _articleView.addView(_articleInfoView);
            }
        }
    }


    /**
     * Updates fields directly but hands the view work to the UI thread through _threadUtils; the
     * break stops after the first matching change in a batch.
     */
    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> object) {
            for (PropertyChange<Article> change : object) {
                if (change.getPropertyName().equals("isArticleManifestLoaded")) {
                    DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "Article (%s) manifest is loaded", change.getChangedObject());

                    if (ScrollPosition.BEGINNING.equals(_article.getScrollPosition()) && _article.getFolio().isRightBinding()) {
                        resetRightBindingPositionToBeginning();
                    }

                    _cachedArticle = null;
                    _threadUtils.runOnUiThread(_updateArticleContentRunnable);
                    break;
                }
            }
        }
    };


    private void addSignalHandlers() {
        _article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandlers() {
        _article.getChangedSignal().remove(_changeHandler);
    }

    /**
     * Horizontal layout in a right-bound folio starts from the LAST boundary; every other case
     * starts from FIRST.
     */
    private void resetRightBindingPositionToBeginning() {
        _navController.setArticlePosition(_article, 
            _article.getFolio().isRightBinding() && _folioViewUtils.getCurrentArticleLayoutPolicy(_article, null) == LayoutType.HORIZONTAL 
            ? NavigationController.ArticleBoundary.LAST : NavigationController.ArticleBoundary.FIRST);
    }

    private final Runnable _updateArticleContentRunnable = new Runnable() {
        @Override
        public void run() {
            displayArticleContent();
            // The memory manager is told afterwards, once a content controller may have been
            // created or updated.
            _memoryManager.onLifecycleWindowsInvalidated();
        }
    };


    /**
     * Either refreshes an existing content controller or, when the article's tiles are available,
     * replaces the placeholder with a new controller. If getCurrentArticleTiles returns null the
     * call does nothing and the placeholder stays. The new controller receives _cachedArticle,
     * which is cleared once the manifest load is seen, along with the current distance, visibility
     * and scale fields, so values set before creation are not lost.
     */
    void displayArticleContent() {
        if (_contentController != null) {
            _contentController.updateContent();
            if (_article.isArticleManifestLoaded()) {
                _cachedArticle = null;
            }
            return;
        }

        if (_folioViewUtils.getCurrentArticleTiles(_article, null) == null) {
            return;
        }
        synchronized(this) {
            if (_articleInfoView != null) {
                _articleView.removeAllViews();
                _articleInfoView.removeContent();
                _articleInfoView = null;
            }
            _contentController = _controllerFactory.createArticleContentController(_article, _cachedArticle, _context, _distanceFromFocusArticle, _visibleToUser, _scale, _scaleHtmlArticlesToFillDimension);
            View articleView = _contentController.getView();
            _articleView.addView(articleView);
        }
    }

    public Article getArticle() {
        return _article;
    }

    public void removeContentAndDisableController() {
        removeSignalHandlers();

        if (_contentController != null) {
            _contentController.removeContentAndDisableController();
        }
    }

    /**
     * Re-subscribes before displaying so a manifest load after this point still triggers an
     * update; pairs with removeContentAndDisableController.
     */
    public void enableController() {
        addSignalHandlers();

        displayArticleContent();

        if (_contentController != null) {
            _contentController.enableController();
        }
    }

    /**
     * The values are stored even without a controller so a controller created later by
     * displayArticleContent starts with them; the placeholder receives only the distance.
     */
    void setDistanceFromFocusArticle(int distance, boolean visibleToUser) {
        _distanceFromFocusArticle = distance;
        _visibleToUser = visibleToUser;

        if (_contentController != null) {
            _contentController.setDistanceFromFocusArticle(distance, visibleToUser);
        } else if (_articleInfoView != null) {
            _articleInfoView.setDistanceFromFocusArticle(distance);
        }
    }

    /**
     * Forwards only on an actual change, so repeated calls with the same value do nothing.
     */
    void setImmediateVisibility(boolean visibleToUser) {
        if (_visibleToUser != visibleToUser) {
            _visibleToUser = visibleToUser;
            if (_contentController != null) {
                _contentController.setImmediateVisibility(visibleToUser);
            }
        }
    }

    int getIndex() {
        return _index;
    }

    void onLifecycleUpdateStarting() {
        if (_contentController != null) {
            _contentController.onLifecycleUpdateStarting();
        }
    }

    /**
     * Without a content controller the window is still advanced by one vertical slice for this
     * article.
     */
    void updateWindowSize(WindowSize window) {
        if (_contentController == null) {
            window.consumeVerticalSlice();
            return;
        }

        _contentController.updateWindowSize(window);
    }

    WindowSize getWindowSize() {
        return _windowSize;
    }

    /**
     * Returns true when there is no content controller, as if the estimate had been added;
     * otherwise the controller's result is returned.
     */
    boolean addMemoryEstimate(WindowLocation loc) {
        return _contentController == null || _contentController.addMemoryEstimate(loc);
    }

    void setContentLifecycle(WindowLocation location, IContentLifecycle.LifecycleState state) {
        if (_contentController != null) {
            _contentController.setContentLifecycle(location, state);
        }
    }

    public void setArticleScaleToDefault() {
        if (_contentController != null) {
            _contentController.setContentScaleToDefault();
        }
    }

    public View getView() {
        return _articleView;
    }

}

/*
 * Keeps one article's tile and overlay views inside a two-dimensional scroll view in step with the
 * article's ScrollPosition and with the lifecycle windows driven by the memory manager. Scrolling
 * calls onScrollChanged, which writes a new ScrollPosition to the article; the article's position
 * signal then calls _positionChangedHandler, which fires immediate screen enter and exit for tiles
 * crossing the visible interval and invalidates the lifecycle windows. updateWindowSize,
 * addMemoryEstimate and setContentLifecycle then create, estimate, re-state or unload tiles;
 * setContentLifecycle needs updateWindowSize to have set _windowSize first, because it
 * dereferences that field. Tile asset views live in _assetViews and _loadedTiles, while overlay
 * views are reference-counted in _overlayViews so that an overlay placed by several tiles is
 * removed only when the last of them unloads. A ContentReadyHandler per tile lifts this
 * controller's visibility blockers once the tile's content is fully ready.
 */
package jp.co.sylalio.bepal.android.folioview.controller;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.common.collect.Range;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.analytics.AnalyticsFolioController;
import jp.co.sylalio.bepal.android.content.ContentFactory;
import jp.co.sylalio.bepal.android.content.ContentReadyHandler;
import jp.co.sylalio.bepal.android.content.CrossfadeView;
import jp.co.sylalio.bepal.android.content.HtmlAssetView;
import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.content.MemoryManager;
import jp.co.sylalio.bepal.android.content.OnImmediateScreenChangeListener;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.content.overlays.IOverlayDataStore;
import jp.co.sylalio.bepal.android.content.overlays.IOverlayView;
import jp.co.sylalio.bepal.android.content.overlays.OverlayFactory;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.Tile;
import jp.co.sylalio.bepal.android.folioview.view.ScrollView2D;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.model.ScrollPosition;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.signal.ChangeSignalMessage;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.CollectionUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.utils.factories.ViewFactory;

/**
 * This class gets the specific views for an {@link Article} and context, by
 * delegating to the {@link ContentFactory} and {@link OverlayFactory}.
 * <p>
 * It manages model updates, view loading and scrolling.
 */
public class ArticleContentViewController implements IOverlayDataStore, ScrollView2D.ScrollListener {

	/**
	 * Filled by the application graph in the constructor, before any of them is read.
	 */
	@Inject ViewFactory _viewFactory;
	@Inject ContentFactory _contentFactory;
	@Inject OverlayFactory _overlayFactory;
	@Inject FolioViewUtils _folioViewUtils;
	@Inject AnalyticsFolioController _analyticsFolioController;
	@Inject SignalFactory _signalFactory;
	@Inject MemoryManager _memoryManager;
	@Inject ThreadUtils _threadUtils;

	/**
	 * Created in initContentViews, so it is non-null once the constructor has returned.
	 */
	private ScrollView2D _scrollView = null;

	/**
	 * Descriptor used as an alternative source of tiles and dimensions until the article manifest
	 * loads; updateContent sets it to null. While it is non-null, tiles created by the visibility
	 * paths are built without overlays.
	 */
	private ArticleDescriptor _cachedArticle = null;
	/**
	 * Lazily filled by getArticleTiles; setting it to null forces the tile list to be fetched
	 * again.
	 */
	private List<Tile> _articleTiles = null;


	/**
	 * Keyed by tile.index; a tile is entered here once creation of its asset has been attempted,
	 * even if the factory returned no view.
	 */
	private final SparseArray<Tile> _loadedTiles = new SparseArray<Tile>();
	/**
	 * Values may be null when the content factory returns nothing; the key still marks the tile as
	 * attempted, so the factory is not asked again.
	 */
	private final Map<Tile, IContent> _assetViews = new HashMap<Tile, IContent>();
	/**
	 * Each entry counts how many placed tiles currently use the overlay's view.
	 */
	private final Map<Overlay, OverlayContentRef> _overlayViews = new HashMap<Overlay, OverlayContentRef>();
	/**
	 * At most one handler per tile; it is created when the tile enters a lifecycle state and
	 * disabled when the tile exits far.
	 */
	private final Map<Tile, ContentReadyHandler> _contentReadyHandlers = new HashMap<Tile, ContentReadyHandler>();

	/**
	 * Tiles whose content reported ready and whose visibility blockers from this controller were
	 * removed.
	 */
	private final Set<Tile> _visibleTiles = new HashSet<Tile>();
	/**
	 * Tile indices of the last visible interval; handleImmediateVisibilityChange uses it to find
	 * the tiles that left the screen.
	 */
	private final HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

	/**
	 * 0 means this is the focused article; removeContentAndDisableController sets
	 * Integer.MAX_VALUE.
	 */
	private int _distanceFromFocusArticle = Integer.MAX_VALUE;
	private boolean _visibleToUser = false;

	private WindowSize _windowSize = null;
	/**
	 * Inclusive first and last tile index kept by the current window; updateWindowSize unloads any
	 * loaded tile outside it.
	 */
	private final int[] _windowTileRange = {-1,-1};

	/**
	 * Per-overlay data saved through IOverlayDataStore; it is cleared when the article stops being
	 * the focused one.
	 */
	private final Map<Overlay, Object> _overlayDataStore = new HashMap<Overlay, Object>();

	/**
	 * These two sets stop an overlay shared by several tiles from being handled twice in one
	 * lifecycle update round; onLifecycleUpdateStarting empties them.
	 */
	private final Set<Overlay> _previouslyLoadedOverlays;
	private final Set<Overlay> _previouslyEstimatedOverlays;
	/**
	 * When non-null, HTML tiles are sized to this dimension and non-HTML articles create no tiles
	 * at all.
	 */
	private final Dimension _scaleHtmlArticlesToFillDimension;
	private final boolean _isHtmlArticle;

	private final Article _article;

	private final Context _context;
	private boolean _articleIsSmoothscrolling;
	private boolean _articleIsHorizontal;

	private Signal.Handler<ChangeSignalMessage<String>> _namedAnchorChangedHandler = new Signal.Handler<ChangeSignalMessage<String>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<String> message) {
			// getAndResetNamedAnchor consumes the anchor, so it is read once per signal and then
			// sent to every HTML view of this controller.
			Object sender = message.getSender();
			if(sender instanceof Article) {
				Article sendingArticle = (Article)sender;
				String anchor = sendingArticle.getAndResetNamedAnchor();
				for (Tile tile : _assetViews.keySet()) {
					IContent content = _assetViews.get(tile);
					// Only HTML asset views can navigate to a named anchor; all other content is
					// skipped.
					if (content instanceof HtmlAssetView) {
						((HtmlAssetView)content).navToNamedAnchor(anchor);
					}
				}
			}
		}
	};
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		@Override
		public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			ScrollPosition oldPosition = message.getOldValue();
			ScrollPosition newPosition = message.getNewValue();

			// Immediate enter and exit work runs only when the position's index window changed,
			// not for a pixel-only move inside the same window.
			if (!oldPosition.equalsIntervalIndexWindow(newPosition)) {
				handleImmediateVisibilityChange(oldPosition, newPosition);
			}

			boolean resetScale = false;
			switch (newPosition.getOptions()) {
				case NONE:
					//Update Lifecycles if user dragged scroll window or changed focus while smooth scrolling
					boolean scrollFarEnoughToReassignTiles = _articleIsSmoothscrolling && !oldPosition.equalsIntervalIndexWindow(newPosition);
					boolean scrollCausedFocusItemChange = !_articleIsSmoothscrolling && oldPosition.getFocusIndex() != newPosition.getFocusIndex();
					// With smooth scrolling, invalidation happens when the index window moves;
					// with paging, it happens when the focus index changes, for example from 2 to
					// 3.
					if (scrollFarEnoughToReassignTiles || scrollCausedFocusItemChange) {
						_memoryManager.onLifecycleWindowsInvalidated();
					}
					break;
				case FORCE_LIFECYCLE_UPDATE:
					_memoryManager.onLifecycleWindowsInvalidated();
					break;
				case FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE:
					_memoryManager.onLifecycleWindowsInvalidated();
					resetScale = true;
					break;
				default:
					DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unrecognized ScrollPositionOptions: %s", newPosition.getOptions().toString());
			}

			// Positions that this controller wrote itself in onScrollChanged are not fed back to
			// the scroll view; positions set elsewhere stop any running animation and jump to the
			// new offset.
			if (message.getSender() != ArticleContentViewController.this) {
				_scrollView.finishAnimation();
				scrollToCurrentPosition();
			}

			// The scale is reset after the scroll so that it applies to the new position.
			if (resetScale) {
				setContentScaleToDefault();
			}
		}
	};

	public ArticleContentViewController(Article article, ArticleDescriptor cachedArticles, Context context, int distanceFromFocusArticle, boolean visibleToUser, float defaultScale, Dimension fillScreenSize) {

		// Both values are dereferenced during construction, so they are rejected before injection
		// starts.
		if(article == null || context == null) {
			throw new IllegalArgumentException("Article and Context must not be null");
		}

		// Must happen before the _folioViewUtils calls below, since the injected fields are null
		// until this call.
		MainApplication.getApplication().getApplicationGraph().inject(this);

		_article = article;
		_cachedArticle = cachedArticles;
		_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
		_articleIsHorizontal = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle) == LayoutType.HORIZONTAL;
		_context = context;
		_distanceFromFocusArticle = distanceFromFocusArticle;
		_visibleToUser = visibleToUser;
		_previouslyLoadedOverlays = new HashSet<Overlay>();
		_previouslyEstimatedOverlays = new HashSet<Overlay>();
		_scaleHtmlArticlesToFillDimension = fillScreenSize;
		_isHtmlArticle = _folioViewUtils.isCurrentArticleHTML(_article);

		// Comes after every field is set, because view setup reads _isHtmlArticle, the fill
		// dimension and the smooth-scroll and horizontal flags; signal handlers are attached last,
		// once the scroll view exists.
		initContentViews(defaultScale);
		addSignalHandlers();
	}

	/**
	 * Sets up the basic views for this controller view
	 * @param defaultScale - Required scale to set up contentView scale factor to.
	 */
	private void initContentViews(float defaultScale) {
		_scrollView = _viewFactory.createScrollView(_context);
		_scrollView.addScrollListener(this);
		if(_isHtmlArticle) {
			_scrollView.setScalingEnabled(false);
			_scrollView.setDoubletapEnabled(false);
		}
		// Content dimensions must be set before scrolling so that the saved pixel offset maps onto
		// laid-out content.
		setScrollDimensionsAndScrollBehavior(defaultScale);
		scrollToCurrentPosition();
		// force is true because the distance and visibility equal the values just stored, so
		// without forcing no focus or visibility work would run.
		setDistanceFromFocusArticle(_distanceFromFocusArticle, _visibleToUser,true);
	}

	/**
	 * Updates the set of views to reflect the view model.
	 */
	void updateContent() {

		boolean cachedArticleStillValid = true;

		// If we have a cached article, try to re-use as much as possible.
		if(_article.isArticleManifestLoaded() && _cachedArticle != null) {
			DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "CachedArticles: updateContent for %s", _article.getId());

			// Cleared first so that later tile and dimension lookups use the loaded manifest
			// instead of the descriptor.
			_cachedArticle = null;
			_articleIsSmoothscrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_article);
			List<Tile> currentArticleTiles = _folioViewUtils.getCurrentArticleTiles(_article, null);

			// The cache is reusable only if both tile lists exist and have the same length.
			cachedArticleStillValid = (_articleTiles != null && currentArticleTiles != null && _articleTiles.size() == currentArticleTiles.size());
			if (cachedArticleStillValid) {
				// Validate that the cache is still usable (e.g. tile bounds have not changed)
				int numLoadedTiles = _loadedTiles.size();

				// Each loaded tile is matched by its position in the old list to the tile at the
				// same position in the new list. For example, with five tiles in each list, a
				// loaded tile at position 2 with unchanged bounds is replaced in _loadedTiles by
				// the new list's tile 2. The first mismatch stops the loop.
				for (int i = 0; i < numLoadedTiles && cachedArticleStillValid; ++i) {
					Tile cachedArticleTile = _loadedTiles.valueAt(i);

					int tilePosition = _articleTiles.indexOf(cachedArticleTile);
					cachedArticleStillValid = tilePosition >= 0 && tilePosition < currentArticleTiles.size();

					Tile currentArticleTile = null;
					if (cachedArticleStillValid) {
						currentArticleTile = currentArticleTiles.get(tilePosition);
						cachedArticleStillValid = tilesAreCompatible(currentArticleTile, cachedArticleTile);
						if (cachedArticleStillValid) {
							_loadedTiles.setValueAt(i, currentArticleTile);
						}
					}

					if (!cachedArticleStillValid) {
						break;
					}

					// The asset view is re-keyed to the new Tile object only when it is a
					// CrossfadeView; other views get onExitFar and are dropped from the map.
					IContent contentView = _assetViews.get(cachedArticleTile);
					_assetViews.remove(cachedArticleTile);

					if (contentView != null) {
						if (currentArticleTile == null || !(contentView instanceof CrossfadeView)) {
							contentView.getLifecycleDelegate().onExitFar();
						} else {
							_assetViews.put(currentArticleTile, (CrossfadeView) contentView);
						}
					}
				}
			}

			if (cachedArticleStillValid) {
				_articleTiles = currentArticleTiles;
			} else {
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Disposing cached article model because of incompatible tiles");

				// Nulling the list makes getArticleTiles fetch it again from the loaded manifest
				// after every tile is unloaded.
				_articleTiles = null;
				unloadAndRemoveAllTiles();
			}
		}

		// Windows are invalidated only if some window location is enabled, so a controller without
		// a window size does not trigger a lifecycle pass.
		if (_windowSize != null && _windowSize.containsEnabledWindowLocation()) {
			_memoryManager.onLifecycleWindowsInvalidated();
		}
	}

	private void addSignalHandlers() {
		_article.getScrollPositionChangedSignal().add(_positionChangedHandler);
		_article.getNamedAnchorChangedSignal().add(_namedAnchorChangedHandler);
	}

	private void removeSignalHandlers() {
		_article.getScrollPositionChangedSignal().remove(_positionChangedHandler);
		_article.getNamedAnchorChangedSignal().remove(_namedAnchorChangedHandler);
	}

	/**
	 * Informs the controller of its distance from the focused article.
	 * @param distanceFromFocusArticle Index distance from focus article.
	 * @param visibleToUser Whether the controller is visible to the user
	 */
	void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser) {
		setDistanceFromFocusArticle(distanceFromFocusArticle, visibleToUser, false);
	}

	private void setDistanceFromFocusArticle(int distanceFromFocusArticle, boolean visibleToUser, boolean force) {

		// force makes the focus and unfocus steps run even when the distance is unchanged; the
		// visibility update at the end runs in every case.
		if (distanceFromFocusArticle != _distanceFromFocusArticle || force) {

			// Losing focus: all tile and overlay content is unfocused and the per-overlay saved
			// data is discarded.
			if (_distanceFromFocusArticle == 0 && distanceFromFocusArticle != 0) {
				for (Tile tile : getArticleTiles()) {
					IContent contentView = _assetViews.get(tile);
					if (contentView != null) {
						contentView.getLifecycleDelegate().onUnfocus();
					}
					for (Overlay overlay : tile.overlays) {
						OverlayContentRef contentRef = _overlayViews.get(overlay);
						if (contentRef != null && contentRef.content != null) {
							contentRef.content.getLifecycleDelegate().onUnfocus();
						}
					}
				}
				_overlayDataStore.clear();
			}

			_distanceFromFocusArticle = distanceFromFocusArticle;

			// Gaining focus: every created asset and overlay view is focused; tiles not yet
			// created are focused later, when they are placed.
			if (distanceFromFocusArticle == 0) {
				for (Tile tile : getArticleTiles()) {
					IContent contentView = _assetViews.get(tile);
					if (contentView != null) {
						contentView.getLifecycleDelegate().onFocus();
					}
					for (Overlay overlay : tile.overlays) {
						OverlayContentRef contentRef = _overlayViews.get(overlay);
						if (contentRef != null && contentRef.content != null) {
							contentRef.content.getLifecycleDelegate().onFocus();
						}
					}
				}
			}
		}

		setImmediateVisibility(visibleToUser, force);
	}

	void onLifecycleUpdateStarting() {
		// Clears the per-round sets so each overlay can be loaded and estimated once in the new
		// round.
		_previouslyLoadedOverlays.clear();
		_previouslyEstimatedOverlays.clear();
	}

	void updateWindowSize(WindowSize newSize) {
		ScrollPosition scrollPosition = _article.getScrollPosition();
		int focusItemIndex = scrollPosition.getFocusIndex();
		// The window gets the focus index and the valid index bounds 0..maxIndex; the resulting
		// range is written into _windowTileRange.
		int maxIndex = getArticleTiles().size() - 1;

		if (_articleIsHorizontal) {
			newSize.unconsumeAroundHorizontalSlice(_windowTileRange, focusItemIndex, 0, maxIndex);
		} else {
			newSize.unconsumeAroundVerticalSlice(_windowTileRange, focusItemIndex, 0, maxIndex);
		}

		_windowSize = newSize;

		// Copied into a set because setTileExitFar removes entries from _loadedTiles while this
		// loop runs. For example, with a range of 3..7 and loaded tiles 1, 4 and 9, tiles 1 and 9
		// exit far.
		Set<Tile> tilesToRelease = CollectionUtils.sparseArrayToSet(_loadedTiles);
		for (Tile tileToCheck : tilesToRelease) {
			if (tileToCheck.index < _windowTileRange[0] || tileToCheck.index > _windowTileRange[1]) {
				setTileExitFar(tileToCheck);
			}
		}
	}

	/**
	 * Adds the memory needed by the tile at this location, and by its overlays not yet estimated
	 * in this round, to the memory manager; returns false when something does not fit. An index
	 * outside the tile list counts as success.
	 */
	boolean addMemoryEstimate(WindowLocation windowLocation) {
		List<Tile> articleTiles = getArticleTiles();

		int tileToAdd = getTileIndex(windowLocation);
		if (tileToAdd >= 0 && tileToAdd < articleTiles.size()) {
			Tile tile = articleTiles.get(tileToAdd);
			IContentLifecycle.LifecycleState lifecycleState = windowLocation.getLifecycleState();

			// Views are created first so that their content can be estimated.
			createAndPlaceTile(tile, true);

			IContent content = _assetViews.get(tile);
			// A missing asset view is skipped; a rejected asset is removed again and its overlays
			// are not tried.
			if (content != null && !_memoryManager.addContent(content, windowLocation, lifecycleState)) {
				// If we weren't able to estimate our tile bitmap, no reason
				// to continue with overlays for that tile.
				_memoryManager.removeContent(content, windowLocation, lifecycleState);
				return false;
			}

			List<Overlay> estimatedOverlays = new ArrayList<Overlay>();

			boolean estimateOk = true;
			for (Overlay overlay : tile.overlays) {
				// Overlays shared with a tile already estimated in this round are not counted
				// twice.
				if (_previouslyEstimatedOverlays.contains(overlay)) {
					continue;
				}

				estimatedOverlays.add(overlay);

				OverlayContentRef overlayContent = _overlayViews.get(overlay);
				// Works just like the first part. But if we can't fit the overlays, we don't need to move this tile
				// into the management queue
				if (overlayContent != null && overlayContent.content != null) {
					if (!_memoryManager.addContent(overlayContent.content, windowLocation, lifecycleState)) {
						estimateOk = false;
						break;
					}
				}
			}

			// On failure, only the overlays added by this call are rolled back, and none of them
			// is marked as estimated.
			if (!estimateOk) {
				for (Overlay overlay : estimatedOverlays) {
					OverlayContentRef overlayContent = _overlayViews.get(overlay);
					if (overlayContent != null && overlayContent.content != null) {
						_memoryManager.removeContent(overlayContent.content, windowLocation, lifecycleState);
					}
				}

				return false;
			}

			for (Overlay overlay : estimatedOverlays) {
				_previouslyEstimatedOverlays.add(overlay);
			}
		}

		return true;
	}

	/**
	 * Set content in this controller location to refer to the locate lifecycle state
	 * @param windowLocation the location within the overall window of tiles. One bitmap per location.
	 * @param newState the state to set the lifecycles to.
	 */
	void setContentLifecycle(WindowLocation windowLocation, IContentLifecycle.LifecycleState newState) {
		List<Tile> articleTiles = getArticleTiles();
		ScrollPosition scrollPosition = _article.getScrollPosition();
		int focusItemIndex = scrollPosition.getFocusIndex();
		int selectedTileIndex = getTileIndex(windowLocation);
		WindowLocation centerLocation = _windowSize.getCenterLocation();
		// -1 means the location lies on the other axis of this article, so there is no tile to
		// update.
		if (selectedTileIndex == -1) {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Failed to get tile, focusIndex=%d, location=%s, state=%s, centerLocation=%s", _article.getIndex(), focusItemIndex, windowLocation, newState, centerLocation);
		} else if (selectedTileIndex >= 0 && selectedTileIndex < articleTiles.size()) {
			// A focused, smooth-scrolling article promotes any tile inside the visible interval to
			// IN_VIEW, even when the window assigns it NEAR or FAR.
			if (_articleIsSmoothscrolling && _distanceFromFocusArticle == 0 && selectedTileIndex >= scrollPosition.getFirstIndex() && selectedTileIndex <= scrollPosition.getLastIndex()) {
				//Because the tile being reassigned falls within the scroll position interval, have it set to IN VIEW
				DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d is being set to IN_VIEW instead of NEAR because article is smooth scrolling", _article.getIndex(), selectedTileIndex);
				newState = IContentLifecycle.LifecycleState.IN_VIEW;
			}else if(windowLocation == WindowLocation.IN_VIEW) {
				newState = IContentLifecycle.LifecycleState.IN_VIEW;
			}
				Tile tile = articleTiles.get(selectedTileIndex);
			setTileLifecycleState(tile, newState, windowLocation);
		} else {
			DpsLog.v(DpsLogCategory.CONTENT_LIFECYCLE, "Article %d: Tile index %d out of range, focusIndex=%d, location=%s, state=%s, centerLocation=%s", _article.getIndex(), selectedTileIndex, focusItemIndex, windowLocation, newState, centerLocation);
		}
	}

	/**
	 * Get tile index given a location in the overall tile window. Maps to indices of content
	 * @param windowLocation the location within the tile window.
	 * @return The tile index of the requested location
	 */
	private int getTileIndex(WindowLocation windowLocation) {
		// Offsets the focus index by the location's distance from in-view minus the center
		// location's distance. For example, on a vertical article with focus 4, a location at
		// distance 2 and a center at distance 1 map to tile 5. Locations on the other axis give
		// -1.
		ScrollPosition scrollPosition = _article.getScrollPosition();
		int focusItemIndex = scrollPosition.getFocusIndex();
		WindowLocation centerLocation = _windowSize.getCenterLocation();

		int selectedTileIndex = -1;
		switch (windowLocation) {
			case IN_VIEW:
				selectedTileIndex = focusItemIndex;
				break;
			case NEAR_UP:
			case FAR_UP:
			case NEAR_DOWN:
			case FAR_DOWN:
				if (!_articleIsHorizontal) {
					selectedTileIndex = focusItemIndex + (windowLocation.getDistanceFromInView() - centerLocation.getDistanceFromInView());
				}
				break;
			case NEAR_LEFT:
			case FAR_LEFT:
			case NEAR_RIGHT:
			case FAR_RIGHT:
				if (_articleIsHorizontal) {
					selectedTileIndex = focusItemIndex + (windowLocation.getDistanceFromInView() - centerLocation.getDistanceFromInView());
				} else if (windowLocation == _windowSize.getCenterLocation()) {
					selectedTileIndex = focusItemIndex;
				}
				break;
			default:
				// Reached only for WindowLocation values not listed above.
				throw new IllegalArgumentException("Unhandled window location " + windowLocation);
		}
		return selectedTileIndex;
	}

	private void setTileLifecycleState(Tile tile, IContentLifecycle.LifecycleState state, WindowLocation windowLocation) {
		// IN_VIEW, NEAR and FAR create the tile with its overlays before the state is applied;
		// OUTSIDE and EXIT_FAR unload it; any other state does nothing.
		switch (state) {
			case IN_VIEW:
				createAndPlaceTile(tile, true);
				setTileInView(tile);
				break;
			case NEAR:
				createAndPlaceTile(tile, true);
				setTileNear(tile, windowLocation);
				break;
			case FAR:
				createAndPlaceTile(tile, true);
				setTileFar(tile, windowLocation);
				break;
			case OUTSIDE:
			case EXIT_FAR:
				setTileExitFar(tile);
				break;
		}
	}

	/**
	 * Informs the various view controllers that the controller has become either visible or not visible to the user.
	 *
	 * @param visibleToUser Whether the controller is visible to the user.
	 */
	void setImmediateVisibility(boolean visibleToUser) {
		setImmediateVisibility(visibleToUser, false);
	}

	private void setImmediateVisibility(boolean visibleToUser, boolean force) {
		// force runs the loop even when the visibility is unchanged.
		if(_visibleToUser != visibleToUser || force) {
			_visibleToUser = visibleToUser;
			ScrollPosition scrollPosition = _article.getScrollPosition();
			int tileLoopCursor = scrollPosition.getFirstIndex();
			int lastItem = scrollPosition.getLastIndex();
			List<Tile> articleTiles = getArticleTiles();

			if (_visibleToUser) {
				// The loop stops at the end of the tile list even if the interval reaches further.
				for (; tileLoopCursor <= lastItem && tileLoopCursor < articleTiles.size(); ++tileLoopCursor) {
					Tile tile = articleTiles.get(tileLoopCursor);

					if (_loadedTiles.get(tileLoopCursor) == null) {
						// Overlays are created only once the cached descriptor has been cleared.
						createAndPlaceTile(tile, _cachedArticle == null);
					}
					tileImmediateScreenEnter(tile);
				}
			} else {
				for (; tileLoopCursor <= lastItem && tileLoopCursor < articleTiles.size(); ++tileLoopCursor) {
					Tile tile = articleTiles.get(tileLoopCursor);

					// Only tiles that are already loaded receive an exit notification.
					if (_loadedTiles.get(tileLoopCursor) != null) {
						tileImmediateScreenExit(tile);

					}
				}
			}
		}
	}

	/**
	 * Called when the controller is no longer current; its resources shall be freed.
	 */
	void removeContentAndDisableController() {
		// Handlers are removed first so that no position signal recreates tiles during teardown;
		// the window is disabled, the content unfocused, and the tiles unloaded.
		removeSignalHandlers();
		if (_windowSize != null) {
			_windowSize.setLocationsToDisabled();
		}
		setDistanceFromFocusArticle(Integer.MAX_VALUE, false);
		unloadAndRemoveAllTiles();
		setContentScaleToDefault();
	}

	/**
	 * Called when this controller is the current controller again, so its content is (re)enabled.
	 */
	void enableController() {
		addSignalHandlers();
		// Re-syncs the scroll view with the position the article may have received while the
		// handlers were detached.
		scrollToCurrentPosition();
	}

	/**
	 * Resets the scale of the scroll view to its default.
	 */
	public void setContentScaleToDefault(){
		if(_scrollView != null){
			_scrollView.setScaleToDefault();
		}
	}

	/**
	 * @return A cached reference to {@link FolioViewUtils#getCurrentArticleTiles(jp.co.sylalio.bepal.android.model.Article, jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor)}
	 */
	List<Tile> getArticleTiles() {
		// The list is cached, so tiles from the descriptor stay in use until updateContent or
		// unloading clears it.
		if (_articleTiles == null) {
			_articleTiles = _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle);
		}
		return _articleTiles;
	}

	/**
	 * Helper method to convert tile dimensions to scrollview dimensions
	 *
	 * @param defaultScale Initial scale factor of the scroll view.
	 */
	private void setScrollDimensionsAndScrollBehavior(float defaultScale) {
		Dimension maxTileDimensions;
		// HTML articles with a fill dimension use it as the tile size; everything else uses the
		// article's own dimensions.
		if(_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
			maxTileDimensions = _scaleHtmlArticlesToFillDimension;
		} else {
			maxTileDimensions = _folioViewUtils.getCurrentArticleDimensions(_article, _cachedArticle);
		}

		LayoutType layoutPolicy = _folioViewUtils.getCurrentArticleLayoutPolicy(_article, _cachedArticle);
		List<Tile> articleTiles = getArticleTiles();

		int totalHeight;
		int totalWidth;
		int horizontalTileCount;
		int verticalTileCount;

		// Along the scroll axis the content length is the sum of the tile bounds, or the fill size
		// times the tile count; across the axis it is one tile, and the tile count along that axis
		// is 1.
		if (layoutPolicy == LayoutType.HORIZONTAL) {
			totalHeight = maxTileDimensions.height;
			if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
				totalWidth = maxTileDimensions.width * articleTiles.size();
			} else {
				totalWidth = 0;
				for (Tile tile : articleTiles) {
					totalWidth += tile.bounds.width();
				}
			}
			horizontalTileCount = articleTiles.size();
			verticalTileCount = 1;
		} else {
			totalWidth = maxTileDimensions.width;
			if (_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
				totalHeight = maxTileDimensions.height * articleTiles.size();
			} else {
				totalHeight = 0;
				for (Tile tile : articleTiles) {
					totalHeight += tile.bounds.height();
				}
			}
			horizontalTileCount = 1;
			verticalTileCount = articleTiles.size();
			_scrollView.setVerticalOverscrollType(ScrollView2D.OverscrollType.NONE);
		}

		// The zoom level is capped at the tile count along each axis. For example, three tiles
		// 1024 wide with a maximum width of 1024 give min(3072/1024, 3) = 3, while the cross axis
		// gives min(1, 1) = 1.
		float maxZoomLevel = Math.min((float)totalWidth / (float)maxTileDimensions.width, horizontalTileCount);
		float maxYZoomLevel = Math.min((float)totalHeight / (float)maxTileDimensions.height, verticalTileCount);

		ScrollView2D.SnappingType snappingType = ScrollView2D.SnappingType.NONE;
		// Paged articles snap along their layout axis; smooth-scrolling articles do not snap.
		if (!_articleIsSmoothscrolling) {
			if (layoutPolicy == LayoutType.HORIZONTAL) {
				snappingType = ScrollView2D.SnappingType.HORIZONTAL_ONLY;
			} else {
				snappingType = ScrollView2D.SnappingType.VERTICAL_ONLY;
			}
		}

		_scrollView.setDimensionsOfScrollableContent(snappingType, maxTileDimensions.width, maxZoomLevel, maxTileDimensions.height, maxYZoomLevel);
		_scrollView.setVerticalScrollBarEnabled(true);
		_scrollView.setHorizontalScrollBarEnabled(false);

		// The initial visible rect is the tile size times the default scale; for example, 1024x768
		// at 0.5 gives 512x384.
		int maxWidth = Math.round(maxTileDimensions.width * defaultScale);
		int maxHeight = Math.round(maxTileDimensions.height * defaultScale);
		_scrollView.setScalingFactor(defaultScale, defaultScale, new Rect(0, 0, maxWidth, maxHeight), true);
	}

	/**
	 * Convenience method for scrolling the scroll view to the current position saved in the model.
	 */
	private void scrollToCurrentPosition() {
		// The offset is normalised first, so a position saved for another tile size lands on the
		// right tile.
		updateArticlePosition();

		int offset = _article.getScrollPosition().getPixelOffset();

		int xStart = _articleIsHorizontal ? offset : 0;
		int yStart = !_articleIsHorizontal ? offset : 0;
		_scrollView.scrollToScaledPosition(xStart, yStart);
	}

	/**
	 * Ensures that the absolute pixel offset is at the actual position given the tile size.
	 */
	private void updateArticlePosition() {
		ScrollPosition position = _article.getScrollPosition();
		int offset = position.getPixelOffset();
		Dimension folioSize = _folioViewUtils.getCurrentFolioDimensions(_article.getFolio());
		// Tile size along the scroll axis, taken from the folio dimensions.
		int tileSize = _articleIsHorizontal ? folioSize.width : folioSize.height;
		boolean articleSizeInvalid = false;
		if (!_articleIsSmoothscrolling) {
			// For paged articles, a focus index that disagrees with offset/tileSize means the
			// offset was measured with the other dimension, so it is rescaled. For example,
			// horizontal with folio 1024x768, offset 2304 and focus 3 gives 2304/1024 = 2, and the
			// offset becomes 2304/768*1024 = 3072.
			int currentItem = offset / tileSize;
			if (currentItem != position.getFocusIndex()) {
				articleSizeInvalid = true;
				offset = offset / (_articleIsHorizontal ? folioSize.height : folioSize.width) * tileSize;
			}
		}
		// Smooth scrolling rounds to the nearest tile. For example, with tileSize 1000 and offset
		// 2600, the remainder 600 is above 500, giving 2 + 1 = 3; paged articles take the quotient
		// alone.
		int newFocusItem = (offset / tileSize) + ((!_articleIsSmoothscrolling || offset % tileSize <= tileSize / 2) ? 0 : 1);
		// Clamped to the last tile index.
		newFocusItem = Math.min(newFocusItem, _folioViewUtils.getCurrentArticleTiles(_article, _cachedArticle).size() - 1);

		if (position.getFocusIndex() != newFocusItem || articleSizeInvalid) {
			// The interval is widened to include the new focus; this controller is the sender, so
			// the position handler does not scroll back.
			_article.setScrollPosition(new ScrollPosition(offset, Math.min(position.getFirstIndex(), newFocusItem), Math.max(position.getLastIndex(), newFocusItem), newFocusItem), this, false);
		}
	}

	/**
	 * ScrollListener implementation that listens for scroll changes and updates the article scroll position POJO.
	 * @param scrollView scroll view
	 * @param x The current horizontal scroll origin.
	 * @param y The current vertical scroll origin.
	 * @param oldx The previous horizontal scroll origin.
	 * @param oldy The previous vertical scroll origin.
	 */
	@Override
	public void onScrollChanged(View scrollView, int x, int y, int oldx, int oldy) {

		int firstIndex;
		int lastIndex;

		if (_articleIsHorizontal) {
			firstIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
			lastIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		} else {
			firstIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.TOP);
			lastIndex = ((ScrollView2D)scrollView).getChunkIndex(ScrollView2D.ViewportRegion.BOTTOM);
			// For vertical articles, x is reused to carry the offset along the scroll axis, which
			// becomes the position's pixel offset.
			x = y;
		}
		if(firstIndex > lastIndex) {
			firstIndex = lastIndex;
		}
		int previousFocusedTile = _article.getScrollPosition().getFocusIndex();
		int focusedTile = previousFocusedTile;
		// The focus moves to the first visible chunk when the viewport lies wholly past it, and to
		// the last when wholly before it. For example, with previous focus 2, chunks 3..4 give 3,
		// while chunks 2..3 keep 2.
		if (firstIndex >= previousFocusedTile && lastIndex > previousFocusedTile) {
			focusedTile = firstIndex;
		} else if (firstIndex < previousFocusedTile && lastIndex <= previousFocusedTile) {
			focusedTile = lastIndex;
		}

		_article.setScrollPosition(new ScrollPosition(x, firstIndex, lastIndex, focusedTile), this, false);
	}

	/**
	 * Responsible for aggregating changes to the set of Tiles, and processing them in a way that reduces
	 * the number of creations and deletions.
	 *
	 * @param oldPosition ScrollPosition with old interval and focus index.
	 * @param newPosition ScrollPosition with updated interval and focus index.
	 */
	private void handleImmediateVisibilityChange(ScrollPosition oldPosition, ScrollPosition newPosition) {
		// Starts as all indices visible last time; indices still visible are removed below, and
		// those left over have exited. For example, going from 2..3 to 3..4, tile 4 enters and
		// tile 2 exits.
		final HashSet<Integer> workingExitTileSet = (HashSet<Integer>)_lastVisibleWindowSet.clone();
		final Range<Integer> visibleIntervalRange = Range.closed(oldPosition.getFirstIndex(), oldPosition.getLastIndex());

		_lastVisibleWindowSet.clear();

		List<Tile> articleTiles = getArticleTiles();

		for (int tileToCheck = newPosition.getFirstIndex(); tileToCheck <= newPosition.getLastIndex(); ++tileToCheck) {
			workingExitTileSet.remove(tileToCheck);
			_lastVisibleWindowSet.add(tileToCheck);

			// Tiles already inside the old interval get no second enter notification.
			if (!visibleIntervalRange.contains(tileToCheck)) {
				Tile tile = articleTiles.get(tileToCheck);

				if (_loadedTiles.get(tileToCheck) == null) {
					createAndPlaceTile(tile, _cachedArticle == null);
				}

				tileImmediateScreenEnter(tile);
			}
		}

		for(Integer tileToExit : workingExitTileSet) {
			Tile tile = articleTiles.get(tileToExit);

			if (_loadedTiles.get(tileToExit) != null) {
				tileImmediateScreenExit(tile);
			}
		}
	}

	private void createAndPlaceTileOverlays(Tile tile) {
		int newValueBelow = -1;
		// Walks the overlays from last to first; each one is inserted at the child index of the
		// one placed before it, so it lands beneath it and list order becomes z-order. For
		// example, B is appended at index n, then A is inserted at n, which pushes B to n+1.
		for (int i = tile.overlays.size() - 1; i >= 0; i--) {
			Overlay overlay = tile.overlays.get(i);
			int newZLevel = createAndPlaceOverlay(_article, overlay, newValueBelow);
			if(newZLevel != -1){
				newValueBelow = newZLevel;
			}
		}
	}

	/**
	 * Creates asset view and overlays views for a tile and places them on the view
	 */
	private void createAndPlaceTile(Tile tile, boolean createOverlays) {
		//When scaling HTML articles to fill the screen, only HTML articles get their tiles created
		if ((_scaleHtmlArticlesToFillDimension == null || _isHtmlArticle) && _loadedTiles.get(tile.index) == null) {
			createAndPlaceTileAsset(_article, tile);
			if(createOverlays) {
				createAndPlaceTileOverlays(tile);
			}
			// Recorded even when the factory gave no view, so the tile is not requested again.
			_loadedTiles.put(tile.index, tile);
		}
	}

	private void setTileInView(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) InView: %s", _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		IContent contentView = _assetViews.get(tile);
		if (contentView != null) {
			contentView.getLifecycleDelegate().onInView();
		}

		// Analytics are told about the in-view content even when the tile has no asset view.
		_analyticsFolioController.updateAnalyticsContentInformation(_article, _cachedArticle, _isHtmlArticle, contentView);

		for (Overlay overlay : tile.overlays) {
			// Shared overlays receive onInView once per lifecycle round.
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				OverlayContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null && contentRef.content != null) {
					contentRef.content.getLifecycleDelegate().onInView();
				}

				_previouslyLoadedOverlays.add(overlay);
			}
		}

		registerReadyListeners(tile, WindowLocation.IN_VIEW);
	}

	private void setTileNear(Tile tile, WindowLocation location) {
		// The sub-priority within the window is passed to the asset and to each overlay.
		int priority = location.getSubPriorityWithinWindow();
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)", _article.getId(), _article.getIndex(), tile.index, location, tile.content.uri, priority);

		IContent contentView = _assetViews.get(tile);
		if (contentView != null) {
			contentView.getLifecycleDelegate().onNear(priority, location);
		}

		for (Overlay overlay : tile.overlays) {
			// Shared overlays receive onNear once per lifecycle round, like in setTileInView.
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				OverlayContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null) {
					contentRef.content.getLifecycleDelegate().onNear(priority, location);
				}

				_previouslyLoadedOverlays.add(overlay);
			}
		}

		registerReadyListeners(tile, location);
	}

	private void setTileFar(Tile tile, WindowLocation location) {
		int priority = location.getSubPriorityWithinWindow();
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) %s: %s (%d)", _article.getId(), _article.getIndex(), tile.index, location, tile.content.uri, priority);

		IContent contentView = _assetViews.get(tile);
		if (contentView != null) {
			contentView.getLifecycleDelegate().onFar(priority, location);
		}

		for (Overlay overlay : tile.overlays) {
			// Shared overlays receive onFar once per lifecycle round.
			if (!_previouslyLoadedOverlays.contains(overlay)) {
				OverlayContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null) {
					contentRef.content.getLifecycleDelegate().onFar(priority, location);
				}

				_previouslyLoadedOverlays.add(overlay);
			}
		}

		registerReadyListeners(tile, location);
	}

	private void setTileExitFar(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ExitFar: %s", _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		// A tile without an entry in the asset map is ignored, so repeated exits do nothing. The
		// ready handler is disabled before the views it watches are removed.
		if (_assetViews.containsKey(tile)) {
			unregisterReadyListeners(tile);

			removeAndUnloadTileAsset(tile);

			for (Overlay overlay : tile.overlays) {
				// Each overlay release decrements its reference count; the view goes only when no
				// other tile still uses it.
				removeAndUnloadOverlay(overlay);
			}

			_loadedTiles.remove(tile.index);
		}
	}

	private void tileImmediateScreenEnter(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateEnter: %s", _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		IContent contentView = _assetViews.get(tile);
		// Only content implementing OnImmediateScreenChangeListener is notified; other content is
		// skipped.
		if (contentView != null && contentView instanceof OnImmediateScreenChangeListener) {
			((OnImmediateScreenChangeListener) contentView).onImmediateScreenEnter();
		}

		for (Overlay overlay : tile.overlays) {
			OverlayContentRef contentRef = _overlayViews.get(overlay);
			if (contentRef != null && contentRef.content instanceof OnImmediateScreenChangeListener) {
				((OnImmediateScreenChangeListener)contentRef.content).onImmediateScreenEnter();
			}
		}
	}

	private void tileImmediateScreenExit(Tile tile) {
		DpsLog.d(DpsLogCategory.CONTENT_LIFECYCLE, "Article (%s|%d) Tile (%d) ImmediateExit: %s", _article.getId(), _article.getIndex(), tile.index, tile.content.uri);

		IContent contentView = _assetViews.get(tile);
		if (contentView != null && contentView instanceof OnImmediateScreenChangeListener) {
			((OnImmediateScreenChangeListener) contentView).onImmediateScreenExit();
		}

		for (Overlay overlay : tile.overlays) {
			OverlayContentRef contentRef = _overlayViews.get(overlay);
			// Mirrors tileImmediateScreenEnter, including the check on the listener interface.
			if (contentRef != null && contentRef.content instanceof OnImmediateScreenChangeListener) {
				((OnImmediateScreenChangeListener)contentRef.content).onImmediateScreenExit();
			}
		}
	}

	/**
	 * Removes all tile assets and overlay views and releases their memory.
	 */
	void unloadAndRemoveAllTiles() {
		_previouslyLoadedOverlays.clear();

		// Keys are copied to an array because setTileExitFar removes entries from _assetViews
		// while the loop runs.
		Tile [] allTiles = new Tile[_assetViews.size()];
		_assetViews.keySet().toArray(allTiles);

		for(Tile tile : allTiles) {
			setTileExitFar(tile);
		}

		// After every tile has exited, all maps should be empty; anything left is logged and
		// cleared, and the remaining ready handlers are disabled so they fire no more callbacks.
		if (!_assetViews.isEmpty() || !_overlayViews.isEmpty() || _loadedTiles.size() != 0 || !_contentReadyHandlers.isEmpty() || !_visibleTiles.isEmpty()) {
			// If there's unexpected content remaining for the article, the controller clean up has failed and content is leaking.
			DpsLog.e(DpsLogCategory.FOLIO_CONTROLLER, "Article controller failed to cleanup and remove all content. %d / %s - %d/%d/%d/%d/%d", _article.getIndex(), _article.getId(), _assetViews.size(), _overlayViews.size(), _loadedTiles.size(), _contentReadyHandlers.size(), _visibleTiles.size());

			_assetViews.clear();
			_overlayViews.clear();
			_loadedTiles.clear();

			for (ContentReadyHandler handler : _contentReadyHandlers.values()) {
				handler.setEnabled(false);
			}
			_contentReadyHandlers.clear();

			_visibleTiles.clear();
		}
	}

	/**
	 * Creates the root asset view for a given tile.
	 */
	private void createAndPlaceTileAsset(Article article, Tile tile) {
		// A null view is stored as well, so the factory is not asked again for this tile.
		if (!_assetViews.containsKey(tile)) {
			IContent contentView = _contentFactory.contentForTile(article, tile, _context);
			_assetViews.put(tile, contentView);

			if (contentView != null) {
				if(!_isHtmlArticle) {
					// Non-HTML views start blocked until the tile's ready handler calls
					// showContent; HTML views are never blocked by this controller.
					contentView.getLifecycleDelegate().addVisibilityBlocker(this);
				}
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s LOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

				View contentAsView = contentView.getView();
				// The accessibility description uses a 1-based page number, so tile index 2 reads
				// as "<title>, <page string> 3", or just "<page string> 3" when the title is
				// empty.
				int spreadPage = tile.index + 1;
				String pageString = _context.getString(R.string.spread_page);
				String articleTitle = _article.getTitle();
				String contentDescription;
				if (articleTitle == null || articleTitle.isEmpty()) {
					contentDescription = pageString + " " + spreadPage;
				} else {
					contentDescription = articleTitle + ", " + pageString + " " + spreadPage;
				}
				contentAsView.setContentDescription(contentDescription);
				RelativeLayout.LayoutParams params;
				if(_scaleHtmlArticlesToFillDimension != null && _isHtmlArticle) {
					params = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
					params.leftMargin = tile.bounds.left;
					params.topMargin = tile.bounds.top;
				} else {
					params = new RelativeLayout.LayoutParams(tile.bounds.width(), tile.bounds.height());
					params.leftMargin = tile.bounds.left;
					params.topMargin = tile.bounds.top;
				}

				// Inserted at child index 0, so the asset sits beneath every overlay.
				_scrollView.addView(contentAsView, 0, params);
				// A tile created while the article is focused is focused at once, since
				// setDistanceFromFocusArticle reached only views that already existed.
				if (_distanceFromFocusArticle == 0 && !contentView.getLifecycleDelegate().isFocused()) {
					contentView.getLifecycleDelegate().onFocus();
				}
			}
		}
	}

	private void removeAndUnloadTileAsset(Tile tile) {
		if (_assetViews.containsKey(tile)) {
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "ARTICLE: %s UNLOADING TILE ASSET: %s", _article.getId(), tile.content.uri);

			IContent contentView = _assetViews.get(tile);
			if (contentView != null) {
				_scrollView.removeView(contentView.getView());
				contentView.getLifecycleDelegate().onExitFar();
			}
			_assetViews.remove(tile);
		}
	}

	/**
	 * Creates the overlay views for a given overlay.
	 *
	 * @param overlay Overlay to create the overlay view for.
	 *
	 * @return Child index of the overlay view, or -1 if no view was placed.
	 */
	private int createAndPlaceOverlay(Article article, Overlay overlay, int newValueBelow) {
		// -1 means append on top; any other value is the child index to insert at.
		if (newValueBelow < -1) {
			throw new IllegalArgumentException("Unsupported z level " + newValueBelow);
		}
		// An overlay already placed by another tile gains a reference, and its current child index
		// is returned so that the next overlay down is inserted beneath it.
		if (_overlayViews.containsKey(overlay)) {
			OverlayContentRef contentRef = _overlayViews.get(overlay);
			contentRef.refCount++;
			newValueBelow = _scrollView.getContentView().indexOfChild(contentRef.content.getView());
		} else {
			Orientation currentOrientation = _folioViewUtils.getCurrentFolioOrientation(_article.getFolio());
			IOverlayView contentView = _overlayFactory.contentForOverlay(_context, _article, overlay, this, currentOrientation);
			// When the factory gives no view, or there are no bounds for the current orientation,
			// nothing is placed and -1 is returned, so the next overlay is appended.
			if(contentView == null) {
				newValueBelow = -1;
			} else {
				Rect overlayBounds = _folioViewUtils.getCurrentOverlayBounds(overlay, _article);
				if(overlayBounds == null) {
					DpsLog.d(DpsLogCategory.FOLIO_VIEW, "Rotation yuck: Skipping overlay %s for orientation %s", overlay.id, currentOrientation.toString());
					newValueBelow = -1;
				} else {
					View contentAsView = contentView.getView();
					contentView.getLifecycleDelegate().addVisibilityBlocker(this);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(overlayBounds.width(), overlayBounds.height());
					params.leftMargin = overlayBounds.left;
					params.topMargin = overlayBounds.top;

					contentAsView.setLayoutParams(params);

					if(newValueBelow == -1) {
						// -1 becomes the current child count, which puts the overlay on top.
						newValueBelow = _scrollView.getContentView().getChildCount();
					}

					_scrollView.addView(contentAsView, newValueBelow);

					if (_distanceFromFocusArticle == 0 && !contentView.getLifecycleDelegate().isFocused()) {
						contentView.getLifecycleDelegate().onFocus();
					}

					OverlayContentRef contentRef = new OverlayContentRef(contentView);
					_overlayViews.put(overlay, contentRef);
				}
			}
		}
		return newValueBelow;
	}

	private void removeAndUnloadOverlay(Overlay overlay) {
		if (_overlayViews.containsKey(overlay)) {
			OverlayContentRef contentRef = _overlayViews.get(overlay);
			// The view is removed, and gets onExitFar, only when its last reference is released.
			contentRef.refCount--;

			if (contentRef.refCount < 1) {
				IOverlayView content = contentRef.content;
				_scrollView.removeView(content.getView());
				_overlayViews.remove(overlay);
				content.getLifecycleDelegate().onExitFar();

			}
		}
	}

	static boolean tilesAreCompatible(Tile tile0, Tile tile1) {
		// Tiles are compatible when their bounds match and, if both have a browse thumbnail, the
		// thumbnails match in size, class and uri; a thumbnail missing on either side is not
		// compared.
		if(!tile0.bounds.equals(tile1.bounds)) {
			return false;
		}

		boolean thumbnailsAreCompatible;
		if(tile0.browseThumbnail == null || tile1.browseThumbnail == null) {
			thumbnailsAreCompatible = true;
		} else {
			thumbnailsAreCompatible = tile0.browseThumbnail.size.equals(tile1.browseThumbnail.size) &&
				tile0.browseThumbnail.getClass().equals(tile1.browseThumbnail.getClass()) &&
				tile0.browseThumbnail.uri.equals(tile1.browseThumbnail.uri);
		}

		return thumbnailsAreCompatible;
	}

	/**
	 * If the content for this tile has not been created yet, then registers a listener for that content and
	 * places it into the map of handlers to be processed.
	 *
	 * @param tile The tile to register listeners for.
	 */
	private void registerReadyListeners(Tile tile, WindowLocation windowLocation) {
		// One handler per tile; it watches the asset and the overlay views that exist at
		// registration time.
		if(!_contentReadyHandlers.containsKey(tile)) {
			IContent assetView = _assetViews.get(tile);

			List<IContent> allContent = new ArrayList<IContent>();

			if (assetView != null) {
				allContent.add(assetView);
			}

			for (Overlay overlay : tile.overlays) {
				OverlayContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null) {
					allContent.add(contentRef.content);
				}
			}

			// The callbacks look up the asset view when they run, not when they are registered.
			ContentReadyHandler.ContentReadyListener contentReadyListener = new ContentReadyHandler.ContentReadyListener() {
				@Override
				public void onShowContent(Object target) {
					Tile tile = (Tile) target;
					IContent assetView = _assetViews.get(tile);

					showContent(tile, assetView);
				}

				@Override
				public void onHideContent(Object target) {
					Tile tile = (Tile) target;
					IContent assetView = _assetViews.get(tile);

					hideContent(tile, assetView);
				}
			};
			// The handler reports once the content reaches the FULL ready state.
			ContentReadyHandler contentReadyHandler = new ContentReadyHandler(tile, allContent, contentReadyListener, IContentLifecycle.ReadyState.FULL, _threadUtils);

			_contentReadyHandlers.put(tile, contentReadyHandler);
		}
	}

	/**
	 * Unregisters any listeners for this tile from the handlers, disables the CRH and removes it from the map.
	 *
	 * @param tile The tile to unregister listeners for.
	 */
	private void unregisterReadyListeners(Tile tile) {
		ContentReadyHandler contentReadyHandler = _contentReadyHandlers.remove(tile);
		if (contentReadyHandler != null) {
			contentReadyHandler.setEnabled(false);
		}
		// Dropping the tile from the visible set makes a later showContent lift the blockers
		// again.
		_visibleTiles.remove(tile);
	}

	/**
	 * Marks the tile visible and removes this controller's visibility blockers from its content.
	 */
	private void showContent(Tile tile, IContent assetView) {
		// Does nothing for a tile that is already visible; HTML assets are skipped because they
		// never got a blocker.
		if (!_visibleTiles.contains(tile)) {
			DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER, "showContent: tile=%d, article=%d", tile.index, _article.getIndex());
			_visibleTiles.add(tile);
			if (assetView != null && !_isHtmlArticle) {
				assetView.getLifecycleDelegate().removeVisibilityBlocker(this);
			}

			for (Overlay overlay : tile.overlays) {
				OverlayContentRef contentRef = _overlayViews.get(overlay);
				if (contentRef != null && contentRef.content != null) {
					contentRef.content.getLifecycleDelegate().removeVisibilityBlocker(this);
				}
			}
		}
	}

	/**
	 * Marks the tile hidden and adds this controller's visibility blockers back to its content.
	 */
	private void hideContent(Tile tile, IContent assetView) {
		if (_visibleTiles.contains(tile)) {
			DpsLog.v(DpsLogCategory.FOLIO_CONTROLLER, "hideContent: tile=%d, article=%d", tile.index, _article.getIndex());
			_visibleTiles.remove(tile);
			if (assetView != null && !_isHtmlArticle) {
				assetView.getLifecycleDelegate().addVisibilityBlocker(this);
			}

			for (Overlay overlay : tile.overlays) {
				OverlayContentRef contentRef = _overlayViews.get(overlay);
				// Overlays with more than one reference are not re-blocked, since another tile is
				// using the same view.
				if (contentRef != null && contentRef.content != null && contentRef.refCount == 1) {
					contentRef.content.getLifecycleDelegate().addVisibilityBlocker(this);
				}
			}
		}
	}

	public View getView() {
		return _scrollView;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void storeDataForOverlay(Overlay overlay, Object data) {
		// Storing null deletes the entry, so a later retrieve returns null.
		if (data != null) {
			_overlayDataStore.put(overlay, data);
		} else {
			_overlayDataStore.remove(overlay);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Object retrieveDataForOverlay(Overlay overlay) {
		return _overlayDataStore.get(overlay);
	}

	private static final class OverlayContentRef {
		/**
		 * Starts at 1 for the tile that created the view; createAndPlaceOverlay increments it and
		 * removeAndUnloadOverlay decrements it.
		 */
		public int refCount = 1;

		public final IOverlayView content;

		OverlayContentRef(IOverlayView content) {
			this.content = content;
		}
	}
}

package jp.co.sylalio.bepal.android.folioview.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.analytics.AnalyticsFolioController;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.content.MediaPlaybackManager;
import jp.co.sylalio.bepal.android.content.MemoryManager;
import jp.co.sylalio.bepal.android.content.delegates.IContentLifecycle;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.folioview.toc.TocListView;
import jp.co.sylalio.bepal.android.folioview.view.FolioDrawerLayout;
import jp.co.sylalio.bepal.android.folioview.view.FolioView;
import jp.co.sylalio.bepal.android.folioview.view.ScrollView2D;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.ScrollPosition;
import jp.co.sylalio.bepal.android.signal.ChangeSignalMessage;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.collection.SignalingArrayList;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.CollectionUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.DpsIterator;
import jp.co.sylalio.bepal.android.utils.concurrent.CalledFromWrongThreadException;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;
import jp.co.sylalio.bepal.android.utils.factories.ViewFactory;

/**
 * Controller for the entire Magazine UI experience.
 */
public class FolioViewController implements ScrollView2D.ScrollListener {

	/**
	 * this is a constant that is used in resource initializations and doesn't change.
	 */
	private static final int WINDOW_LOCATION_LENGTH = WindowLocation.values().length;
	
	/**
	 * the magazine that we're viewing
	 */
	private Folio _folio = null;
	
	/**
	 * Tracks the indices of the articles that are currently visible on
	 * the screen
	 */
	private HashSet<Integer> _lastVisibleWindowSet = new HashSet<Integer>();

	/**
	 * Context used to create the views
	 */
	private Context _context = null;
	
	/**
	 * Provides smooth scrolling
	 */
	private ScrollView2D _scrollView = null;
	
	/**
	 * Scale applied to the folio to fit the view
	 */
	private float _folioScale = 1;
	
	/**
	 * Mark when the lifecycle windows need to be updated again after the current update
	 */
	private boolean _needsLifecycleWindowUpdate = false;
	
	/**
	 * Whether the folio activity is currently paused
	 */
	private boolean _activityPaused = false;

	/**
	 * Change message in scroll position queued while paused
	 */
	private ChangeSignalMessage<ScrollPosition> _scrollChangeWhilePaused = null;

	/**
	 * Scale the content of the HTML articles to fill the viewing area of the screen.
	 */
	private final boolean _scaleHtmlArticlesToFill;
	
	/**
	 * Dimension of the viewing area used when scaling HTML articles to fill
	 */
	private Dimension _scaleHtmlArticlesToFillDimension;

	/**
	 * general mechanism used to flag when to activate and deactivate
	 * different windows
	 */
	private final WindowSize _remainingWindowSize = new WindowSize();
	
	/**
	 * Controller mapped to each window location. It is reset and populated
	 * again on every lifecycle window update.
	 */
	private final ArticleViewController[] _controllerAtWindowLocation = new ArticleViewController[WINDOW_LOCATION_LENGTH];

	/**
	 * Controllers for the articles that have been initialized so far
	 */
	private final SparseArray<ArticleViewController> _loadedArticleControllers;
	
	/**
	 * Controllers that have been disabled, kept so they can be reenabled later
	 */
	private final SparseArray<ArticleViewController> _unloadedArticleControllers;
	
	/**
	 * Drawer layout that houses the table of contents.
	 */
	private final FolioDrawerLayout _drawerLayout;
	
	/**
	 * View for the table of contents link list
	 */
	private final TocListView _tocView;
	
	/**
	 * View for the folio view window
	 */
	private final FolioView _folioView;

    @Inject ViewFactory _viewFactory;

    @Inject ViewControllerFactory _controllerFactory;

    @Inject FolioViewUtils _folioViewUtils;

    @Inject DeviceUtils _deviceUtils;

	@Inject SettingsService _settingsService;
	
	@Inject NavigationController _navController;

	@Inject AnalyticsFolioController _analyticsFolioController;
	
	@Inject ActivityLifecycleService _activityLifecycleService;
	
	@Inject MemoryManager _memoryManager;
	
	@Inject ThreadUtils _threadUtils;
	
	@Inject FolioViewModel _folioViewModel;
	
	@Inject MediaPlaybackManager _mediaManager;
	
	/**
	 * Handler for scroll position changes
	 */
	private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _positionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
		// Pause queueing is handled inside handleScrollPositionChange, so this handler always
		// forwards the message.
		@Override public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
			handleScrollPositionChange(message);
		}
	};
	
	/**
	 * Handler for activity paused.
	 */
	private final Signal.Handler<Activity> _activityPausedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			// Only the folio activity's pause counts. After onDestroy sets _folio to null, pauses
			// are ignored.
			if (activity instanceof FolioActivity && _folio != null) {
				_activityPaused = true;
			}
		}
	};
	
	/**
	 * Handler for activity resumed
	 */
	private final Signal.Handler<Activity> _activityPostResumeHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			if (activity instanceof FolioActivity && _folio != null) {
				// The flag is cleared before replaying, so the queued message is processed here
				// instead of being queued again.
				_activityPaused = false;
				// Only the last message received while paused is replayed. Its own old and new
				// values decide which visibility and focus updates run.
				if(_scrollChangeWhilePaused != null) {
					handleScrollPositionChange(_scrollChangeWhilePaused);
					_scrollChangeWhilePaused = null;
				}
			}
		}
	};

	/**
	 * Handler for activity destroyed
	 */
	private final Signal.Handler<Activity> _activityDestroyedHandler = new Signal.Handler<Activity>() {
		@Override
		public void onDispatch(Activity activity) {
			// This removes every handler that initializeViews added. The scroll position handler
			// is removed in onDestroy instead.
			if (activity instanceof FolioActivity) {
				_activityLifecycleService.getActivityPausedSignal().remove(_activityPausedHandler);
				_activityLifecycleService.getActivityDestroyedSignal().remove(_activityDestroyedHandler);
				_activityLifecycleService.getActivityPostResumedSignal().remove(_activityPostResumeHandler);			
				_memoryManager.getInvalidateReservedMemorySignal().remove(_updateContentLifecycleHandler);
			}
		}
	};

	/**
	 * Update the lifecycle for the content, this changes whether articles are
	 * playing, loading or far.
	 * 
	 * This update step takes the base content lifecycle window defined in WindowLocation 
	 * then the Memory manager will actively change that to a lower state based on how 
	 * much memory reservation it can guarantee.
	 */
	private final Signal.Handler<Void> _updateContentLifecycleHandler = new Signal.Handler<Void>() {
		@Override
		public void onDispatch(Void v) {
			// This always uses the folio's scroll position at dispatch time, not the one current
			// when memory was invalidated.
			updateContentLifecycleWindows(_folio.getScrollPosition());
		}
	};
	
	/**
	 * Constructor
	 * @param folio objects to bind as data to this view
	 * @param context that was passed on usually from the activity
	 */
	FolioViewController(final Folio folio, final Context context) {
		super();
		
		// Both arguments are checked before injection, so a bad call fails before the object graph
		// is touched.
		if(folio == null) throw new IllegalArgumentException("Folio must not be null.");
		if(context == null) throw new IllegalArgumentException("Context must not be null.");
		
		// Injection must come first, because getScaleHtmlArticlesToFill reads _settingsService and
		// the views below come from _viewFactory.
		MainApplication.getApplication().getApplicationGraph().inject(this);
		
		_context = context;
		_folio = folio;
		
		// The setting is read once, so changing it later does not affect this controller.
		_scaleHtmlArticlesToFill = getScaleHtmlArticlesToFill();
		
		_loadedArticleControllers = new SparseArray<ArticleViewController>();
		_unloadedArticleControllers = new SparseArray<ArticleViewController>();
		
		_drawerLayout = _viewFactory.createFolioView(_context);
		_tocView = (TocListView) _drawerLayout.findViewById(R.id.drawer_list);
		_folioView = (FolioView) _drawerLayout.findViewById(R.id.folio_view);
	
		// The scroll view is built only once the folio view has a size, because the folio scale is
		// derived from it.
		_folioView.setOnSizeChangedListener(new FolioView.OnSizeChangedListener() {
			@Override
			public void onSizeChanged(int w, int h) {
				initializeViews(w, h);
			}
		});
	
		// This handler stays registered until onDestroy, independent of the activity lifecycle
		// handlers.
		_folio.getScrollPositionChangedSignal().add(_positionChangedHandler);
	}

	private void initializeViews(final int w, final int h) {
		// Only the first size change builds the scroll view and registers handlers. Later changes
		// only log, and the original scale and layout stay.
		if(_scrollView == null) {
			//Initialize the scroll view
			_scrollView = _viewFactory.createScrollView(_context);
			_scrollView.addScrollListener(FolioViewController.this);
			_scrollView.setHorizontalOverscrollType(ScrollView2D.OverscrollType.NONE);
			_scrollView.setScalingEnabled(false);
			_scrollView.setDoubletapEnabled(false);
			// Index 0 puts the scroll view beneath any other children of the folio view.
			_folioView.addView(_scrollView, 0);
			
			// This must run before scrolling or setting the folio position, because it sets the
			// scaling factor and content size the scroll view uses.
			layoutFolioScrollView(w, h);
			
			if(_folio.getScrollPosition().equals(ScrollPosition.BEGINNING)) {
				//Initial scroll position is the beginning. Folio position needs to be updated to the currently displayed article.
				if(_folio.isRightBinding()){
					// For right-binding folios the beginning is the last article in the list. An
					// empty article list throws here and in the else branch.
					Article lastArticle = _folio.getArticles().get(_folio.getArticles().size() - 1); 
					_navController.setFolioPosition(lastArticle);
				}else{
					_navController.setFolioPosition(_folio.getArticles().get(0));
				}
			} else {
				scrollToCurrentPosition();
			}
			
			//Add listeners
			_activityLifecycleService.getActivityPausedSignal().add(_activityPausedHandler);
			_activityLifecycleService.getActivityDestroyedSignal().add(_activityDestroyedHandler);
			_activityLifecycleService.getActivityPostResumedSignal().add(_activityPostResumeHandler);
			_memoryManager.getInvalidateReservedMemorySignal().add(_updateContentLifecycleHandler);
			
			// This is called after the handlers above are added, so any signal it raises reaches
			// this controller.
			_memoryManager.onLifecycleWindowsInvalidated();
			
		} else {
			DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Rotation yuck: Reinitializing FolioViewController. This isn't officially supported and may cause problems.");
		}
	}
	
	/**
	 * handle the ScrollPositionChanged Event
	 */
	private void handleScrollPositionChange(final ChangeSignalMessage<ScrollPosition> message) {
		// Each message received while paused replaces the previous one.
		if(_activityPaused) {
			//Queue up a scroll change if we're paused
			_scrollChangeWhilePaused = message;
		} else {
			final ScrollPosition oldScrollPosition = message.getOldValue();
			final ScrollPosition newScrollPosition = message.getNewValue();
			
			// Visibility is recomputed only when the visible span changes. A scroll within the
			// same first and last index skips it.
			if(oldScrollPosition.getFirstIndex() != newScrollPosition.getFirstIndex()
					|| oldScrollPosition.getLastIndex() != newScrollPosition.getLastIndex()) {
				handleImmediateVisibilityChange(newScrollPosition);
			}
			
			// A focus change notifies media playback and also requests a new lifecycle window
			// pass.
			if(oldScrollPosition.getFocusIndex() != newScrollPosition.getFocusIndex()) {
				_mediaManager.onFocusArticleChanged();
				//Focus index has changed. Update the lifecycle windows.
				_memoryManager.onLifecycleWindowsInvalidated();
			}
			
			// Messages sent by this controller come from onScrollChanged, where the scroll view
			// already shows the position. Any other sender needs a jump.
			if(message.getSender() != this) {
				//Change is not from ScrollView2D. Cancel any running animations and jump to the current position.
				_scrollView.finishAnimation();
				scrollToCurrentPosition();
			}
		}
	}
	
	/**
	 * Layout the scrollview containing the articles based on the screen size
	 * @param screenWidth
	 * @param screenHeight
	 */
	private void layoutFolioScrollView(final int screenWidth, final int screenHeight) {
		
		final Dimension folioDimensions;
		
		// In fill mode the folio takes the screen size and is drawn at scale 1.
		if(_scaleHtmlArticlesToFill) {
			//Use the display size for the horizontal pagination
			_scaleHtmlArticlesToFillDimension = new Dimension(screenWidth, screenHeight);
			
			//Set the screen dimensions in the model.
			_folio.setScaleHtmlArticlesToFillDimension(_scaleHtmlArticlesToFillDimension);
			
			folioDimensions = _scaleHtmlArticlesToFillDimension;
		} else {
			folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
		}
		
		final int unscaledFolioWidth = folioDimensions.width;
		final int unscaledFolioHeight = folioDimensions.height;
		final float scaleUpFoliosMaximum = getScaleUpFoliosMaximum();
		final float scaleFitToViewWidth = (float) screenWidth/ (float) folioDimensions.width;
		final float scaleFitToViewHeight = (float) screenHeight / (float) folioDimensions.height;

		//Want to use the minimum value here so that the whole folio is visible.
		if(_scaleHtmlArticlesToFill) {
			_folioScale = 1.0f;
		} else {
			// This is the largest scale that fits both axes, capped by the configured maximum.
			// Example: screen 1200x1920, folio 768x1024 gives 1.5625 and 1.875; with a maximum of
			// 1 the scale is 1, with 2 it is 1.5625.
			_folioScale = Math.min(Math.min(scaleFitToViewWidth, scaleFitToViewHeight),scaleUpFoliosMaximum);
		}
		
		//Store current scale in the model so that other parts of the application can use that value.
		_folioViewModel.setCurrentFolioAnchorScale(_folioScale);
		
		// Rounded to whole pixels, for example 1.5625 * 768 = 1200.
		final int scaledUpFolioWidth = Math.round(_folioScale * folioDimensions.width);
		final int scaledUpFolioHeight = Math.round(_folioScale * folioDimensions.height);
		_scrollView.setScalingFactor(_folioScale, _folioScale, new Rect(0, 0, scaledUpFolioWidth, scaledUpFolioHeight), true);

		//The scroll view is centered and sized to the scaled folio
		final int folioLayoutWidth = scaledUpFolioWidth;
		// The scroll view is one scaled page in size and centred, so any spare space is split
		// evenly on both sides.
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(folioLayoutWidth, scaledUpFolioHeight, Gravity.CENTER);
		_scrollView.setLayoutParams(lp);

		final int articleCount = _folio.getArticles().size();
		// The content is one row of articleCount pages, each of unscaled folio width and height.
		// Snapping applies only horizontally.
		_scrollView.setDimensionsOfScrollableContent(ScrollView2D.SnappingType.HORIZONTAL_ONLY, unscaledFolioWidth, articleCount, unscaledFolioHeight, 1);
	}

	/**
	 * Used to cache whether we should scale html articles to fill the screen.
	 */
	private boolean getScaleHtmlArticlesToFill() {
		// A missing setting means false.
		Boolean scaleHtmlArticlesToFill = _settingsService.getBoolean("ScaleHtmlArticlesToFill");
		if(scaleHtmlArticlesToFill == null){
			scaleHtmlArticlesToFill = false;
		}
		return scaleHtmlArticlesToFill.booleanValue();
	}
	
	private float getScaleUpFoliosMaximum() {
		// A missing setting means 1.
		Float scaleUp = _settingsService.getFloat("ScaleUpFoliosMaximum");
		if(scaleUp == null){
			scaleUp = new Float(1);
		}
		float returnValue = scaleUp.floatValue();
		// Values below 1 are raised to 1, so this cap only ever limits upscaling and never stops a
		// folio shrinking to fit.
		return Math.max(returnValue, 1); 
	}
	
	/**
	 * @param scrollPosition the current scroll position, whose focus index is the focused article.
	 */
	private void updateContentLifecycleWindows(final ScrollPosition scrollPosition) {
		// The controller maps and views used below are not synchronized, so this must run on the
		// main thread.
		if(!_threadUtils.isMainThread()) throw new CalledFromWrongThreadException("Must update content windows on the ui thread");

		// This is a re-entrancy guard. A request that arrives during an active memory pass only
		// sets a flag, and the pass is repeated once it ends.
		if(!_memoryManager.isMemoryPassActive()) {
		
			//Start the memory pass so we can track memory estimates.
			_memoryManager.startMemoryPass();
	
			//Reset the available window locations
			_remainingWindowSize.setLocationsToInitialValues();
	
			//clear all record of which window we are interested in mapping to
			//article controllers. We want to update the lifecycle of all those
			//nicely
			for(int i = 0; i < _controllerAtWindowLocation.length; i++) _controllerAtWindowLocation[i] = null;
	
			//All the controllers that were enabled from the beginning. We will disable these when appropriate.
			Set<ArticleViewController> oldControllers = CollectionUtils.sparseArrayToSet(_loadedArticleControllers);
			
			//Set of active controllers (controllers that were used in updating the lifecycle windows.)
			Set<ArticleViewController> activeControllers = new HashSet<ArticleViewController>();
			
			SignalingArrayList<Article> articleList = _folio.getArticles();
			
			final int focusIndex = scrollPosition.getFocusIndex();
			
			int mostPositiveVisitedIndex = focusIndex;
			int mostNegativeVisitedIndex = focusIndex;
			
			//Iterate over Articles
			final DpsIterator<Article> articleIterator = new DpsIterator<Article>(articleList, focusIndex, DpsIterator.TraversalType.OUTWARD_HIGH_INDEX_FIRST, false);
			while(articleIterator.hasNext()) {
				final int index = articleIterator.getIndexOfNextItem();
				
				//Track most positive and most negative visited indices
				if(index > focusIndex) {
					// These record the furthest index reached on each side. They decide below
					// whether the other side still has articles left to visit.
					mostPositiveVisitedIndex = index;
				} else if (index < focusIndex) {
					mostNegativeVisitedIndex = index;
				}

				final Article article = articleIterator.next();
				
				boolean proceed = false;;
				// An article on a side with no windows left is skipped, but the loop continues
				// because the other side may still have windows.
				if(index > focusIndex && !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
					//Dont proceed with an index that is higher than the focusIndex if there are no more open right side windows
				} else if (index < focusIndex && !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
					//Dont proceed with an index that is lower than the focusIndex if there are no more open left side windows
				} else {
					proceed = true;
				}
				
				if(proceed) {
					final int distanceFromFocusArticle;
					
					if(_folio.isRightBinding()){
						// Right-binding folios count distance on reversed indices. For example,
						// with 10 articles, article index 7 and focus 2 give (10 - 7 - 1) - 2 = 0.
						distanceFromFocusArticle = ((articleList.size() - article.getIndex()) - 1) - focusIndex;
					}else{
						distanceFromFocusArticle = article.getIndex() - focusIndex;
					}
					
					
					final ArticleViewController controller = getArticleController(article, index, distanceFromFocusArticle, (distanceFromFocusArticle == 0));
					
					//set the controller as active
					oldControllers.remove(controller);
					
					// The controller's window size is refilled on every pass from the locations
					// still remaining.
					final WindowSize windowSize = controller.getWindowSize();
					if(index == focusIndex) {
						
						// The focus article may take any remaining location and always gets
						// IN_VIEW. Neighbours take only the locations on their own side.
						windowSize.copyEnabledWindowLocations(_remainingWindowSize);
						windowSize.setCenterLocation(WindowLocation.IN_VIEW);
						
					} else if(index > focusIndex) {
						//To the right of the centered view
						windowSize.copyEnabledRightWindowLocations(_remainingWindowSize);
					} else {
						//To the left of the centered view
						windowSize.copyEnabledLeftWindowLocations(_remainingWindowSize);
					}
				
					controller.updateWindowSize(windowSize);
				
					//we used up these spots. Okay now consider them not on the list
					//available for other views
					_remainingWindowSize.disableFrom(windowSize);
	
					//associate this controller with it's window locations.
					for(WindowLocation location : WindowLocation.values()) {
						if(windowSize.get(location)) {
							final int arrayIndex = location.ordinal();
							// Each window location maps to at most one controller. A second claim
							// means a location was handed out twice.
							if(_controllerAtWindowLocation[arrayIndex] != null) {
								//Should never get here. Controllers should be mapped out by WindowSize properly.
								throw new IllegalStateException("Article controller was not null at location " + location);
							}
							_controllerAtWindowLocation[arrayIndex] = controller;
							activeControllers.add(controller);
						}
					}
				
					//if we've used all of our resources, stop looping
					if(index == focusIndex) {
						// The focus article used every location, so no neighbour can get one.
						if(!_remainingWindowSize.containsEnabledWindowLocation()) break;
					} else if(index > focusIndex) {
						//If we've used all of our positive side resources and we don't have any negative side resources available, stop going in the positive direction
						if(!_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
							// With the right side full, the loop continues only if the left side
							// has windows and articles below index 0 remain unvisited.
							if(mostNegativeVisitedIndex <= 0 || !_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
								break;
							}
						}
					} else {
						//If we've used all of our negative side resources and we don't have any positive side resources available, stop going in the negative direction
						if(!_remainingWindowSize.containsEnabledLeftSideWindowLocation()) {
							// With the left side full, the loop continues only if the right side
							// has windows and the last article has not been visited yet.
							if(mostPositiveVisitedIndex >= (articleList.size() - 1) || !_remainingWindowSize.containsEnabledRightSideWindowLocation()) {
								break;
							}
						}
					}
				}
			}
			
			//Disable the remaining old controllers.
			for(ArticleViewController controller : oldControllers) {
				// Controllers that were loaded but not picked in this pass move to the unloaded
				// map, where they are kept for reuse.
				disableArticleController(controller);
			}
	
			//INITIALIZATION LOOP
			//Needs to be done in a loop, so one controller doesn't scale the first articles loaded from the cache before another controller has invalidated it.
			for(ArticleViewController updateController : activeControllers) {
				updateController.onLifecycleUpdateStarting();
			}
			
			//UPDATE LOOP
			//once we've gone through all the controllers, then we can update
			for(ArticleViewController updateController : activeControllers) {
				final int distanceFromFocusArticle = updateController.getIndex() - focusIndex;
				updateController.setDistanceFromFocusArticle(distanceFromFocusArticle, (distanceFromFocusArticle == 0));
				if(distanceFromFocusArticle != 0) {
					updateController.setArticleScaleToDefault();
				}
			}
			
			//Now update the lifecycle on the estimate of controller memory usage.
			int windowIndex = 0;
			// Locations are checked in WindowLocation declaration order, so earlier locations get
			// memory first. On the first location that does not fit, windowIndex stays pointing at
			// it.
			for(WindowLocation location : WindowLocation.values()) {
				ArticleViewController controller = _controllerAtWindowLocation[windowIndex];
				if(controller != null) {
					boolean allFit = controller.addMemoryEstimate(location);
					if(!allFit) {
						//The memory estimates for all of the previous windows adds up to the maximum. 
						//We will need to set all further windows to FAR.
						DpsLog.w(DpsLogCategory.MEMORY, "Unable to fit all content within the memory estimates. " +
								"Setting FAR on all remaining content starting with window location %s", location);
						break;
					}
				}
				windowIndex++;
			}
			
			//Set all of the windows that were not able to fit into the memory manager's estimate to FAR.
			for(int i = windowIndex; i < WINDOW_LOCATION_LENGTH; i++) {
				final ArticleViewController controller = _controllerAtWindowLocation[i];
				if(controller != null) {
					WindowLocation location = WindowLocation.values()[i];
					controller.setContentLifecycle(location, IContentLifecycle.LifecycleState.FAR);
				}
			}
			
			//Apply the updates to the controller along the windows that could fit into the memory manager's estimate.
			for(int i = 0; i < windowIndex; i++) {
				final ArticleViewController controller = _controllerAtWindowLocation[i];
				if(controller != null) {
					WindowLocation location = WindowLocation.values()[i];
					controller.setContentLifecycle(location, location.getLifecycleState());
				}
			}
			
			//End the memory pass.
			_memoryManager.endMemoryPass();
			
			// The memory pass has ended, so the guard no longer blocks this repeat, which uses the
			// latest scroll position.
			if(_needsLifecycleWindowUpdate) {
				//If the lifecycle windows need to be updated again start over.
				_needsLifecycleWindowUpdate = false;
				DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Lifecycle windows changed during current lifecycle window update. Changing windows again.");
				updateContentLifecycleWindows(_folio.getScrollPosition());
			}
		} else {
			// The request is deferred, not dropped.
			_needsLifecycleWindowUpdate = true;
		}
	}

	/**
	 * Article Controllers have an immediate visibility notion. This lets
	 * them know when they are actually visible on the screen, even if only
	 * briefly while scrolling.
	 * 
	 * @param scrollPosition
	 */
	private void handleImmediateVisibilityChange(final ScrollPosition scrollPosition) {
		// A fresh set is swapped in. Indices left in the old set after the loop were visible
		// before but are not now.
		Set<Integer> oldVisibleWindows = _lastVisibleWindowSet;
		_lastVisibleWindowSet = new HashSet<Integer>();
		
		//Set visibility on all the currently visible views.
		for(int index = scrollPosition.getFirstIndex(); index <= scrollPosition.getLastIndex(); index++) {
			Article article = _folio.getArticles().get(index);
			// This also creates or re-enables controllers for visible articles outside the
			// lifecycle windows.
			ArticleViewController controller = getArticleController(article, index, index - scrollPosition.getFocusIndex(), true);
			
			controller.setImmediateVisibility(true);
			
			oldVisibleWindows.remove(index);
			_lastVisibleWindowSet.add(index);
		}
		
		//Change the visibility on the views that were visible previously but may no longer be visible.
		for(Integer windowIndex : oldVisibleWindows) {
			// Only loaded controllers are hidden. A controller disabled since it was last visible
			// is skipped.
			ArticleViewController controller = _loadedArticleControllers.get(windowIndex);
			if(controller != null) {
				controller.setImmediateVisibility(false);
			}
		}
	}

	@Override
	public void onScrollChanged(View view, int l, int t, int oldl, int oldt) {
		int left = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.LEFT);
		int right = _scrollView.getChunkIndex(ScrollView2D.ViewportRegion.RIGHT);
		int focus = _folio.getScrollPosition().getFocusIndex();
		// Focus moves only once the viewport has left it entirely. Example with focus 3: chunks
		// 4–5 give 4, chunks 1–2 give 2, and chunks 2–4 keep 3.
		if(left >= focus && right > focus) {
			focus = left;
		} else if (left < focus && right <= focus) {
			focus = right;
		}
		// This controller is the sender, so handleScrollPositionChange does not jump the scroll
		// view back.
		_folio.setScrollPosition(new ScrollPosition(l, left, right, focus), this, false);
	}
	
	public View getView() {
		return _drawerLayout;
	}

	/**
	 * On destroy.
	 */
	public void onDestroy() {
		
		//remove the signal handler
		if(_folio != null) {
			_folio.getScrollPositionChangedSignal().remove(_positionChangedHandler);
			// With _folio null, the activity pause and resume handlers ignore later events.
			_folio = null;
		}
	
		if(_tocView != null) {
			_tocView.onDestroy();
		}

		//Because this is on the UI thread, we don't have to worry
		//about the _articleControllers changing. We also don't 
		//have to worry about the controllers changing the lifecycle.
		SparseArray<ArticleViewController> copyArray = _loadedArticleControllers.clone();
		
		//Destroy all the views and set their visibility and
		//current lifecycle
		int size = copyArray.size();
		for(int i = 0; i < size; i++) {
			ArticleViewController controller = copyArray.valueAt(i);
			disableArticleController(controller);
		}

		//destroy the copy array as well
		copyArray.clear();
		
		//notify analytics controller of removing a folio
		_analyticsFolioController.notifyOfRemovingFolio();
	}
	
	/**
	 * Removes the controller's content, disables it and moves it
	 * to the unloaded controllers
	 * @param controller
	 */
	private void disableArticleController(ArticleViewController controller) {
		// The loaded and unloaded maps must stay disjoint. This throws if the index is not loaded
		// or is already unloaded.
		controller.removeContentAndDisableController();
		
		int index = controller.getIndex();
		
		if(_loadedArticleControllers.get(index) == null) {
			throw new IllegalStateException("Cannot remove article at index " + index + ". Controller not found.");
		} else {
			_loadedArticleControllers.remove(index);
		}
		
		if(_unloadedArticleControllers.get(index) != null) {
			//This should never happen. We've made a search for the controller.
			throw new IllegalStateException("We already created a controller for article with index " + index);
		} else {
			_unloadedArticleControllers.put(index, controller);
		}
	}

	/**
	 * Get a controller for the article at the given index.
	 * @param article the article at the given index
	 * @param index the index of the article
	 * @param distanceFromFocusArticle distance of this Article from the focused one.
	 * @param isFocusArticle whether this Article is the focused one.
	 * @return an ArticleViewController for the article at the given index
	 */
	private ArticleViewController getArticleController(Article article ,int index, int distanceFromFocusArticle, boolean isFocusArticle) {
		
		// Lookup order is the loaded map, then the unloaded map (re-enabled), and otherwise a new
		// controller is created.
		ArticleViewController controller = _loadedArticleControllers.get(index);

		if(controller == null) {
			controller = _unloadedArticleControllers.get(index);
			
			if(controller == null) {
				//Create the controller.
				DpsLog.d(DpsLogCategory.FOLIO_CONTROLLER, "Creating article controller (%d): %s", index, article.getId());
				controller = _controllerFactory.createArticleController(article, index, _context, distanceFromFocusArticle, isFocusArticle, _folioScale, _scaleHtmlArticlesToFill ? _scaleHtmlArticlesToFillDimension : null);
                Dimension folioDimension = _folioViewUtils.getCurrentFolioDimensions(_folio);
				
				RelativeLayout.LayoutParams lp;
				if(_scaleHtmlArticlesToFill){
					lp = new RelativeLayout.LayoutParams(_scaleHtmlArticlesToFillDimension.width, _scaleHtmlArticlesToFillDimension.height);
					// Pages sit side by side at index times page width. For example, width 768 and
					// index 3 give 2304, matching scrollToCurrentPosition.
					lp.leftMargin = index * _scaleHtmlArticlesToFillDimension.width;
				} else{
					lp = new RelativeLayout.LayoutParams(folioDimension.width, folioDimension.height);
					lp.leftMargin = index * folioDimension.width; 
				}
				
				View controllerView = controller.getView();
				// The view id is the article index.
				controllerView.setId(index);
				_scrollView.addView(controller.getView(), lp);
				// A new controller receives its distance in the factory call. A re-enabled one
				// gets it through setDistanceFromFocusArticle below.
				updateFlattenedArticlePosition(controller, distanceFromFocusArticle);
			} else {
				//Reenable the controller.
				_unloadedArticleControllers.remove(index);				
				controller.enableController();
				updateFlattenedArticlePosition(controller, distanceFromFocusArticle);
				controller.setDistanceFromFocusArticle(distanceFromFocusArticle, isFocusArticle);
			}
			_loadedArticleControllers.put(index, controller);
		} else {
			updateFlattenedArticlePosition(controller, distanceFromFocusArticle);
		}
		return controller;
	}

	/**
	 * Update the position of horizontally laid out articles that are not the focus article
	 * @param controller that is being updated
	 * @param distanceFromFocusArticle the position of the article relative to the focus article
	 */
	private void updateFlattenedArticlePosition(ArticleViewController controller, int distanceFromFocusArticle) {
		// The focus article is skipped. Horizontal neighbours are set to the edge facing the
		// focus: LAST for earlier articles and FIRST for later ones.
		if(distanceFromFocusArticle != 0) { //article is not the focus article
			Article article = controller.getArticle();
			
			if(distanceFromFocusArticle < 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
				//Last position of the article is in an earlier folio article
				_navController.setArticlePosition(article, NavigationController.ArticleBoundary.LAST);
			} else if (distanceFromFocusArticle > 0 && _folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
				//First position of the article is in a later folio article
				_navController.setArticlePosition(article, NavigationController.ArticleBoundary.FIRST);
			} else {
				//Position of the article after the scroll position changed does not affect the current folio position in the application
			}
		}
	}
	
	/**
	 * Scroll the scroll view to make the currently visible article fill the screen
	 */
	private void scrollToCurrentPosition() {
		final int unscaledFolioWidth = _folioViewUtils.getCurrentFolioDimensions(_folio).width;
		
		final int currentFocusIndex = _folio.getScrollPosition().getFocusIndex();
		// Example: width 768 and focus 4 give 3072, in unscaled units.
		final int scrollX = unscaledFolioWidth * currentFocusIndex;
		_scrollView.scrollToScaledPosition(scrollX, 0);
	}
}

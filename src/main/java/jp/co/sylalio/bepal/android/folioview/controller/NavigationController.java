package jp.co.sylalio.bepal.android.folioview.controller;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.InAppBrowserActivity;
import jp.co.sylalio.bepal.android.LibraryActivity;
import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.Tile;
import jp.co.sylalio.bepal.android.folioview.FolioActivity;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.ScrollPosition;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.collection.SignalingList;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;

/**
 * Navigation controller for a specific folio model.
 **/
@Singleton
public class NavigationController {
	
	public enum ArticleBoundary {
		FIRST,
		LAST
	}
	
	public enum SetFolioPositionOptions {
		NONE,
		RESET_ARTICLE_POSITION
	}
	
	@Inject
	FolioViewUtils _folioViewUtils;
	
	@Inject
	FolioViewModel _folioViewModel;
	@Inject
	ViewControllerFactory _controllerFactory;
	@Inject
	ExternalIntentHandler _externalIntentHandler;
	
	private volatile Folio _folio = null;
	private volatile FolioBackStackManager _backStackManager = null;
	
	@Inject
	public NavigationController() {
	}

	/**
	 * Must be called before any method that runs verifyInitialized(), which throws
	 * IllegalStateException while no folio is set.
	 */
	public void setCurrentFolio(Folio folio) {
		_folio = folio;
		
		// Each folio gets its own back stack manager, so the back-navigation calls and signals
		// below refer to the folio set most recently.
		_backStackManager = _controllerFactory.createBackStackManager(_folio);
	}
		
	/**
	 * Set the position within the article to the specified boundary.
	 * 
	 * @param article
	 *            Article for which to set the position, which must not be null.
	 * @param boundary
	 *            Desired boundary to which we want to move; may not be null.
	 * @param scrollPositionOptions
	 *            Option to use when scrolling.  Ex: reset scale when the view reloads
	 */
	public void setArticlePosition(Article article, final ArticleBoundary boundary, ScrollPosition.ScrollPositionOptions scrollPositionOptions) {
		verifyInitialized();
		if (boundary == null) {
			throw new IllegalArgumentException("boundary argument should not be null.");
		}
		if (article == null) {
			throw new IllegalArgumentException("article argument should not be null.");
		}
		
		// A null tile list means the article has no layout for the current orientation.
		final List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
		
		if (tiles == null) {
			// article is not displayable
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article %s.", article.getId());
			return;
		}
		
		// FIRST maps to tile 0 and LAST to the last tile. For an empty tile list LAST gives -1,
		// which getOffsetForTileIndex rejects by returning -1.
		final int tileIndex = (boundary == ArticleBoundary.FIRST) ? 0 : (tiles.size() - 1);
		final int offset = getOffsetForTileIndex(article, tileIndex);
		if (offset < 0)
			return; // article is not displayable?
		// Offset, focus, first and last index all point at the single target tile.
		ScrollPosition scrollPosition = new ScrollPosition(offset, tileIndex, tileIndex, tileIndex);
		scrollPosition.setOptions(scrollPositionOptions);
		article.setScrollPosition(scrollPosition, this, true);
	}
	
	public void setArticlePosition(Article article, final ArticleBoundary boundary) {
		setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
	}
	
	/**
	 * Sets the position within the article to the specified page number, with an
	 * optional flip on the page number for horizontal layouts.
	 * 
	 * @param articleIndex
	 *            Index of the article for which to set the position.
	 * @param page
	 *            Zero-based page number to which we want to navigate.  Values less than 0 will be ignored.
	 * @param flipForRightBinding
	 * 			  If true, the page number is counted from the end when the article layout is horizontal.
	 */
	public void setArticlePosition(int articleIndex, double page, boolean flipForRightBinding) {
		verifyInitialized();
		// The page may be fractional. Its integer part selects the tile and its fractional part is
		// a proportional offset into that tile.
		if (page < 0) {
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", page, articleIndex);
		} else if (!isArticleIndexValid(articleIndex)) {
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to invalid article index %s.", articleIndex);
		} else {
			final Article article = _folio.getArticles().get(articleIndex);
			
			final List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
			
			if (tiles == null) {
				// article is not displayable
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to navigate to find tiles for current orientation in article index %s.", articleIndex);
			} else if (page >= tiles.size()) {
				// page is out of range
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to navigate to page %f in article index %s.", page, articleIndex);
			} else {
				
				if (flipForRightBinding) {
					LayoutType layoutType = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null);
					if (layoutType == LayoutType.HORIZONTAL) {
						// Counts from the other end. For example, 5 tiles and page 1 gives page 3.
						page = Math.max(0, tiles.size() - page - 1); 
					}
				}
				
				// Example: page 2.5 on a horizontal tile with left 2000 and width 800 gives tile 2
				// and offset 2000 + round(0.5 * 800) = 2400.
				double integralPage = Math.floor(page);
				double extra = page - integralPage;
				Rect tileBounds = tiles.get((int) integralPage).bounds;
				int offset;
				if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
					offset = tileBounds.left + (int) Math.round(extra * tileBounds.width());
				} else {
					offset = tileBounds.top + (int) Math.round(extra * tileBounds.height());
				}
				// The cast truncates toward zero, which equals the floor for the non-negative
				// pages accepted above.
				ScrollPosition scrollPosition = new ScrollPosition(offset, (int) page, (int) page, (int) page);
				scrollPosition.setOptions(ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
				article.setScrollPosition(scrollPosition, this, true);
			}
		}
	}
	
	/**
	 * Sets the folio position to the specified article without resetting
	 * the position within the article.
	 * 
	 * @param article
	 *            Article to use; must not be null.
	 */
	public void setFolioPosition(Article article) {
		setFolioPosition(article, SetFolioPositionOptions.NONE);
	}
	
	/**
	 * If the article id is not in the folio, the index is -1 and the call below ignores it.
	 */
	public void setFolioPosition(Article article, SetFolioPositionOptions options) {
		verifyInitialized();
		int articleIndex = getArticleIndexById(_folio, article.getId());
		setFolioPosition(articleIndex, options);
	}
	
	/**
	 * Sets the folio position to the specified article index, optionally setting
	 * the position within the article to be the beginning (ordering dependent
	 * on current folio direction, as long as it is horizontal layout).
	 * 
	 * @param articleIndex
	 *            Index of the article to use; out-of-range indexes are ignored.
	 * @param options
	 *            If RESET_ARTICLE_POSITION, then the article position will be reset to the
	 *            beginning or end depending on folio directionality;
	 *            otherwise, the position within the article is not reset.
	 */	
	public void setFolioPosition(int articleIndex, SetFolioPositionOptions options) {
		verifyInitialized();
		// Out-of-range indexes, including -1 from a failed id lookup, are ignored without logging.
		if ((articleIndex >= 0) && (articleIndex < _folio.getArticles().size())) {
			Article article = _folio.getArticles().get(articleIndex);
			// For right-bound horizontal articles the reading start is the last tile, so LAST is
			// used there.
			if (options == SetFolioPositionOptions.RESET_ARTICLE_POSITION) {
				setArticlePosition(article, (isFlattenedAndRightBinding(article)) ?
						ArticleBoundary.LAST :
						ArticleBoundary.FIRST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
			}
			
			Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);
			// Folio scroll offset is article index times folio width. For example, index 3 with
			// width 768 gives 2304.
			int position = articleIndex * folioDimensions.width;
		
			_folio.setScrollPosition(new ScrollPosition(position, articleIndex, articleIndex, articleIndex), this, true);
		}
	}
	
	/**
	 * Handle a "navto:" URI.
	 * 
	 * The authority is either an article id or "relative".
	 * 
	 * For "relative", the single path segment is one of: a page number,
	 * "first", "last", "next", "previous", "current" or "reset".
	 *   
	 * Values allowed for the FRAGMENT of the uri:
	 * - first
	 * - last
	 * - [page number]
	 * - next (only with "current")
	 * - previous (only with "current")
	 */
	public void handleNavToUri(Uri uri) {
		verifyInitialized();
		// The scheme comparison ignores case.
		if (! "navto".equalsIgnoreCase(uri.getScheme())) {
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a navto: %s", uri);
			return;
		}
		
		final String authority = uri.getAuthority();
		// The lookup runs for every authority. For "relative" or an unknown id it yields -1, so
		// the fallthrough at the end does nothing.
		int articleIndex = getArticleIndexById(_folio, authority);
		List<String> pathSegments = uri.getPathSegments();
		String fragment = uri.getFragment();
		
		// "relative" with no path segment is not handled here and falls through to the article-id
		// handling below.
		if ( ("relative".equalsIgnoreCase(authority)) && 
			 (pathSegments != null && !pathSegments.isEmpty()) ) {
			// each recognized qualifier is handled and returns early; anything else is logged as unrecognized
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO ", uri);
			if (pathSegments.size() != 1) {
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifierSeqments not equals 1", uri, pathSegments.size());
				return;
			}
			String qualifier = pathSegments.get(0);
			DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO qualifier [%s]", uri, qualifier);
			
			// Focus index of the folio scroll position, in article index order.
			int currentFolioPos = _folio.getScrollPosition().getFocusIndex();
			
			if (qualifier.equalsIgnoreCase("first")) {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_FIRST [%s]", uri, qualifier);
				int targetIndex = 0;
				
				// For right-bound folios the first article in reading order has the highest index.
				if (_folio.isRightBinding()) { 
					targetIndex = _folio.getArticles().size() - 1; 
				}
				// Nothing happens when the target is already focused; the fragment is then ignored
				// as well.
				if (targetIndex != currentFolioPos) {
					handleFragments(fragment, targetIndex);
					setFolioPosition(targetIndex, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
				}
				return;
			} else if (qualifier.equalsIgnoreCase("last")) {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_LAST [%s]", uri, qualifier);
				int targetIndex = _folio.getArticles().size() - 1;
				
				if (_folio.isRightBinding()) {
					targetIndex = 0; 
				} 
				
				if (targetIndex != currentFolioPos) {
					handleFragments(fragment, targetIndex);
					setFolioPosition(targetIndex, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
				}
				
				return;
			} else if (qualifier.equalsIgnoreCase("next")) {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_NEXT [%s] currentFolioPos [%s]", uri, qualifier, _folio.getScrollPosition().getFocusIndex());
				
				// direction is reversed for right-bound folios
				int requestedPos = currentFolioPos + 1;
				
				// Example: focus 4 in a right-bound folio makes "next" index 3.
				if (_folio.isRightBinding()) { 
					requestedPos = currentFolioPos - 1; 
				}
				
				// only do if its in bounds and different from current
				if (isArticleIndexValid(requestedPos) 
						&& requestedPos != currentFolioPos) {
					handleFragments(fragment, requestedPos);
					setFolioPosition(requestedPos, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
				}
				return;
			}  else if (qualifier.equalsIgnoreCase("previous")) {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_PREVIOUS [%s]", uri, qualifier);
				// direction is reversed for right-bound folios
				int requestedPos = currentFolioPos - 1;
				
				if (_folio.isRightBinding()) { 
					requestedPos = currentFolioPos + 1; 
				}
				
				// only do if its in bounds and different from current
				if (isArticleIndexValid(requestedPos) 
						&& requestedPos != currentFolioPos) {
					
					handleFragments(fragment, requestedPos);
					setFolioPosition(requestedPos, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
				}
				return;
			} else if (isInteger(qualifier)) {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO path to a number [%s]", uri, qualifier);
				// numbering is reversed for right-bound folios
				int requestedPos = Integer.parseInt(qualifier);
				
				if (_folio.isRightBinding()) { 
					// The number is counted in reading order. For example, 10 articles and "2"
					// give index 7.
					requestedPos = _folio.getArticles().size() - Integer.parseInt(qualifier) - 1; 
				}
				
				// only do if its in bounds and different from current
				if (isArticleIndexValid(requestedPos) 
						&& requestedPos != currentFolioPos) {
					handleFragments(fragment, requestedPos);
					setFolioPosition(requestedPos, (fragment == null) ? SetFolioPositionOptions.RESET_ARTICLE_POSITION : SetFolioPositionOptions.NONE);
				}
				return;
			} else if (qualifier.equalsIgnoreCase("current")) {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_CURRENT [%s]", uri, qualifier);
				
				// need to get the current focused position and attempt to recreate it
				int requestedPos = _folio.getScrollPosition().getFocusIndex();
				
				// true enables "next" and "previous" fragments, which move one page from the
				// article's current page.
				handleFragments(fragment, requestedPos, true);
				// Without a fragment the article goes back to its reading start. With one, the
				// position set by the fragment is kept.
				setFolioPosition(requestedPos, (fragment == null) ?
						SetFolioPositionOptions.RESET_ARTICLE_POSITION :
						SetFolioPositionOptions.NONE);
				return;
			} else if (qualifier.equalsIgnoreCase("reset")) {
				DpsLog.d(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO PATH_TO_RESET [%s]", uri, qualifier);
				
				// Unlike the other qualifiers this resets every article and restarts the folio
				// activity.
				resetToBeginningOfFolio();
				return;
			}
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "[%s] NAVTO unrecognized qualifier", uri, qualifier);
			return;
		}
		
		handleFragments(fragment, articleIndex);
		// Same rule as "current": reset only when no fragment chose a position.
		setFolioPosition(articleIndex, (fragment == null) ?
				SetFolioPositionOptions.RESET_ARTICLE_POSITION :
				SetFolioPositionOptions.NONE);
	}
		
	/**
	 * Handle an "http://" URI.
	 * 
	 * This could be shown internally in a browser within the app or
	 * via an external app.
	 * 
	 * @param uri
	 *            URI to launch; may not be null.
	 * @param internal
	 *            If true, then attempt to handle the uri from within the app;
	 *            if false, then always attempt to handle it with an external
	 *            application.
	 */
	public void handleHttpUri(Uri uri, boolean internal) {
		// Internal handling needs a current activity; without one the request is only logged.
		if (internal) {
			Activity activity = MainApplication.getCurrentActivity();
			if (activity != null) {
				Intent intent = new Intent(activity, InAppBrowserActivity.class);
				intent.putExtra("url", uri.toString());
				// REORDER_TO_FRONT brings an existing browser activity forward instead of stacking
				// another instance.
				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				activity.startActivity(intent);
			} else {
				DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot open HTTP uri because the currentActivity is null");
			}
		} else {
			_externalIntentHandler.handleUri(uri);
		}
	}
	
	public void handleGoToUri(Uri uri) {
		verifyInitialized();
		if (!"goto".equalsIgnoreCase(uri.getScheme())) {
			DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Not a goto: %s", uri);
			return;
		}
		final String uriHost = uri.getAuthority();
		final String uriPath = uri.getPath();
		// The comparison is exact and case-sensitive. Any other goto target is ignored without
		// logging.
		if ("ApplicationViewState".equals(uriHost) && "/library".equals(uriPath)) {
			gotoLibrary();
		} else if ("FolioNavigation".equals(uriHost) && "/lastview".equals(uriPath)) {
			goToLastSavedPosition();
		}
	}	

	public void gotoLibrary() {
		Activity activity = MainApplication.getCurrentActivity();
		if (activity != null) {
			Intent intent = new Intent(activity, LibraryActivity.class);
			// CLEAR_TOP with SINGLE_TOP finishes activities above an existing library activity and
			// reuses that instance.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			activity.startActivity(intent);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot goto Library because the currentActivity is null");
		}
	}
	
	public void goToLastSavedPosition() {
		verifyInitialized();
		_backStackManager.goBackToLastSavedLocation();
	}

	/**
	 * @return true - if we still have a previous reading position in the back stack to navigate back to
	 */
	public boolean canGoToPreviousReadingPosition() {
		verifyInitialized();
		return _backStackManager.canGoToPreviousReadingPosition();
	}
		
	public Signal<Void> getNewPositionSavedSignal() {
		verifyInitialized();
		return _backStackManager.getNewPositionSavedSignal();
	}
	
	public Signal<Void> getNavigatedBackSignal() {
		verifyInitialized();
		return _backStackManager.getNavigatedBackSignal();
	}
	
	private void handleFragments(String fragment, int articleIndex) {
		handleFragments(fragment, articleIndex, false);
	}
	
	/**
	 * HTML articles take the fragment as a named anchor. Other articles accept first/last, then
	 * next/previous only when isConstructingLocation is true, then a numeric page.
	 */
	private void handleFragments(String fragment, int articleIndex, boolean isConstructingLocation) {
		if (fragment != null) {
			if (!isArticleIndexValid(articleIndex)) {
				DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Ignoring request to handle fragment %s page of unknown article index %s.", fragment, articleIndex);
			} else {
				final Article article = _folio.getArticles().get(articleIndex);
								
				if (_folioViewUtils.isCurrentArticleHTML(article)) {
					article.setNamedAnchor(fragment);
				} else { 
					ArticleBoundary boundary = parseBoundary(fragment);
					if (boundary != null) {
						// For right-bound horizontal articles, first and last in reading order are
						// the opposite tile ends.
						if (isFlattenedAndRightBinding(article)) {
							// since we are flipping the first and last so we need to flip them
							boundary = (boundary == ArticleBoundary.FIRST)? ArticleBoundary.LAST : ArticleBoundary.FIRST;
						}
						setArticlePosition(article, boundary, ScrollPosition.ScrollPositionOptions.NONE);
					} else if (isConstructingLocation && fragment.equalsIgnoreCase("next")) {
						// increment the page number
						int nextPage = getCurrentFocusedPageNumber(article) + 1; 
						// The upper bound here admits one page too many; setArticlePosition(int,
						// double, boolean) then drops pages at or beyond the tile count.
						if ((nextPage >= 0) && (nextPage <= _folioViewUtils.getCurrentArticleNumberOfPages(article, null))) {
							// The page is in reading order, so the right-binding flag flips it
							// back. Example: 6 pages, focus index 4 gives page 1; next is page 2,
							// which becomes index 3.
							setArticlePosition(articleIndex, nextPage, _folio.isRightBinding());
						}
					} else if (isConstructingLocation && fragment.equalsIgnoreCase("previous")) {
						// decrement the page number
						int previousPage = getCurrentFocusedPageNumber(article) - 1;
						if ((previousPage >= 0) && (previousPage <= _folioViewUtils.getCurrentArticleNumberOfPages(article, null))) {
							setArticlePosition(articleIndex, previousPage, _folio.isRightBinding());
						}
					} else {
						//navigate to a FLOW page
						try {
							// Accepts fractional pages such as "2.5". Negative values are ignored
							// by setArticlePosition; non-numeric text is only logged.
							double page = Double.valueOf(fragment);
							// when we are trying to get strange HTML fragment in the URIs, we just ignore them
							setArticlePosition(articleIndex, page, _folio.isRightBinding());
						} catch (NumberFormatException e) {
							DpsLog.w(DpsLogCategory.FOLIO_VIEW, "Unable to parse navto fragment.");
						}
					}
					
				}
			}
		}
	}
	
	/**
	 * Returns -1 when tiles are unknown or the index is out of range. Callers treat any negative
	 * offset as not displayable.
	 */
	private int getOffsetForTileIndex(Article article, int tileIndex) {
		final List<Tile> tiles = _folioViewUtils.getCurrentArticleTiles(article, null);
		int offset = -1;
		if ((tiles != null) && (tileIndex >= 0) && (tileIndex < tiles.size())) {
			if (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL) {
				offset = tiles.get(tileIndex).bounds.left;
			} else {
				offset = tiles.get(tileIndex).bounds.top;
			}
		}
		return offset;
	}
		
	/**
	 * Find the index of the specified article id within the folio's articles
	 * signaling list.
	 * 
	 * @param folio
	 *            Folio to search; may not be null.
	 * @param id
	 *            Article id to find.
	 * @return Index of the article id within the list, or -1 if it was not
	 *         found.
	 */
	private int getArticleIndexById(Folio folio, String id) {
		// The match ignores case and the first match wins. A null id never matches, so the result
		// is -1.
		final SignalingList articles = folio.getArticles();
		for (int i = 0; i < articles.size(); ++i) {
			if (((Article) articles.get(i)).getId().equalsIgnoreCase(id)) {
				return i;
			}
		}
		return -1;
	}
	
	private void verifyInitialized() {
		if (_folio == null) {
			throw new IllegalStateException("Attempted to use NavigationController before setting the folio!");
		}
	}
	
	/**
	 * Case-insensitive. Anything else, including "next", "previous" and numbers, gives null.
	 */
	private static ArticleBoundary parseBoundary(String fragment) {
		if (fragment.equalsIgnoreCase("first")) {
			return ArticleBoundary.FIRST;
		}
		if (fragment.equalsIgnoreCase("last")) {
			return ArticleBoundary.LAST;
		}
		return null;
	}
	
	/**
	 * Signed forms such as "-1" or "+3" count as integers; out-of-range results are rejected later
	 * by index validation.
	 */
	private boolean isInteger(String input)  
	{  
	   try  
	   {  
	      Integer.parseInt(input);  
	      return true;  
	   }  
	   catch( NumberFormatException e)  
	   {  
	      return false;  
	   }  
	}

	/**
	 * Returns false, rather than throwing, when no folio has been set.
	 */
	private boolean isArticleIndexValid(int articleIndex) {
		return _folio != null && articleIndex >= 0 && articleIndex < _folio.getArticles().size();
	}
	
	/**
	 * Reset to the beginning of the folio by resetting scroll position to beginning of the folio,
	 * resetting scroll positions of the individual article and reopening the folio activity.
	 */
	private void resetToBeginningOfFolio() {
		// The order is folio position first, then every article's position, then the activity
		// restart.
		if (_folio.isRightBinding()) { 
			setFolioPosition(_folio.getArticles().size() - 1, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
		} else {
			setFolioPosition(0, SetFolioPositionOptions.RESET_ARTICLE_POSITION);
		}

		// Every article is reset, not only the one in focus.
		for (Article current : _folio.getArticles()) {
			setArticlePosition(current, (isFlattenedAndRightBinding(current)) ?
					ArticleBoundary.LAST :
					ArticleBoundary.FIRST, ScrollPosition.ScrollPositionOptions.FORCE_RESET_SCALE_AND_UPDATE_LIFECYCLE);
		}
		
		reopenFolioActivity();
	}
	
	/**
	 * Reopen the Folio Activity with specific flag
	 */
	private void reopenFolioActivity() {
		Activity activity = MainApplication.getCurrentActivity();
		if (activity != null) {
			Intent intent = new Intent(activity, FolioActivity.class);
			// The extras tell the restarted activity which folio to show and that this is a reset.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("folioId", _folio.getId());
			intent.putExtra("isResetActivity", true);
			activity.startActivity(intent);
		} else {
			DpsLog.e(DpsLogCategory.ACTIVITY, "Cannot reopen Folio activity because the currentActivity is null");
		}
	}
	
	/**
	 * @return Current focused page number, counted from the end for flattened right bound articles
	 */
	private int getCurrentFocusedPageNumber(Article article) {
		// Example: 6 pages, focus index 4, right-bound horizontal gives 6 - 4 - 1 = 1.
		final ScrollPosition scrollPosition = article.getScrollPosition();
		return (isFlattenedAndRightBinding(article)) ?
			(_folioViewUtils.getCurrentArticleNumberOfPages(article, null) - scrollPosition.getFocusIndex() - 1) :
			scrollPosition.getFocusIndex();
	}
	
	private boolean isFlattenedAndRightBinding(Article article) {
		return (_folio.isRightBinding() && (_folioViewUtils.getCurrentArticleLayoutPolicy(article, null) == LayoutType.HORIZONTAL));
	}
}

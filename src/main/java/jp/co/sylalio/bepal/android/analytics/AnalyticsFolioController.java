package jp.co.sylalio.bepal.android.analytics;

import java.util.BitSet;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.content.HtmlAssetView;
import jp.co.sylalio.bepal.android.content.IContent;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.ScrollPosition;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;

/**
 * AnalyticsFolioController watches for various events related to Folio usage and handles setting
 * up updating folio-related information appropriately. We use this system for automatically keeping track of
 * folios which get attached and detatched and setting the
 * tracker according to the folio being rendered.
 *
 *        Public Interface:
 *        - updateAnalyticsContentInformation: Primary update method called when folios, articles or pages change.
 *        - notifyOfRemovingFolio: Notification that folio being tracked is being removed.
 */
@Singleton
public class AnalyticsFolioController {

	/*
	 * Dependency Injection Properties
	 */
	@Inject FolioViewUtils _folioViewUtils;
	@Inject TrackerService _trackerService;
	
	/* Current Folio Information*/
	// These variables are what determines if we've changed Articles or Pages and
	// need to send updated pageNames out to the Tracker.
    private int _currentStackIndex = -1;
    /**
     * -1 never matches a real screen index, so the first page update after a reset always sends a
     * content view.
     */
    private int _currentScreenIndex = -1;
    private Article _currentArticle = null;
    private BitSet _pagesViewedForCurrentArticle = null;
    /**
     * Integer.MAX_VALUE means the page count is not known. nextClearBit(0) cannot reach it in
     * practice, so no end-of-article event is sent until a real count is set.
     */
    private int _currentArticleNumberOfPages = Integer.MAX_VALUE;

	/* HTML article specific properties. */
	private HtmlAssetView _htmlView = null;
	/**
	 * 0 means the HTML view height is unknown. markPageViewedForHtmlContent marks nothing while it
	 * stays 0.
	 */
	private int _htmlViewHeight = 0;

	private String _folioId = null;

	/**
	 * Clears out the current position information being tracked.
	 */
	private void clearCurrentPosition()
	{
		_folioId = null;

        _currentStackIndex = -1;
        _currentScreenIndex = -1;
        _currentArticle = null;
        _pagesViewedForCurrentArticle = null;
        _currentArticleNumberOfPages = Integer.MAX_VALUE;
		_htmlViewHeight = 0;

		// Detach so the old HTML view stops reporting scroll and height changes into this
		// singleton.
		if(_htmlView != null)
		{
			_htmlView.detachAnalyticsContentTracker();
		}
		_htmlView = null;
	}

	/**
	 * Compare _folioId and Folio.getId() and set if these differ.
	 * @param folio The folio from which to extract the folio/fulfillment ID
	 */
	private void updateFolioInformation(Folio folio)
	{
		// A different folio id, including the first one after a reset, clears all position state
		// before the tracker gets the new folio. This keeps page bits and indices from the
		// previous folio out of the new one.
		if( (_folioId == null) || (!_folioId.equals(folio.getId())) )
		{
			clearCurrentPosition();
			// This must follow clearCurrentPosition, which sets _folioId back to null.
			_folioId = folio.getId();
			_trackerService.setFolio(_folioId, folio.getIssueId(), PurchaseType.getPurchaseType(folio.getDownloadEntitlementType()), folio.getSubscriberId(), folio.getSubscriberType(), folio.getSupportedOrientations());
		}
	}

	/**
	 * Master update method for analytics content. This method is called when we are changing folios, articles or pages
	 * and updates the AnalyticsTracker instance with the appropriate information. If changing folios, the
	 * information is set by a call to setFolio. If changing articles then sets the article specific information.
	 * Finally, if changing pages it is capable of both indicating a change of screen viewed or that more
	 * of the current screen has been viewed (in the case of swipe growing pages).
	 *
	 * Note:
	 * Location information is not sent unless tracker has changed location (folio/index), article or page
	 * and will not be resent for any other case.
	 *
	 * @param focusArticle The current article getting focus for tracking.
	 * @param articleDescriptor Descriptor used in tracking the current article
	 * @param isHtmlArticle True if the related article is an HTML article, else false
	 * @param content Content being displayed for the current article
	 */
	public void updateAnalyticsContentInformation(Article focusArticle, ArticleDescriptor articleDescriptor, boolean isHtmlArticle, IContent content)
	{
		Folio currentFolio = focusArticle.getFolio();
		updateFolioInformation(currentFolio);

		// Make sure the article being updated is the one we're displaying
		final int focusArticleIndex = focusArticle.getIndex();
		final ScrollPosition scrollPosition = currentFolio.getScrollPosition();
		// Updates for articles that do not have the folio's focus are dropped here. Folio
		// information above has already been refreshed by this point.
		if (focusArticleIndex != scrollPosition.getFocusIndex()) {
			return;
		}

		// Track if articles or pages have changed
		final boolean articleChanged = (_currentStackIndex != focusArticleIndex);

		// If the article or page has changed, update the page changed notification
		if (articleChanged)
		{
			// This must run before updatePageInformation, which reads _currentArticle and
			// _pagesViewedForCurrentArticle set here.
			updateArticleInformation(focusArticleIndex, isHtmlArticle, content, focusArticle, articleDescriptor, currentFolio);
		}

		// Invoke page information updates.
		updatePageInformation(articleChanged, isHtmlArticle, articleDescriptor, currentFolio);
	}

	/**
	 * Handle per-article updates, including updating the article name to the tracker
	 * @param struttedArticleIndex
	 * @param isHtmlArticle True if the related article is an HTML article, else false
	 * @param content Content being displayed for the current article
	 * @param struttedArticle
	 * @param articleDescriptor
	 * @param strutFolio
	 */
	private void updateArticleInformation(int struttedArticleIndex, boolean isHtmlArticle, IContent content, Article struttedArticle, ArticleDescriptor articleDescriptor, Folio strutFolio)
	{
		// If an HTML view from the previous article is still attached, detach it
		if(_htmlView != null)
		{
			// Detach before the field is replaced, so that callbacks from the previous article's
			// view cannot mark pages on the new article.
			_htmlView.detachAnalyticsContentTracker();
		}

		// Set the pageName (article title) for tracking.
		_trackerService.setArticleInformation(struttedArticle.getTitle(), struttedArticle.isAdvertisement(), struttedArticleIndex, _folioViewUtils.getCurrentArticleLayoutPolicy(struttedArticle, articleDescriptor));

        // Keep track of the current state.
        // We use this to determine if article has changed on the next update call.
        _currentStackIndex = struttedArticleIndex;
		_currentArticle = struttedArticle;

        // Pull information needed from passed in IContent to handle page count and other things for the current article.
		if(isHtmlArticle)
		{
			this.processHtmlArticle(content);
		}
		else
		{
			// Cleared so that updatePageInformation and later callbacks never use the previous
			// article's HTML view.
			_htmlView = null;
            _currentArticleNumberOfPages = _folioViewUtils.getCurrentArticleNumberOfPages(_currentArticle, articleDescriptor);
		}

        // Keep a reference to the Article's live pages viewed BitSet so that changes we make
        // are applied to the Article itself.
        _pagesViewedForCurrentArticle = _currentArticle.getPagesViewed();
	}

	/**
	 * Update information and state for processing HTML articles.
	 * This handles setting the current number of pages according
	 * to the height of the article, and registering for content
	 * updates from the HTML view.
	 * @param content
 	 */
	private void processHtmlArticle(IContent content)
	{
		if(content instanceof HtmlAssetView)
		{
			_htmlView = (HtmlAssetView) content;

			final int contentHeight = _htmlView.getContentHeight();
			_htmlViewHeight = _htmlView.getHeight();

			if(contentHeight > 0 && _htmlViewHeight > 0)
			{
				// One page is one view height of content. For example, a content height of 2500
				// with a view height of 1000 gives ceil(2.5) = 3 pages.
				_currentArticleNumberOfPages = (int) Math.ceil((double)contentHeight / _htmlViewHeight);
			}
			else
			{
                // The size is not loaded yet. An unknown page count plus a zero height turn off
                // marking until htmlContentHeightUpdated supplies real values.
                _currentArticleNumberOfPages = Integer.MAX_VALUE;
				_htmlViewHeight = 0;
			}

			// Register for scroll position callbacks from the HTML view (for scrolling and contentHeightLoad).
            // If the content height is not known yet, ask to be notified once it has loaded.
			_htmlView.setAnalyticsContentTracker(this, (contentHeight <= 0));
		}
		else {
			// With _htmlView null, no HTML page marking happens for this article.
			DpsLog.e(DpsLogCategory.ANALYTICS, "Article %d expected to be an HTML article, but the content was not HtmlAssetView!", _currentStackIndex);
			_htmlView = null;
		}
	}

	/**
	 * <p>Method for accepting notifications from an HtmlAssetView when its content or layout
	 * changes. We use this when the HtmlAssetView completes its initial HTML load so that
	 * we can set and update the number of pages in the article, where a page is defined as :
	 *
	 * <b>1 Page/Screen Scrolled</b>
	 *
	 * Then, once we get this information, we can also update the current page as appropriate.
	 *
	 * @param contentHeight The height of the HTML article's content
	 * @param viewHeight The height of the visible HTML article view on screen.
	 */
	public void htmlContentHeightUpdated(int contentHeight, int viewHeight)
	{
		// The count is recomputed from the loaded height. For example, 3000 / 1000 gives 3 pages.
		// The page visible now is then marked at once, so the screen shown at load time is
		// counted.
		_htmlViewHeight = viewHeight;
		_currentArticleNumberOfPages = (int) Math.ceil((double)contentHeight / _htmlViewHeight);
        markPageViewedForHtmlContent(_htmlView.getScrollY());
	}

	/**
	 * Marks the page as viewed for the HTML content for the given scrollY.
	 * @param scrollY The scroll position to compute to determine which pages have been viewed
	 */
	public void markPageViewedForHtmlContent(int scrollY)
	{
        // Nothing is marked while the view height is unknown.
        if( _htmlViewHeight != 0)
        {
            // Compute the number of times the height of the visible HTML view has been scrolled.
            // we want to round to the nearest integer. If its .5 then it will round up.
        	// We know we still need to mark additional pages if the real value has a fractional part at all. Floor is the integer that is less than or equal
            final float realValueOfPage = ((float)scrollY) / _htmlViewHeight;
            // Math.round rounds .5 up. With a view height of 1000, scrollY 1400 gives 1.4, which
            // is page 1. scrollY 1500 gives 1.5, which is page 2.
            final int nearestIntegerPage = Math.round(realValueOfPage);

            // Make sure we're not about to go too far
            // Ex. If we have 2 pages and the yScroll only allows for one's realValueOfPage == 0.9),
            // making 0.9 would round to 1 and try to markPageViewed(1) which would bounds exception
            // on _pagesViewedForCurrentArticle because the related BitSet is only length 2 ([0,1]).
            if(  nearestIntegerPage <= (_currentArticleNumberOfPages - 1))
            {
                // This will mark the integer part of pages as viewed.
                // Fractional parts (.1 - .9) are rounded to the nearest integer.
                markPageViewed(nearestIntegerPage);

                // If there was a fractional part, and we're on the last page, make sure we mark the last page as viewed
                if( (realValueOfPage > nearestIntegerPage) && (Math.ceil(realValueOfPage) == (_currentArticleNumberOfPages - 1)) )
                {
                    // Example: 3 pages, height 1000, scrollY 1200. The value is 1.2, round gives
                    // 1, and ceil gives 2 (the last index), so pages 1 and 2 are both marked.
                    markPageViewed(_currentArticleNumberOfPages - 1);
                }
            }
        }
	}

    /**
     * Updates the current page index and marks pages as viewed. A content view is tracked when the
     * page differs from the previously known page, or when the currently viewed article itself
     * is different.
     *
     * NOTE: For HTML articles the number of pages is not known until the article has been fully rendered,
     * so their pages are marked through markPageViewedForHtmlContent.
     *
     * @param articleChanged If true then the related Article has changed.
     * @param isHtmlArticle If true then the related article is an HTML article.
     * @param articleDescriptor Related article descriptor
     * @param strutFolio Related folio
     */
    private void updatePageInformation(boolean articleChanged, boolean isHtmlArticle, ArticleDescriptor articleDescriptor, Folio strutFolio)
    {
		// A smoothscrolling article always reports screen 0, so it sends one content view per
		// article. Page marking below still uses the real focus index.
		final boolean smoothScrolling = _folioViewUtils.isCurrentArticleSmoothscrolling(_currentArticle);
		final ScrollPosition scrollPosition = _currentArticle.getScrollPosition();
		final int focusIndex = smoothScrolling ? 0 : scrollPosition.getFocusIndex();

        // Send a tracking event if the page has changed (screen) or we switched articles
        // NOTE: For horizontal this is the same as page view. For vertical this is just when
		//       a page is seen for the first time.
        if(articleChanged || (_currentScreenIndex != focusIndex))
        {
            // A repeated update for the same article and screen sends nothing.
            _trackerService.trackFolioContentView(focusIndex);
			_currentScreenIndex = focusIndex;
        }

		if(!isHtmlArticle)
		{
			// NOTE: Marking the page as viewed must be the *last* statement call for this article.
			//       We do this so that the marking process and any associated "end of article"
			//       marking and notification occur last.
			markPageViewed(scrollPosition.getFocusIndex());

			// For smoothscrolling articles, mark the last page as viewed once the
			// last visible index reaches it, even if it never got the focus.
			if(smoothScrolling)
			{
				int lastIndex = scrollPosition.getLastIndex();
				// The last page counts as viewed once it becomes visible, even if it never gets
				// focus.
				if(lastIndex == (_currentArticleNumberOfPages - 1))
				{
					markPageViewed(_currentArticleNumberOfPages - 1);
				}
			}
		}
		else if(_htmlView != null)
		{
			markPageViewedForHtmlContent(_htmlView.getScrollY());
		}
    }

    /**
     * Marks a page as viewed, and eventually sends an "end of article" event to the tracker.
     * @param pageIndex The index of the page to mark as viewed
     */
	private void markPageViewed(int pageIndex)
	{
		// A page that is already marked sends nothing. The BitSet must already be set by
		// updateArticleInformation before this is called.
		if( !_pagesViewedForCurrentArticle.get(pageIndex) )
		{
			_pagesViewedForCurrentArticle.set(pageIndex);
			// The BitSet belongs to the Article and is changed in place, so the Article is told
			// that it changed.
			_currentArticle.pagesViewedWasModified();
			trackEndOfArticleIfNecessary();
		}
	}

    /**
     * Checks _pagesViewedForCurrentArticle to see if a tracking "end of article" event needs to be
     * sent out for the current article. This will happen if the current article has been fully viewed
     * and thus the Article's next page to view is the value for the number of pages.
     */
	private void trackEndOfArticleIfNecessary() {
		// nextClearBit(0) is the first unviewed page. With 3 pages and bits 0, 1 and 2 set, it
		// returns 3 and the event fires. With only bits 0 and 2 set, it returns 1 and nothing is
		// sent.
		if (_pagesViewedForCurrentArticle.nextClearBit(0) >= _currentArticleNumberOfPages) {
			// Send "end of article" event
			_trackerService.trackFolioEndOfArticleReached();
		}
	}

    /**
     * When the FolioActivity has been notified of folio removal this is called to
     * allow the tracker to update its state and clean up.
     */
    public void notifyOfRemovingFolio() {
    	/*
    	 * For this instance, we only clear the position tuple,
    	 * if the activity is not getting recreated due to a change in
    	 * config.
    	 */
    	if(!_trackerService.isFolioActivityRecreatedDueToChangingConfiguration())
    	{
    		// State is kept across a configuration-change recreation. Otherwise the next update
    		// would resend folio information and a content view for the same folio.
    		clearCurrentPosition();
    	}
    }
}

package jp.co.sylalio.bepal.android.library.operation;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.PriorityBlockingQueue;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.model.ScrollPosition;
import jp.co.sylalio.bepal.android.signal.ChangeSignalMessage;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.collection.SignalingList;

/**
 * A FolioParse takes a {@link Folio} and ensures that all {@link Article}
 * it contains are parsed and ready to be displayed.
 * 
 * The operation starts with an initial article index that is parsed first.
 * When the folio's scroll position changes while parsing is in progress,
 * the remaining queue is reprioritized around the new focus index.
 * 
 * Articles that are not yet installed or ready to be parsed are watched
 * for changes (and for their running {@link PartDownload} operations to go
 * away) and requeued once they become ready. The parse occurs in the
 * thread that runs the FolioParse operation, so FolioParse should be run
 * only from a background thread.
 */
public class FolioParse extends Operation<FolioParse.Progress>
{
    public static final class Progress
    {
        Progress(final Article whichOne)
        {
            _article = whichOne;
        }
        
        private Article _article;
    }
    
    @Inject OperationFactory _operationFactory;
    
    /**
     * @param folio The Folio to parse
     * @param initialIndex The article index that should be prioritized
     * at operation start time.
     */
    public FolioParse(final Folio folio, final int initialIndex)
    {
        super(false);
        _isPausable = false;
        _isCancelable = true;
        _isDeterminate = true;
        _folio = folio;
        _currentArticleIndex = initialIndex;
    }

    @Override
    public void postConstruct()
    {
        super.postConstruct();
        setOwner(_folio);
    }
    
    public String getFolioId()
    {
        return _folio.getId();
    }

    /**
     * The lock object for adding/removing Articles to the queue and
     * to signal when the operation is done and needs to be canceled.
     */
    private final Object _lock = new Object();
    
    /**
     * Set to true when the current article index changes so that the
     * operation thread can go in and re-prioritize the queue while
     * we're running. Reprioritizing is only done while more than one
     * article is queued and before the operation has had to wait for
     * an article.
     */
    private boolean _needToReprioritize = false;

    /**
     * The current, atomic article target index - this may change
     * if the user navigates to another part of the folio while we're
     * still parsing. 
     */
    private volatile int _currentArticleIndex;

    @Override
    public void doWork() throws Throwable
    {
        final boolean isRightToLeft = _folio.isRightBinding();
        synchronized (_lock)
        {
            _articleQueue = buildPrioritizedArticleList(_folio.getArticles(),
                    _currentArticleIndex, isRightToLeft);
        }
        
        if (null == _articleQueue)
        {
            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                    "Folio parse with no articles is meaningless. Aborting.");
            return;
        }
        
        try
        {
            _folio.getScrollPositionChangedSignal().add(_folioChangeHandler);

            DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: " + 
                    "Starting parse of %d articles, current article index = %d",
                    _articleQueue.size(), _currentArticleIndex);

            boolean haveWaitedForArticle = false;
            while (!_articleQueue.isEmpty() || !_needToBeInstalled.isEmpty())
            {
                this.checkForInterruption(true);

                synchronized (_lock)
                {
                    if (_needToReprioritize)
                    {
                        _needToReprioritize = false;
                        
                        if (   haveWaitedForArticle 
                            || _articleQueue.size() <= 1)
                        {
                            continue;
                        }

                        // Reorder the remaining articles around the new index.
                        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: " + 
                                "Reprioritizing parse of %d articles, current article index = %d",
                                _articleQueue.size(), _currentArticleIndex);
                        _articleQueue = reprioritizeArticleList(_articleQueue, 
                                _currentArticleIndex, isRightToLeft);
                    }
                }
                
                Article article = _articleQueue.poll();
                
                if (null == article)
                {
                    // No articles queued - see what we need to wait for.
                    synchronized (_lock)
                    {
                        while (   0 == _articleQueue.size()
                               && this.getState().equals(OperationState.ACTIVE))
                        {
                            // Wait around for an article to become ready or
                            // for the operation to be canceled or suspended.
                            _lock.wait();
                        }
                    
                        haveWaitedForArticle = true;
                        continue;
                    }
                }
                
                // Should we attempt to parse the article now?
                if (!article.isArticleManifestLoaded())
                {
                    if (    (article.isInstalled() || article.isReadyToBeParsed())
                        && article.isNewStateChangingOperationAllowed())
                    {
                        parseArticle(article);
                        continue;
                    }
                    
                    addSignalHandler(article);
                    
                    // Article may not be parsable, but double check now
                    // that we're listenening for changes - no reason to 
                    // block the operation thread if the article has already 
                    // changed state while we've been working at other articles.
                    if (    (article.isInstalled() || article.isReadyToBeParsed())
                        && article.isNewStateChangingOperationAllowed())
                    {
                        removeSignalHandler(article);
                        parseArticle(article);
                        continue;
                    }
                }
            }
        }
        catch (Throwable t)
        {
                 if (t instanceof CancellationException)
                 {
                     DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                             "FolioParse operation cancaled.");
                 }
            else if (t instanceof SuspensionException)
            {
                DpsLog.d(DpsLogCategory.FOLIO_PROCESSING,
                        "FolioParse operation suspended.");
            }
            
            // Re-throw exception for task manager.
            throw t;
        }
        finally
        {   
            _folio.getScrollPositionChangedSignal().remove(_folioChangeHandler);

            synchronized (_lock)
            {
                // Remove all other signal handlers
                for (Article article : _needToBeInstalled)
                {
                    article.getChangedSignal().remove(_changeHandler);
                }
                _needToBeInstalled.clear();
            }
        }
        
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, "LazyFolios: All done.");
    }
    
    @Override
    public boolean cancel()
    {
        boolean rval = false;
        if (super.cancel())
        {
            rval = true;
            // Unblock the operation thread if it is waiting.
            synchronized (_lock)
            {
                _lock.notify();
            }
        }
        return rval;
    }
    
    @Override
    public boolean suspend()
    {
        boolean rval = false;
        if (super.suspend())
        {
            rval = true;
            // Unblock the operation thread if it is waiting.
            synchronized (_lock)
            {
                _lock.notify();
            }
        }
        return rval;
    }

    private void parseArticle(final Article article)
        throws Throwable
    {
        DpsLog.d(DpsLogCategory.FOLIO_PROCESSING, 
                "LazyFolios: About to parse %d (%s)", article.getIndex(), 
                article.getId());
        ArticleParse parser = _operationFactory.createArticleParse(
                article, _folio.isRightBinding());
        parser.run();
        Throwable thrown = parser.getThrowable();
        if (null != thrown)
        {
            throw thrown;
        }
        
        if (_folio.getSupportedOrientations() != article.getOrientations())
        {
            throw new IllegalStateException("Folio contains articles that do not support all of the " +
                    "folio's orientations!");
        }
        
        updateProgress(new Progress(article));
    }
    
    private void addSignalHandler(final Article article)
    {
        _needToBeInstalled.add(article);
        article.getChangedSignal().add(_changeHandler);
    }

    private void removeSignalHandler(final Article article)
    {
        _needToBeInstalled.remove(article);
        article.getChangedSignal().remove(_changeHandler);
    }
    
    // The currently selected article index changed; flag the queue
    // for reprioritization.
    final private Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioChangeHandler
    = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>()
    {
        @Override
        public void onDispatch(
                ChangeSignalMessage<ScrollPosition> message)
        {
            int initialArticleIndex = message.getNewValue().getFocusIndex();
            
            synchronized (_lock)
            {
                if (_currentArticleIndex != initialArticleIndex)
                {
                    _currentArticleIndex = initialArticleIndex;
                    _needToReprioritize = true;
                }
            }
        }
    };
    
    // Watch articles that were not ready to be parsed when we
    // took them off the queue.
    final private Signal.Handler<List<PropertyChange<Article>>> _changeHandler
    = new Signal.Handler<List<PropertyChange<Article>>>()
    {
        @Override
        public void onDispatch(List<PropertyChange<Article>> changes)
        {
            for (PropertyChange<Article> propertyChange : changes)
            {
                // An installed article that was busy is requeued once its operation goes away.
                if (   propertyChange.getPropertyName().equals("isInstalled")
                    || (   propertyChange.getPropertyName().equals("currentStateChangingOperation")
                        && null == propertyChange.getNewValue()))
                {
                    final Article article = propertyChange.getChangedObject();
                    
                    if (    article.isInstalled()
                         || article.isReadyToBeParsed())
                    {
                        if (null != article.getCurrentStateChangingOperation())
                        {
                            // If the article already has a state changing operation going,
                            // tell it to notify us when it goes away so that the article
                            // is requeued only once that operation is done.
                            ((PartDownload)article.getCurrentStateChangingOperation())
                                    .getRemovedSignal().addOnce(_partDownloadDoneHandler);
                            
                            // No need to remove the change handler here; it is removed
                            // when the article is requeued.
                            continue;
                        }
                        
                        // Queue up the newly readied article and wake up the
                        // operation thread.
                        synchronized (_lock)
                        {
                            _articleQueue.add(article);
                            removeSignalHandler(article);
                            _lock.notify();
                        }
                    }
                }
            }
        }
    };
        
    // Watch part downloads that have completed so that we can 
    // requeue the article that the part download was working on.
    private Signal.Handler<Operation<PartDownload.Progress>> _partDownloadDoneHandler
    = new Signal.Handler<Operation<PartDownload.Progress>>()
    {
        @Override
        public void onDispatch(Operation<PartDownload.Progress> operation)
        {
            Article article = ((Article)operation.getOwner());
            if (    article.isInstalled()
                 || article.isReadyToBeParsed())
            {
                // Queue up the newly readied article and wake up the
                // operation thread.
                synchronized (_lock)
                {
                    _articleQueue.add(article);
                    removeSignalHandler(article);
                    _lock.notify();
                }
            }
        }
    };
    
    /**
     * Keeps track of Articles we're waiting for to become ready
     * to be parsed.
     */
    private Set<Article> _needToBeInstalled = 
            Collections.synchronizedSet(new HashSet<Article>());

    /**
     * The folio we're parsing
     */
    private final Folio _folio;
    
    /**
     * Builds the prioritized queue of articles based on the specified
     * index and right/left orientation. The article at the specified index
     * (and up to three articles on either side of it) are placed 
     * at the front of the queue, and the remaining articles are then 
     * placed into the queue based on their position relative to the 
     * specified index and right/left orientation of the folio.
     * 
     * @param articles The articles to build into the queue
     * @param initialIndex The article that should be considered highest priority.
     * @param rightToLeft true if the folio uses right binding.
     * @return A prioritized queue of Articles, or null if articles is empty.
     */
    static PriorityBlockingQueue<Article> buildPrioritizedArticleList(
            final SignalingList<Article> articles,
            final int initialIndex,
            final boolean rightToLeft)
    {
        PriorityBlockingQueue<Article> queue = null;
        final int size = articles.size();
        if (size >= 1)
        {
            // Fixup an invalid initialIndex here
            final int index = (initialIndex >= 0 && initialIndex < size) 
                    ? initialIndex : 0;
            
            // Build the queue
            Comparator<Article> result = 
                    new WindowThenRemainderOrder(index, rightToLeft);
            queue = new PriorityBlockingQueue<Article>(size, result);
            for (int i = 0; i < size; i++)
            {
                Article article = articles.get(i);
                queue.add(article);
            }
        }
        
        return queue;
    }
    
    /**
     * Transfers the contents of articles to a new priority queue based
     * on the specified index and right/left orientation. 
     * 
     * @param existing The existing set of {@link Article}s to reorder.
     * @param initialIndex The article that should be considered highest 
     * priority.
     * @param rightToLeft true if the folio uses right binding.
     * @return A prioritized queue of Articles.
     */
    static PriorityBlockingQueue<Article> reprioritizeArticleList(
            final PriorityBlockingQueue<Article> existing,
            final int initialIndex,
            final boolean rightToLeft)
    {
        final int size = existing.size();
        Comparator<Article> result = new WindowThenRemainderOrder(
                    initialIndex, rightToLeft);
        PriorityBlockingQueue<Article> queue = new PriorityBlockingQueue<Article>(
                size, result);
        
        existing.drainTo(queue);
            
        return queue;
    }

    /**
     * Prioritizes articles as follows:
     * 
     * 1. Initial index article.
     * 2. When the initial index is above zero, articles up to three away from it,
     *    closest first; between sides the right/left orientation decides.
     * 3. Articles after the index, then articles before it; within one side the
     *    order depends on right/left orientation.
     */
    private static final class WindowThenRemainderOrder
        implements Comparator<Article>
    {
        WindowThenRemainderOrder(
                final int initialArticleIndex,
                final boolean isRightToLeft)
        {
            _initialArticleIndex = initialArticleIndex;
            _isRightToLeft = isRightToLeft;
        }
        
        /**
         * The index of the article that should be considered highest priority.
         */
        final int _initialArticleIndex;
        final boolean _isRightToLeft;

        @Override
        public int compare(final Article lhs, final Article rhs)
        {
            // Prioritize based on proximity to the "current" article, with
            // articles within +/- 3 of the current article first.
            int    rval = 0;
            final  int  lhsIndex = lhs.getIndex();
            
            if (lhsIndex == _initialArticleIndex)
            { 
                rval = -1;
            }
            else if (rhs.getIndex() == _initialArticleIndex)
            {
                rval =  1;
            }
            else
            {
                final int rhsIndex = rhs.getIndex();
                final int lhsDelta = Math.abs(lhsIndex - _initialArticleIndex);
                final int rhsDelta = Math.abs(rhsIndex - _initialArticleIndex); 
                final boolean lhsAfterInitial = lhsIndex > _initialArticleIndex;
                final boolean rhsAfterInitial = rhsIndex > _initialArticleIndex;
                final boolean lhsInRangeBefore= _initialArticleIndex > 0 && lhsDelta <= 3;
                final boolean rhsInRangeBefore= _initialArticleIndex > 0 && rhsDelta <= 3;
                if (lhsInRangeBefore)
                { 
                    if (rhsInRangeBefore)
                    {
                        // Both are within the range of +/- 3 of the
                        // initial article index.
                        if  (lhsAfterInitial != rhsAfterInitial)
                        {
                            // Opposite sides of the initial index: binding decides.
                            rval =   _isRightToLeft ? (lhsAfterInitial ? 1 : -1) 
                                                    : (lhsAfterInitial ? -1 : 1);
                        }
                        else
                        {
                            // Same side: the closer one comes first.
                            rval =  (lhsDelta >= rhsDelta ? 1 : -1);                            
                        }
                    }
                    else
                    {
                        // left has the edge
                        rval = -1;
                    }
                }
                else if (rhsInRangeBefore)
                {
                    // Right has the edge
                    rval = 1;
                }
                
                if (0 != rval)
                {
                    // One of the articles is within the window; keep that order.
                }
                else if (!lhsAfterInitial && rhsAfterInitial)
                {
                    // Articles after the initial index come first.
                    rval = 1;
                }
                else if (lhsAfterInitial && !rhsAfterInitial)
                {
                    rval = -1;
                }
                else // both on the same side of the index
                {
                    if (_isRightToLeft)
                    {
                        // Farther articles first
                        rval = (lhsDelta >= rhsDelta) ? -1 : 1;
                    }
                    else
                    {
                        // Closer articles first
                        rval = (lhsDelta >= rhsDelta) ? 1 : -1;
                    }
                }
            }
            
            return rval;
        }
    }

    /**
     * Prioritized queue of articles waiting to be parsed.
     */
    PriorityBlockingQueue<Article> _articleQueue = null;
}

/*
 * Keeps a bounded history of reading positions for a folio so the reader can step back to where
 * they were. Scroll-change handlers on the folio and on horizontally laid out articles, plus
 * manifest loads of the focus article, call saveCurrentReadingPosition, which compares the current
 * folio focus and article page range with the top saved entry and pushes a new entry only when its
 * checks find a move. goBackToLastSavedLocation pops the current entry and restores the one
 * beneath it, passing itself as sender so its own handlers ignore the resulting changes. Two
 * signals report when going back becomes possible and when it has happened.
 */
package jp.co.sylalio.bepal.android.folioview.controller;

import java.util.List;
import java.util.Stack;

import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.model.ScrollPosition;
import jp.co.sylalio.bepal.android.signal.ChangeSignalMessage;
import jp.co.sylalio.bepal.android.signal.Signal;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

public class FolioBackStackManager {
    /**
     * Shared instance compared by reference in goBackToLastSavedLocation to mean no article
     * position was recorded.
     */
    private static final ScrollPosition DEFAULT_ARTICLE_POSITION = new ScrollPosition(-1, -1, -1, -1);
    private Folio _folio = null;

    FolioViewUtils _folioViewUtils;

    /**
     * One history entry: the folio scroll position plus, for horizontal articles, the page
     * position inside the focused article.
     */
    private class ReadingPosition {
        public ScrollPosition folioPosition = ScrollPosition.BEGINNING;
        public ScrollPosition articlePosition = DEFAULT_ARTICLE_POSITION;
    }


    private Stack<ReadingPosition> _readingPositions = new Stack<ReadingPosition>();

    private final SignalFactory.SignalImpl<Void> _newPositionSavedSignal;
    private final SignalFactory.SignalImpl<Void> _navigatedBackSignal;

    /**
     * Articles whose manifest is already loaded are handled here the way parsedArticle would;
     * others are picked up later when _changeHandler sees their manifest load.
     */
    FolioBackStackManager(Folio folio, SignalFactory signalFactory, FolioViewUtils folioViewUtils) {
        if (folio == null) {
            throw new IllegalArgumentException("Null Folio passed into FolioBackStackManager");
        }

        _folioViewUtils = folioViewUtils;

        _newPositionSavedSignal = signalFactory.createSignal();
        _navigatedBackSignal = signalFactory.createSignal();
        _folio = folio;
        _folio.getScrollPositionChangedSignal().add(_folioPositionChangedHandler);

        for (Article article : _folio.getArticles()) {
            article.getChangedSignal().add(_changeHandler);

            if (article.isArticleManifestLoaded()) {
                LayoutType type = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null);
                if (type == LayoutType.HORIZONTAL) {
                    article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
                }

                if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
                    saveCurrentReadingPosition();
                }
            }
        }
    }

    private void parsedArticle(Article article) {
        LayoutType type = _folioViewUtils.getCurrentArticleLayoutPolicy(article, null);
        if (type == LayoutType.HORIZONTAL) {
            article.getScrollPositionChangedSignal().add(_horizontalArticlePositionChangedHandler);
        }

        if (_folio.getArticles().indexOf(article) == _folio.getScrollPosition().getFocusIndex()) {
            saveCurrentReadingPosition();
        }
    }

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _horizontalArticlePositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {
        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> value) {
            // Changes sent by this class itself, during goBackToLastSavedLocation, are skipped so
            // restoring a position does not save it again.
            if (value.getSender() != FolioBackStackManager.this) {
                saveCurrentReadingPosition();
            }
        }
    };

    private final Signal.Handler<List<PropertyChange<Article>>> _changeHandler = new Signal.Handler<List<PropertyChange<Article>>>() {
        @Override
        public void onDispatch(List<PropertyChange<Article>> object) {
            for (PropertyChange<Article> change : object) {
                if (change.getPropertyName().equals("isArticleManifestLoaded")) {
                    parsedArticle(change.getChangedObject());
                    break;
                }
            }
        }
    };

    private final Signal.Handler<ChangeSignalMessage<ScrollPosition>> _folioPositionChangedHandler = new Signal.Handler<ChangeSignalMessage<ScrollPosition>>() {

        @Override
        public void onDispatch(ChangeSignalMessage<ScrollPosition> message) {
            if (message.getSender() != FolioBackStackManager.this) {
                saveCurrentReadingPosition();
            }
        }
    };

    /**
     * When a push makes the history exceed 26 entries, remove(0) drops the bottom of the stack,
     * the oldest entry; the 27th push discards the first save. The signal fires only once at least
     * two entries exist, since that is when going back becomes possible.
     */
    private void saveReadingPosition(ReadingPosition readingPosition) {
        _readingPositions.push(readingPosition);

        //Limit our size.
        if (_readingPositions.size() > 26) {
            _readingPositions.remove(0);
        }

        if (canGoToPreviousReadingPosition()) {
            _newPositionSavedSignal.dispatch(null);
        }
    }

    /**
     * Compares against the top entry as the last saved position. With an empty history, a fresh
     * entry built from the current folio position serves as the baseline and is not pushed itself;
     * the only push happens in saveReadingPosition when shouldSave ends true.
     */
    private void saveCurrentReadingPosition() {
        boolean shouldSave = false;
        boolean folioPositionChanged;

        ReadingPosition readingPosition;
        if (_readingPositions.isEmpty()) {
            readingPosition = new ReadingPosition();
            readingPosition.folioPosition = _folio.getScrollPosition();
            folioPositionChanged = true;
        }
        else {
            readingPosition = _readingPositions.peek();
            folioPositionChanged = false;
        }

        ScrollPosition currentFocusPosition = readingPosition.folioPosition;

        int originalFocusPosition = currentFocusPosition.getFocusIndex();
        int folioFocusIndex = _folio.getScrollPosition().getFocusIndex();

        ReadingPosition newReadingPosition = new ReadingPosition();
        newReadingPosition.folioPosition = currentFocusPosition;

        Dimension folioDimensions = _folioViewUtils.getCurrentFolioDimensions(_folio);

        // Applies only while the history is empty: a right-bound folio opening at BEGINNING does
        // not count as a folio change, and the focus-index comparison is skipped.
        if (_folio.isRightBinding() && _readingPositions.isEmpty() && ScrollPosition.BEGINNING.equals(_folio.getScrollPosition())) {
            //Don't re-save beginning position when we've just launched the folio
            folioPositionChanged = false;
        } else if (folioFocusIndex != originalFocusPosition) {
            //Focus article has changed since last save.  Save the entire horizontal space width
            currentFocusPosition = new ScrollPosition(folioFocusIndex * folioDimensions.width, folioFocusIndex, folioFocusIndex, folioFocusIndex);
            // For example, a saved focus of 2, a current focus of 4 and a folio width of 1024 give
            // a position whose first value is 4096 and whose three indices are all 4.
            newReadingPosition.folioPosition = currentFocusPosition;
            folioPositionChanged = true;
        }

        Article focusArticle = _folio.getArticles().get(folioFocusIndex);
        LayoutType viewForScrollPosition = _folioViewUtils.getCurrentArticleLayoutPolicy(focusArticle, null);
        // A null layout policy leaves shouldSave false, even when the focus article changed.
        if (viewForScrollPosition != null) {
            //If the article uses logical layout and we've moved the first and last page that will be included in a new layout beyond
            //the original pages that were included, we should save
            if (viewForScrollPosition == LayoutType.HORIZONTAL) {
                int originalPosition = readingPosition.articlePosition.getFirstIndex();

                ScrollPosition articlePosition = focusArticle.getScrollPosition();
                int pageIndexBeforeMovement = articlePosition.getFirstIndex();
                int pageIndex = articlePosition.getLastIndex();

                if (_folio.isRightBinding() && ScrollPosition.BEGINNING.equals(articlePosition)) {
                    //Don't re-save beginning position when we've just launched the folio
                } else {
                    // A page range entirely on one side of the saved first page counts as a move:
                    // with a saved page of 5, a range of 2 to 3 saves page 3 and a range of 7 to 8
                    // saves page 7, the page nearer the old position; a range of 4 to 6 straddles
                    // it and saves only if the folio focus changed.
                    if (pageIndexBeforeMovement < originalPosition && pageIndex < originalPosition) {
                        //Moved before the saved page.  Save width is one window width
                        articlePosition = new ScrollPosition(pageIndex * folioDimensions.width, pageIndex, pageIndex, pageIndex);
                        newReadingPosition.articlePosition = articlePosition;
                        shouldSave = true;
                    } else if (pageIndexBeforeMovement > originalPosition && pageIndex > originalPosition) {
                        //Moved past the saved page.  Save width is one window width
                        articlePosition = new ScrollPosition(pageIndexBeforeMovement * folioDimensions.width, pageIndexBeforeMovement,
                            pageIndexBeforeMovement, pageIndexBeforeMovement);
                        newReadingPosition.articlePosition = articlePosition;
                        shouldSave = true;
                    } else {
                        //No major change within the article
                        newReadingPosition.articlePosition = articlePosition;
                        shouldSave = folioPositionChanged;
                    }
                }
            } else {
                // Non-horizontal articles save only on a folio focus change, and their entry keeps
                // DEFAULT_ARTICLE_POSITION, so going back restores only the folio position.
                shouldSave = folioPositionChanged;
            }
        }

        if (shouldSave) {
            saveReadingPosition(newReadingPosition);
        }
    }

    /**
     * The top entry is the current position, so it is popped and the entry beneath becomes the
     * target while staying on the stack as the new current position. The article position is
     * restored before the folio position, both with this as sender so the handlers here do not
     * record them.
     */
    public void goBackToLastSavedLocation() {
        if (canGoToPreviousReadingPosition()) {
            _readingPositions.pop();

            ReadingPosition readingPosition = _readingPositions.peek();
            if (readingPosition.articlePosition != DEFAULT_ARTICLE_POSITION) {
                _folio.getArticles().get(readingPosition.folioPosition.getFocusIndex()).setScrollPosition(readingPosition.articlePosition, this, true);
            }
            _folio.setScrollPosition(readingPosition.folioPosition, this, true);
            _navigatedBackSignal.dispatch(null);
        }
    }

    /**
     * Two entries are needed because the top one is the current position and only the one beneath
     * it can be returned to.
     */
    public boolean canGoToPreviousReadingPosition() {
        return _readingPositions.size() >= 2;
    }

    public Signal<Void> getNewPositionSavedSignal() {
        return _newPositionSavedSignal;
    }

    public SignalFactory.SignalImpl<Void> getNavigatedBackSignal() {
        return _navigatedBackSignal;
    }
}

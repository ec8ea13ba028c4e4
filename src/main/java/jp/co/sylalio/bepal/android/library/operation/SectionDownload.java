package jp.co.sylalio.bepal.android.library.operation;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.FolioPart;
import jp.co.sylalio.bepal.android.model.OtherFolioPart;
import jp.co.sylalio.bepal.android.model.vo.DownloadPriority;
import jp.co.sylalio.bepal.android.persistence.ModelObjectCache;
import jp.co.sylalio.bepal.android.persistence.Persistable;
import jp.co.sylalio.bepal.android.persistence.PostConstruct;
import jp.co.sylalio.bepal.android.signal.SignalFactory;

@DatabaseTable
public class SectionDownload extends BaseSectionDownload<SectionDownload> implements Persistable, PostConstruct {
    private static Dao<SectionDownload, String> _dao = null;
    // dispatched once no high priority part is left to download
    private SignalFactory.SignalImpl<Void> _highPriorityDoneSignal;
    private boolean _shouldNotifyHighPriorityDone = false;

    /**
     * The DAO is created on the first call and reused by every instance after that.
     */
    public static Dao<SectionDownload, String> getDao() throws SQLException {
        if(_dao == null) {
            _dao = _persistenceManager.createDao(SectionDownload.class);
        }
        return _dao;
    }

    /**
     * The flag is cleared before dispatching, so the signal fires at most once for each time
     * preDownloadSection sets the flag.
     */
    @Override
    protected void notifyOthersPartDone() {
        if(_shouldNotifyHighPriorityDone && !hasHighPriorityPart()) {
            _shouldNotifyHighPriorityDone = false;
            _highPriorityDoneSignal.dispatch(null);
        }
    }

    /* package */SectionDownload () {
    }

    /** rearrange the queue and suspend all other active downloads,
     *  thus reprioritizing the given article
     *  @param article to prioritize
     *  @return false if the folio is not viewable, true otherwise
     */
    /* package */ boolean reprioritizeArticle(final Article article) {
        boolean ret = true;
        if(_getSection().getFolio().isViewable()) {
            // Nothing is reordered when the article is already installed or is already the same
            // object at the head of the queue.
            if(!article.isInstalled() && _downloadQueue.peek() != article) {
                // set the current prioritizedArticle
                _prioratizedArticle = article;

                // remove all active downloads except for the reprioritized article
                // (if it is already active) and start the reprioritized article
                synchronized(_activeDownloads) {
                    boolean hasSet = false;
                    // An active download of the article itself is kept only while its operation is
                    // neither cancelled nor suspended. Every other active operation is suspended.
                    for(final FolioPart<?> part : _activeDownloads) {
                        final Operation op = part.getCurrentStateChangingOperation();
                        if(part.equals(article) && op != null &&
                                !op.isCancelled() &&
                                !op.isSuspended()) {
                            hasSet = true;
                        } else if(op != null){
                            op.suspend();
                        }
                    }
                    // After this, at most one entry is active: the kept article, resumed if it had
                    // stopped.
                    _activeDownloads.clear();
                    if(hasSet) {
                        if(!article.getCurrentStateChangingOperation().isActive()) {
                            article.getCurrentStateChangingOperation().resume();
                        }
                        _activeDownloads.add(article);
                    }
                }

                synchronized(_downloadQueue) {
                    // set the state to PAUSED while the queue is rebuilt
                    setState(OperationState.PAUSED);

                    // clear the download queue
                    _downloadQueue.clear();

                    // re-fill the queue
                    for(final FolioPart<?> part : getSection().getPartsMap().values()) {
                        if (!part.isInstalled()) {
                            _downloadQueue.add(part);
                        }
                    }
                }

                // now reset the amount of concurrent downloads, and resume
                NUM_SIMULTANEOUS_PART_DOWNLOADS = 1;
                resume();
            }
        } else {
            // this folio isn't viewable, so indicate that we failed
            ret = false;
        }
        return ret;
    }

    @Override
    public void postConstruct() {
        // Only instances that already have an id go into the DAO object cache. A cache failure is
        // logged and construction continues.
        if (getId() != null) {
            try {
                ((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionDownload.class,
                        getId(), this);
            } catch (SQLException e) {
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionDownload to the database cache", e);
            }
        }

        super.postConstruct();

        // The signal exists only after postConstruct. Before that, getPriorityDownloadDoneSignal
        // returns null.
        _highPriorityDoneSignal = _signalFactory.createSignal();
    }

    public SignalFactory.SignalImpl<Void> getPriorityDownloadDoneSignal() {
        return _highPriorityDoneSignal;
    }

    @Override
    public Dao<SectionDownload, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected void preDownloadSection() {
        try {
            persist();
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
            // Both locks are held, active list first, so the flag below is computed against the
            // refilled queue.
            synchronized(_activeDownloads) {
                synchronized(_downloadQueue) {
                    // re-fill the queue
                    _downloadQueue.clear();
                    for(final FolioPart<?> part : getSection().getPartsMap().values()) {
                        if (!part.isInstalled()) {
                            _downloadQueue.add(part);
                        }
                    }

                    // now let us determine if we should dispatch the high priority done
                    // notification
                    _shouldNotifyHighPriorityDone = hasHighPriorityPart();
                }
            }

        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
        }
    }

    /**
     * Only the active downloads and the head of the queue are checked. Parts further back are
     * ignored.
     */
    private boolean hasHighPriorityPart() {
        synchronized(_activeDownloads) {
            for(final FolioPart<?> part : _activeDownloads) {
                if(isHighPriorityPart(part)) {
                    return true;
                }
            }
            // now check the head of the queue (if any), under the same lock: processQueue moves a
            // part from the queue to the active downloads while holding it
            final FolioPart<?> part = _getDownloadQueue().peek();
            if(part != null && isHighPriorityPart(part)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A part counts as high priority if it has HIGH priority, is any OtherFolioPart, or is the
     * article with index 0.
     */
    private boolean isHighPriorityPart(FolioPart<?> part) {
        return part.getDownloadPriority().equals(DownloadPriority.HIGH) ||
                part instanceof OtherFolioPart ||
                part instanceof Article && ((Article)part).getIndex() == 0 ;
    }

}

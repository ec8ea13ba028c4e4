/*
 * A BaseSectionDownload that, while ACTIVE, replaces each installed part that can update with a
 * freshly created part, orphans the old parts and the parts the server no longer lists, and queues
 * the new ones. createQueuesAndProgress fills two lists, orphaned parts and new parts. persist
 * serializes them into a database column, loadSerializedData decodes that column once on first
 * access, and SectionBackupInfo hands the lists out. The lists are read through _getOrphanedParts
 * and _getNewParts, so the stored data is loaded before any caller adds to them or writes them
 * back.
 */
package jp.co.sylalio.bepal.android.library.operation;

import android.util.Base64;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.FolioFactory;
import jp.co.sylalio.bepal.android.model.FolioPart;
import jp.co.sylalio.bepal.android.model.OtherFolioPart;
import jp.co.sylalio.bepal.android.model.vo.ArticleInstallationDescriptor;
import jp.co.sylalio.bepal.android.persistence.ModelObjectCache;
import jp.co.sylalio.bepal.android.signal.collection.SignalingMap;

@DatabaseTable
public class SectionUpdate extends BaseSectionDownload<SectionUpdate> {
    /**
     * Created on the first getDao call and then shared by every SectionUpdate instance.
     */
    private static Dao<SectionUpdate, String> _dao = null;

    /**
     * Set on the first call to loadSerializedData, so the column is decoded at most once per
     * instance; it also serves as that method's lock.
     */
    private AtomicBoolean _haveLoadedSerializedData = new AtomicBoolean(false);
    /**
     * Orphaned parts are the old or server-removed parts dropped by createQueuesAndProgress; new
     * parts are the parts it queued for download.
     */
    private ArrayList<FolioPart<?>> _orphanedParts = new ArrayList<FolioPart<?>>(),
            _newParts = new ArrayList<FolioPart<?>>();
    /**
     * Used by createQueuesAndProgress to build replacement Article and OtherFolioPart objects.
     */
    @Inject FolioFactory _folioFactory;
    /**
     * A Base64 string holding the orphaned list followed by the new list; persist writes it and
     * loadSerializedData reads it.
     */
    @DatabaseField(columnName="serializedUpdatedParts")
    protected String _serializedUpdatedParts;

    public static Dao<SectionUpdate, String> getDao() throws SQLException {
        if(_dao == null) {
            _dao = _persistenceManager.createDao(SectionUpdate.class);
        }
        return _dao;
    }

    /* package */SectionUpdate () {
    }

    @Override
    public void postConstruct() {
        // Only an instance that already has an id is put into the DAO object cache under that id.
        if (getId() != null) {
            try {
                ((ModelObjectCache)getDao().getObjectCache()).silentPut(SectionUpdate.class,
                        getId(), this);
            } catch (SQLException e) {
                // A cache failure is only logged; super.postConstruct still runs.
                DpsLog.e(DpsLogCategory.DATABASE, "The was a problem adding a SectionUpdate to the database cache", e);
            }
        }

        super.postConstruct();
    }

    @Override
    public void persist() throws SQLException {
        // The getters load any stored lists first, so stored parts are never overwritten by empty
        // lists. When both lists are empty, the column keeps its previous value.
        if(_getOrphanedParts().size() > 0 || _getNewParts().size() > 0) {
            DpsLog.d(DpsLogCategory.DOWNLOAD, "now persisting SectionDownload w/id: %s and section: %s", getId(), getSection());
            // Index 0 is the orphaned list and index 1 the new list; loadSerializedData reads them
            // back in this same order.
            final ArrayList<ArrayList<FolioPart<?>>> collection = new ArrayList<ArrayList<FolioPart<?>>>(2);
            collection.add(0, _getOrphanedParts());
            collection.add(1, _getNewParts());
            try {
                // On an IOException the column keeps its old value and the row is still written by
                // super.persist.
                _serializedUpdatedParts = _persistenceUtils.writeObjectCollectionsForPersistence(collection);
            } catch (IOException e) {
                DpsLog.e(DpsLogCategory.DOWNLOAD, e,
                        "There was a problem serializing the FolioPart collections for sectionupdate [%s]", this);
            }
        }
        super.persist();
    }

    public SectionBackupInfo getSectionBackupInfo() {
        return new SectionBackupInfo(_getOrphanedParts(), _getNewParts());
    }

    @Override
    public Dao<SectionUpdate, String> getInternalDao() throws SQLException {
        return getDao();
    }

    @Override
    protected void createQueuesAndProgress() {
        // when not active, delegate to the super class; otherwise replace the
        // updatable parts with new ones, orphan the old ones and rebuild the
        // download queue and progress
        DpsLog.d(DpsLogCategory.DOWNLOAD, "SectionUpdate.createQueuesAndProgress: getState=%s", getState().toString());
        // Outside the ACTIVE state the base class builds the queue and progress; the
        // replace-and-orphan logic below runs only while ACTIVE.
        if(getState() != OperationState.ACTIVE) {
            super.createQueuesAndProgress();
        } else {
            // A part that needs no download counts as fully downloaded, validated and extracted
            // toward the progress totals.
            long totalDownloadBytes = 0,
                    totalInstalledBytes = 0,
                    totalValidatedBytes = 0,
                    totalExtractedBytes = 0;
            SignalingMap<String, FolioPart<?>> partsMap = getSection().getPartsMap();
            synchronized(_downloadQueue) {
                final ArrayList<FolioPart<?>> removeParts = new ArrayList<FolioPart<?>>();
                final ArrayList<FolioPart<?>> newParts = new ArrayList<FolioPart<?>>(); 
                for(final FolioPart<?> part : partsMap.values()) {
                    // A part whose server version is -1 is not downloaded; it goes to removeParts
                    // and is orphaned below.
                    if(part.getCurrentServerVersion() != -1) {
                        // get the size of the download
                        totalDownloadBytes += part.getDownloadSize();
                        // A part is downloaded when it is not installed or can update; otherwise
                        // its bytes count as already done.
                        if(!part.isInstalled() || part.canUpdate()) {
                            // a part that was installed before is replaced by a newly
                            // created one; otherwise the part itself gets downloaded
                            if(part.getInstalledVersion() > -1) {
                                // A part with an installed version above -1 is replaced rather
                                // than downloaded in place, and its old progress entry is dropped.
                                BaseSectionDownload.Progress._partProgressMap.remove(part);
                                FolioPart<?> newGenPart = null;
                                // The replacement is built from the old part's descriptor, so it
                                // has the same kind as the old part.
                                ArticleInstallationDescriptor descriptor = part.createArticleInstallationDescriptor(false);
                                if(part instanceof Article) {
                                    newGenPart = _folioFactory.createArticle(descriptor, _getSection().getFolio());
                                } else if(part instanceof OtherFolioPart) {
                                    // Moves the old OtherFolioPart's directory aside before the
                                    // replacement part is created.
                                    backupOtherFolioPartDir(part);
                                    newGenPart = _folioFactory.createOtherFolioPart(descriptor, _getSection().getFolio());
                                }

                                DpsLog.d(DpsLogCategory.DOWNLOAD, "FolioUpdate.createQueuesAndProgress: replace article, old=%s, new=%s",
                                        part.getLocalStorageId(), newGenPart.getLocalStorageId());

                                // The old part is orphaned and the replacement is queued in its
                                // place.
                                removeParts.add(part);
                                newParts.add(newGenPart);
                            } else {
                                // A part that was never installed is queued as it is.
                                newParts.add(part);
                            }
                        } else {
                            totalInstalledBytes += part.getDownloadSize();
                            totalValidatedBytes += part.getDownloadSize();
                            totalExtractedBytes += part.getDownloadSize();
                        }
                    } else {
                        removeParts.add(part);
                    }
                }

                // Each removed part is orphaned and persisted; a database error is logged and the
                // loop continues with the next part.
                for(FolioPart<?> rPart : removeParts) {
                    rPart.orphan();
                    try {
                        rPart.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    Progress._partProgressMap.remove(rPart);
                }
                // The parts are appended, so repeated active calls add to the list.
                _getOrphanedParts().addAll(removeParts);

                for(FolioPart<?> aPart : newParts) {
                    // Links the part to this section and folio before it is queued and persisted.
                    aPart.associateSection(_getSection(), true);
                    aPart.associateFolio(_getSection().getFolio());
                    // Skips a part that is already queued or already downloading, so no part is
                    // queued twice.
                    if (!_getDownloadQueue().contains(aPart) && !_activeDownloads.contains(aPart)) {
                        _getDownloadQueue().add(aPart);
                    }
                    try {
                        aPart.persist();
                    } catch (SQLException e) {
                        DpsLog.e(DpsLogCategory.DATABASE, e);
                    }
                    // Drops any stale progress entry for the part, so its progress starts fresh.
                    Progress._partProgressMap.remove(aPart);
                }
                _getNewParts().addAll(newParts);

                // now we should go sort the folio's articles correctly
                Collections.sort(_getSection().getFolio().getArticles(), new Folio.ArticleComparatorByIndex(_getSection().getFolio().isRightBinding()));
            }

            // For example, parts of 10, 20 and 30 bytes where only the 30-byte part is installed
            // and current give a total of 60 and 30 bytes downloaded, validated and extracted.
            final Progress p = new Progress(_getSection(), totalDownloadBytes);
            p._bytesDownloaded = totalInstalledBytes;
            p._bytesValidated = totalValidatedBytes;
            p._bytesExtracted = totalExtractedBytes;
            updateProgress(p);
        }
    }

    /**
     * Unlike SectionDownload, this does not rebuild the queue; the queue stays as
     * createQueuesAndProgress built it. persist runs first, so if it throws an SQLException, the
     * installed version is not set.
     */
    @Override
    protected void preDownloadSection() {
        try {
            persist();
            _getSection().setInstalledVersion(_key, _getSection().getCurrentServerVersion());
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.DOWNLOAD, "SQLException in SectionDownload.preDownloadSection, err=%s", e.toString());
        }
    }

    /**
     * Loads the stored lists before returning the live orphaned list.
     */
    private ArrayList<FolioPart<?>> _getOrphanedParts() {
        loadSerializedData();
        return _orphanedParts;
    }

    /**
     * Loads the stored lists before returning the live new list.
     */
    private ArrayList<FolioPart<?>> _getNewParts() {
        loadSerializedData();
        return _newParts;
    }

    private void loadSerializedData() {
        // The first caller decodes the column while later callers wait on the lock. The flag is
        // set before decoding, so a failed decode is never retried.
        synchronized(_haveLoadedSerializedData) {
            if(!_haveLoadedSerializedData.getAndSet(true)) {
                try {
                    synchronized(_orphanedParts) {
                        synchronized(_newParts) {
                            if(_serializedUpdatedParts != null && _serializedUpdatedParts.length() > 0) {
                                // Decodes only into empty lists, so parts already held in memory
                                // are kept and not duplicated.
                                if(_orphanedParts.size() == 0 && _newParts.size() == 0) {
                                    // A flags value of 0 is Base64.DEFAULT.
                                    final byte[] bytes = Base64.decode(_serializedUpdatedParts, 0);
                                    final ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(bytes));
                                    // Resolves each stored id back to a FolioPart through
                                    // FolioPart.queryForId.
                                    final Queryable<FolioPart<?>> queryable = new Queryable<FolioPart<?>>() {
                                        @Override
                                        public FolioPart<?> queryForId(String id) throws SQLException {
                                            return FolioPart.queryForId(id);
                                        }
                                    };
                                    // The orphaned list is read first and the new list second,
                                    // matching the order persist writes them in.
                                    _persistenceUtils.readPersistedObjectCollection(ois, _orphanedParts, queryable);
                                    _persistenceUtils.readPersistedObjectCollection(ois, _newParts, queryable);
                                    ois.close();
                                }
                            }
                        }
                    }
                } catch (SQLException e) {
                    // A read failure is logged as a warning; the lists keep whatever was read
                    // before the error.
                    DpsLog.w(DpsLogCategory.DATABASE, e, "Unable to read persisted data for sectionupdate [%s]", this);
                } catch (IOException e) {
                    DpsLog.w(DpsLogCategory.DOWNLOAD, e, "Unable to read persisted data for sectionupdate [%s]", this);
                }
            }
        }
    }

    /**
     * moves the install directory of an OtherFolioPart aside to a "TEMP_BACKUP" directory
     */
   private void backupOtherFolioPartDir(FolioPart<?> part) {
       // Parts other than OtherFolioPart are left untouched.
       if (part instanceof OtherFolioPart) {
           File fromFile = part.getRoot();
           if (fromFile != null) {
               try {
                   if (fromFile.isDirectory()) {
                       // The suffix is appended straight to the path, so /data/part becomes
                       // /data/partTEMP_BACKUP.
                       File toFile = new File(fromFile.getAbsolutePath() + "TEMP_BACKUP");
                       DpsLog.d(DpsLogCategory.DOWNLOAD, "create new directory for non artilce. old filename=%s, " +
                               "new filename=%s", part.getRoot().getAbsolutePath(), toFile.getAbsolutePath());
                       // The part's root is updated only when the rename succeeds; otherwise the
                       // part keeps pointing at its original directory.
                       boolean isSuccess = fromFile.renameTo(toFile);
                       if (isSuccess) {
                           ((OtherFolioPart)part).setRoot(_key, toFile);
                       } else {
                           DpsLog.w(DpsLogCategory.DOWNLOAD, "rename part to new file[%s] failed", toFile.getAbsolutePath());
                       }
                   }
               } catch (SecurityException ex) {
                   // Both exceptions are only logged, so the update goes on without a backup.
                   DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of SecurityException", fromFile.getAbsolutePath());
               } catch (NullPointerException e) {
                   DpsLog.w(DpsLogCategory.DOWNLOAD, "rename file [%s] to new file failed because of NullPointerException", fromFile.getAbsolutePath());
               }
           }
       }
   }
    
    /**
     * container class which wraps the list of orphaned and new parts
     *
     */
    public static class SectionBackupInfo {
        /**
         * Holds the same list objects that the SectionUpdate holds, not copies of them.
         */
        private ArrayList<FolioPart<?>> _orphanedParts;
        private ArrayList<FolioPart<?>> _newParts;

        /* package */SectionBackupInfo(
                final ArrayList<FolioPart<?>> orphanedParts,
                final ArrayList<FolioPart<?>> newParts) {
            _orphanedParts = orphanedParts;
            _newParts = newParts;
        }

        public ArrayList<FolioPart<?>> getOrphanedParts() {
            return _orphanedParts;
        }

        public ArrayList<FolioPart<?>> getNewParts() {
            return _newParts;
        }
    }
}

/*
 * Stores preview bitmaps as JPEG files in one directory and tracks each file with a database row
 * keyed by folio id, orientation, width and height. Reads, writes, checks and trims all
 * synchronize on the cache instance, and the background stale-record removal takes the same lock,
 * so a record and its file are never swapped while another method is looking at them. getPreview
 * only chooses the file under the lock and decodes it outside. RecordManager wraps the ORMLite DAO
 * and creates the table lazily on first use.
 */
package jp.co.sylalio.bepal.android.library.preview;

import android.graphics.Bitmap;

import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.SelectArg;
import com.j256.ormlite.table.TableUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

/**
 * Keeps previews as image files in one directory, with a {@link FolioPreviewRecord} row per folio,
 * orientation and size telling which file holds it and for which preview version. A record whose
 * version no longer matches the folio's preview version is stale: it is not served, and it is
 * removed with its file.
 */
class DiskPreviewCache implements PreviewCache {

    /**
     * Quality argument to Bitmap.compress for every stored preview, on Android's 0 to 100 scale.
     */
    private static final int JPEG_QUALITY = 90;

    /**
     * Every temp file that cachePreview creates goes here, and each record points at one of these
     * files.
     */
    private final File _cacheDir;
    private final RecordManager _records;
    private final FileUtils _fileUtils;
    private final StreamFactory _streamFactory;
    private final BitmapFactory _bitmapFactory;
    private final BackgroundExecutor _executor;

    DiskPreviewCache(File cacheDir, RecordManager records, FileUtils fileUtils, StreamFactory streamFactory, BitmapFactory bitmapFactory, BackgroundExecutor executor) {
        _cacheDir = cacheDir;
        _records = records;
        _fileUtils = fileUtils;
        _streamFactory = streamFactory;
        _bitmapFactory = bitmapFactory;
        _executor = executor;
    }

    /**
     * Decodes the cached file. A stale record is removed in the background, and a miss gives null.
     */
    @Override
    public RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException {
        // Stays null on a miss or a stale record, which skips the decode below and makes the
        // method return null.
        File file = null;
        synchronized (this) {
            FolioPreviewRecord record = findRecord(descriptor);
            if (record != null) {
                if (isCurrent(record, descriptor)) {
                    file = record.cachedImageFile;
                } else {
                    // The deletion is queued rather than done here, so this call returns its miss
                    // without waiting for file and database work.
                    removeIfStaleInBackground(descriptor);
                }
            }
        }

        RefCountedBitmap preview = null;
        if (file != null) {
            // Runs outside the lock so a slow decode does not block other threads; a file that
            // exists but cannot be decoded gives null and its record is kept.
            preview = _bitmapFactory.decodeFile(file.getPath());
            DpsLog.d(DpsLogCategory.PREVIEW_IMAGES, "[%s] [Disk Preview Cache] [%s] %s.", android.os.Process.myTid(), descriptor, preview != null ? "Hit" : "Unreadable file");
        }
        return preview;
    }

    /**
     * Writes the bitmap as a JPEG file and points the descriptor's record at it, replacing the
     * file of an older version.
     */
    @Override
    public synchronized boolean cachePreview(RefCountedBitmap bitmap, PreviewDescriptor descriptor) {
        boolean stored = false;
        File file = null;
        try {
            // A unique temp name means the new preview never overwrites the file the current
            // record still points to until the record is switched at 110.
            file = _fileUtils.createTempFile("preview_", ".jpg", _cacheDir);
            OutputStream out = _streamFactory.createFileOutputStream(file, false);
            try {
                // compress returns false when the bitmap cannot be encoded; then no record is
                // touched and the new file is deleted at 122.
                stored = bitmap.getBitmap().compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, out);
            } finally {
                // Closed in finally so the stream is released even if compress throws; an
                // IOException from close goes to the catch at 113 and the file is then deleted.
                out.close();
            }

            if (stored) {
                // An existing row for the same folio, orientation and size is reused and updated
                // instead of a second row being created.
                FolioPreviewRecord record = findRecord(descriptor);
                if (record == null) {
                    record = new FolioPreviewRecord();
                    record.folioId = descriptor.folio.getId();
                    record.orientation = descriptor.orientation;
                    record.width = descriptor.dimensions.width;
                    record.height = descriptor.dimensions.height;
                } else if (record.cachedImageFile != null) {
                    // The previous version's file is deleted before the save; isCurrent also
                    // checks that the file exists, so a record whose file is gone is not served.
                    record.cachedImageFile.delete();
                }
                // Stamps the folio's current version for this orientation; once the folio's
                // version moves on, isCurrent treats the record as stale.
                record.version = getPreviewVersion(descriptor);
                record.cachedImageFile = file;
                _records.save(record);
            }
        } catch (IOException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Could not write the preview of [%s].", descriptor);
            stored = false;
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Could not record the preview of [%s].", descriptor);
            stored = false;
        }

        // Removes the new temp file after any failure; file is still null only when createTempFile
        // itself threw.
        if (!stored && file != null) {
            file.delete();
        }
        return stored;
    }

    /**
     * Nothing is decoded and a stale record is not removed here; this only answers whether
     * getPreview would find a current file.
     */
    @Override
    public synchronized boolean isCached(PreviewDescriptor descriptor) {
        FolioPreviewRecord record = findRecord(descriptor);
        return record != null && isCurrent(record, descriptor);
    }

    /**
     * Removes the records and files of every folio not in the given collection.
     */
    @Override
    public synchronized void trimCache(Collection<Folio> assetsToKeep) throws InterruptedException {
        // The ids go into a set so that each record's check is a hash lookup; an empty collection
        // removes every record.
        Set<String> idsToKeep = new HashSet<String>(assetsToKeep.size());
        for (Folio folio : assetsToKeep) {
            idsToKeep.add(folio.getId());
        }

        List<FolioPreviewRecord> records;
        try {
            records = _records.findAll();
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Could not read the preview records.");
            // If the records cannot be read, the cache is left as it is.
            return;
        }

        for (FolioPreviewRecord record : records) {
            // Thread.interrupted clears the flag before the throw; records deleted before the
            // interruption stay deleted.
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            if (!idsToKeep.contains(record.folioId)) {
                deleteRecord(record);
            }
        }
    }

    /**
     * The record is looked up again when the task runs, since a new preview may have been cached
     * under it in the meantime.
     */
    private void removeIfStaleInBackground(final PreviewDescriptor descriptor) {
        _executor.execute(new Runnable() {
            @Override
            public void run() {
                // The same monitor as the public methods, so this re-check and delete cannot
                // interleave with cachePreview replacing the record.
                synchronized (DiskPreviewCache.this) {
                    FolioPreviewRecord record = findRecord(descriptor);
                    if (record != null && !isCurrent(record, descriptor)) {
                        deleteRecord(record);
                    }
                }
            }
        });
    }

    /**
     * A database error is logged and read as "no record", so getPreview misses and cachePreview
     * creates a new row.
     */
    private FolioPreviewRecord findRecord(PreviewDescriptor descriptor) {
        try {
            return _records.find(descriptor.folio.getId(), descriptor.orientation, descriptor.dimensions.width, descriptor.dimensions.height);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Could not read the preview record of [%s].", descriptor);
            return null;
        }
    }

    /**
     * The file goes first; if the row delete then fails, the remaining row points at a missing
     * file, and isCurrent rejects it.
     */
    private void deleteRecord(FolioPreviewRecord record) {
        if (record.cachedImageFile != null) {
            record.cachedImageFile.delete();
        }
        try {
            _records.delete(record);
        } catch (SQLException e) {
            DpsLog.e(DpsLogCategory.PREVIEW_IMAGES, e, "Could not delete the preview record of [%s].", record.folioId);
        }
    }

    /**
     * Example: a record at version 3 for a folio whose portrait preview version is now 4 is stale
     * even though its file exists.
     */
    private static boolean isCurrent(FolioPreviewRecord record, PreviewDescriptor descriptor) {
        return record.version == getPreviewVersion(descriptor)
            && record.cachedImageFile != null
            && record.cachedImageFile.exists();
    }

    /**
     * Any orientation other than PORTRAIT reads the landscape version.
     */
    private static int getPreviewVersion(PreviewDescriptor descriptor) {
        return descriptor.orientation == Orientation.PORTRAIT
            ? descriptor.folio.getPortraitPreviewVersion()
            : descriptor.folio.getLandscapePreviewVersion();
    }

    /**
     * Reads and writes the {@link FolioPreviewRecord} rows. The table is created on first use.
     */
    static class RecordManager {
        private final ApplicationOpenHelper _helper;
        /**
         * Null until the first getDao call.
         */
        private Dao<FolioPreviewRecord, Integer> _dao = null;

        RecordManager(ApplicationOpenHelper helper) {
            _helper = helper;
        }

        /**
         * Synchronized so that concurrent first calls do not both create the table and the DAO;
         * later calls return the cached DAO.
         */
        private synchronized Dao<FolioPreviewRecord, Integer> getDao() throws SQLException {
            if (_dao == null) {
                TableUtils.createTableIfNotExists(_helper.getConnectionSource(), FolioPreviewRecord.class);
                _dao = _helper.getDao(FolioPreviewRecord.class);
            }
            return _dao;
        }

        FolioPreviewRecord find(String folioId, Orientation orientation, int width, int height) throws SQLException {
            // SelectArg passes each value as a bound argument instead of text in the SQL;
            // queryForFirst gives null when no row matches.
            return getDao().queryBuilder().where()
                .eq("folioId", new SelectArg(folioId)).and()
                .eq("orientation", new SelectArg(orientation)).and()
                .eq("width", new SelectArg(width)).and()
                .eq("height", new SelectArg(height))
                .queryForFirst();
        }

        List<FolioPreviewRecord> findAll() throws SQLException {
            return getDao().queryForAll();
        }

        void save(FolioPreviewRecord record) throws SQLException {
            // createOrUpdate inserts the row when its id is not in the table yet and updates it
            // otherwise.
            getDao().createOrUpdate(record);
        }

        void delete(FolioPreviewRecord record) throws SQLException {
            getDao().delete(record);
        }
    }
}

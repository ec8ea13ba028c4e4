/*
 * Brings persisted state forward after an app update. upgradeViewer reads the viewer version last
 * stored in the "UpgradePrefs" preferences and compares it with the running one. For versions
 * below fixed thresholds it queues entitlement work, then stores the new version. It also starts a
 * one-time background deletion of legacy external-storage folders, tracked by a flag in the same
 * preferences. upgradeDatabase applies SQLite schema steps for each database version below the
 * target and checks that each table exists before changing it. The injected fields must be set
 * before any method runs.
 */
package jp.co.sylalio.bepal.android.persistence;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory;
import jp.co.sylalio.bepal.android.utils.Version;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

@Singleton
public class UpgradeHelper {

    /**
     * These are filled by the Dagger adapter and are null until injection.
     */
    @Inject SharedPreferencesFactory _sharedPreferencesFactory;
    @Inject EntitlementService _entitlementService;
    @Inject FileUtils _fileUtils;
    @Inject BackgroundExecutor _backgroundExecutor;

    public UpgradeHelper() {
    }

    public void upgradeViewer() {

        Version currentVersion = MainApplication.VIEWER_VERSION;
        Version oldVersion = getOldVersion();

        // This runs before the version check, so the cleanup is scheduled even when the version is
        // unchanged. The preference flag stops it from repeating once it has completed.
        cleanUpLegacyViewerFoliosIfNeeded();

		/* nothing to do, quick exit */
        if (oldVersion.equals(currentVersion)) {
            return;
        }

		/* first run without any earlier installation */
        if (oldVersion.equals(new Version(0, 0, 0)) && !oldPreferencesFound()) {
            setCurrentVersion();
            return;
        }

        // The two checks are independent and add up: an old version of 31.2 queues both steps,
        // 31.3 queues only authentication, and 31.4 or newer queues neither.
        if (oldVersion.compareTo(new Version(31, 3)) < 0) {
            /* any update below 31.3 must re-register the device */
            _entitlementService.queueReregisterDevice();
        }
        if (oldVersion.compareTo(new Version(31, 4)) < 0) {
            /* any update below 31.4 must authenticate */
            _entitlementService.queueAuthenticate();
        }

        // The version is recorded last, so if the process dies before this point, the queued steps
        // are repeated on the next launch.
        setCurrentVersion();
    }

    /**
     * The steps add up: each "oldVersion < n" block moves the schema to version n. A database at
     * version 1 runs all four blocks in order, and one at version 4 runs only the last block.
     */
    @SuppressWarnings("JavaDoc")
    public void upgradeDatabase(SQLiteDatabase db, int oldVersion, int newVersion) {

        if (oldVersion < 2) {
            // SQLite's ALTER TABLE cannot redefine columns or keys, so the table is rebuilt:
            // create a copy with the new layout, copy the rows, drop the old table and rename.
            // INSERT ... SELECT * depends on the old table having the same columns in the same
            // order. Duplicate localStorageId values would make the INSERT fail against the new
            // primary key.
            if (tableExists(db, "article")) {
				/* copy data from article */
                db.execSQL("CREATE TABLE `article_temp` (`articleScrollPosition` BLOB , `orientations` VARCHAR , `title` VARCHAR , `description` TEXT , `author` VARCHAR , `kicker` VARCHAR , `hasPhoto` SMALLINT , `hasVideo` SMALLINT , `hasAudio` SMALLINT , `hasSlideshow` SMALLINT , `isAdvertisement` SMALLINT , `hideFromToc` SMALLINT , `portraitPages` INTEGER , `landscapePages` INTEGER , `portraitSmoothScrolling` SMALLINT , `landscapeSmoothScrolling` SMALLINT , `targetDimensions` BLOB , `formatVersion` BLOB , `targetViewerVersion` BLOB , `portraitThumbnail` VARCHAR , `landscapeThumbnail` VARCHAR , `tocThumbnail` VARCHAR , `lastUpdated` VARCHAR , `alwaysDisplayOverlays` SMALLINT , `enableZooming` SMALLINT , `collectionData` TEXT , `index` INTEGER , `id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `article_temp` SELECT * FROM `article`;");
                db.execSQL("DROP TABLE `article`;");
                db.execSQL("ALTER TABLE `article_temp` RENAME TO `article`;");
            }

            if (tableExists(db, "otherfoliopart")) {
				/* copy data from otherfoliopart */
                db.execSQL("CREATE TABLE `otherfoliopart_temp` (`id` VARCHAR , `folioId` VARCHAR , `section` VARCHAR , `downloadSize` BIGINT , `uncompressedSize` BIGINT , `md5` VARCHAR , `downloadPriority` VARCHAR , `currentServerVersion` INTEGER , `installedVersion` INTEGER , `isInstalled` SMALLINT , `currentStateChangingOperation` VARCHAR , `tempFile` BLOB , `localStorageId` VARCHAR , `localRoot` BLOB , PRIMARY KEY (`localStorageId`) );");
                db.execSQL("INSERT INTO `otherfoliopart_temp` SELECT * FROM `otherfoliopart`;");
                db.execSQL("DROP TABLE `otherfoliopart`;");
                db.execSQL("ALTER TABLE `otherfoliopart_temp` RENAME TO `otherfoliopart`;");
            }

            // IF EXISTS lets this run whether or not the table was ever created.
            db.execSQL("DROP TABLE IF EXISTS `partdownload`;");
        }
        if (oldVersion < 3) {
            if (tableExists(db, "folio")) {
                // The added columns are NULL in existing rows.
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `isInstantViewable` SMALLINT;");
                db.execSQL("ALTER TABLE `folio` ADD COLUMN `storeDescription` TEXT;");
            }
        }
        if (oldVersion < 4) {
            if (tableExists(db, "article")) {
                db.execSQL("ALTER TABLE `article` ADD COLUMN `isTrustedContent` SMALLINT;");
            }
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `downloadEntitlementType` VARCHAR;");
                // This back-fills only rows with installedVersion above -1. An isFree of 1 gives
                // 'free' and 0 copies entitlementType. Any other isFree value, including NULL,
                // leaves NULL, because the CASE has no ELSE.
                db.execSQL("UPDATE `folio` SET `downloadEntitlementType` = CASE `isFree` WHEN 1 THEN 'free' WHEN 0 THEN `entitlementType` END WHERE `installedVersion` > -1;");
            }
        }
        if (oldVersion < 5) {
            if (tableExists(db, "folio")) {
                db.execSQL("ALTER TABLE `folio` ADD `priceAmountMicros` VARCHAR;");
                db.execSQL("ALTER TABLE `folio` ADD `priceCurrencyCode` VARCHAR;");
            }
        }
    }

    /*
     * Methods used to determine whether preferences of an earlier installation exist
     * and which viewer version was last run.
     */

    private boolean oldPreferencesFound() {
        // A ticket here shows an earlier installation existed even when no viewer version was
        // stored. Mode 0 has the same value as Context.MODE_PRIVATE.
        SharedPreferences entitlementPrefs = _sharedPreferencesFactory.getSharedPreferences("EntitlementPrefs", 0);
        String entitlementTicket = entitlementPrefs.getString("entitlementTicket", null);
        return entitlementTicket != null;
    }

    private Version getOldVersion() {
        SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // A missing key yields "0.0.0", which upgradeViewer treats as a possible first run.
        return Version.fromString(upgradePrefs.getString("oldViewerVersion", "0.0.0"));
    }

    private void setCurrentVersion() {
        SharedPreferences upgradePrefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = upgradePrefs.edit();
        editor.putString("oldViewerVersion", MainApplication.VIEWER_VERSION.toString());
        // apply() updates the in-memory preferences at once and writes to disk asynchronously.
        editor.apply();
    }

    private boolean tableExists(SQLiteDatabase db, String tableName) {
        // This matches any schema object with that name in sqlite_master, including indexes, views
        // and triggers, not only tables.
        Cursor cursor = db.rawQuery("SELECT `name` FROM `sqlite_master` WHERE `name` = ?;", new String[]{tableName});
        if (null == cursor) {
            return false;
        }
        if (cursor.getCount() > 0) {
            cursor.close();
            return true;
        }
        cursor.close();
        return false;
    }

    /*
     * The viewer used a specific set of folders on the external storage to store
     * files for the library.  This will clean up any remnants that might be left behind.
     */

    protected Runnable _cleanUpLegacyFolios = new Runnable() {
        @Override
        public void run() {
            // This runs on the background executor. Each of the three folders is deleted
            // recursively only if it exists as a directory, so a plain file with one of these
            // names is left in place.
            SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
            File externalFilesDir = MainApplication.getAppContext().getExternalFilesDir(null);
            String[] legacyFolders = {".library", ".previews", ".temp"};

            for (String folderName : legacyFolders) {
                File folder = _fileUtils.createFile(externalFilesDir, folderName);

                if (folder.exists() && folder.isDirectory()) {
                    _fileUtils.recursiveDelete(folder, null);
                }
            }

            SharedPreferences.Editor editor = prefs.edit();
            // The flag is set after the loop even when no folder was found, so the scan runs once
            // per install. If run throws before this point, the flag stays false and the scan is
            // scheduled again by the next upgradeViewer.
            editor.putBoolean("cleanUpLegacyFoliosDone", true);
            editor.apply();
        }
    };

    protected void cleanUpLegacyViewerFoliosIfNeeded() {
        SharedPreferences prefs = _sharedPreferencesFactory.getSharedPreferences("UpgradePrefs", Context.MODE_PRIVATE);
        // Only the flag is checked here, so a call made while an earlier run is still queued can
        // schedule it a second time.
        if (!prefs.getBoolean("cleanUpLegacyFoliosDone", false)) {
            _backgroundExecutor.execute(_cleanUpLegacyFolios);
        }
    }
}

/*
 * OrmLite-mapped row describing one cached preview image file by folio id, orientation, width and
 * height, along with a version and the file itself. These four uniqueCombo columns must be unique
 * together, so at most one row exists for each combination.
 */
package jp.co.sylalio.bepal.android.library.preview;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;

import jp.co.sylalio.bepal.android.model.Orientation;

/**
 * OrmLite style data object representation of folio preview DB records.
 */
@DatabaseTable
public class FolioPreviewRecord
{
    /**
     * Assigned by the database on insert.
     */
    @DatabaseField(generatedId = true) protected int _id;
    @DatabaseField(columnName = "width", uniqueCombo = true) protected int width = 0;
    @DatabaseField(columnName = "height", uniqueCombo = true) protected int height = 0;
    @DatabaseField(columnName = "folioId", uniqueCombo = true) protected String folioId = null;
    @DatabaseField(columnName = "orientation", uniqueCombo = true) protected Orientation orientation = null;
    @DatabaseField(columnName = "version") protected int version = 0;
    /**
     * Stored as serialized File bytes rather than as a path string.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE) protected File cachedImageFile = null;
    
    /**
     * No-argument constructor that OrmLite uses to create instances when reading rows.
     */
    FolioPreviewRecord ()
    {
    }
}

/*
 * Maps a FolioPart field in an ORMLite entity to a string column holding the part's local storage
 * id. Writing stores getLocalStorageId(). Reading takes the string from the result row and looks
 * the id up first in the Article DAO, then in the OtherFolioPart DAO. One shared instance is
 * exposed through getSingleton, and the private constructor fixes the SQL type to STRING.
 */
package jp.co.sylalio.bepal.android.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.FolioPart;
import jp.co.sylalio.bepal.android.model.OtherFolioPart;

/*
 * Used in the database to store a reference to a FolioPart by its local storage id
 */
public class FolioPartType extends BaseDataType {

    private final static FolioPartType _singleton = new FolioPartType();
    private final static String[] _associatedClassNames = {
            FolioPart.class.getName()
    };

    private FolioPartType() {
        this(SqlType.STRING, new Class<?>[]{});
    }

    protected FolioPartType(SqlType sqlType, Class<?>[] argClasses) {
        super(sqlType, argClasses);
    }

    public static FolioPartType getSingleton() {
        return _singleton;
    }

    @Override
    public String[] getAssociatedClassNames() {
        return _associatedClassNames;
    }

    @Override
    public Object sqlArgToJava(FieldType fieldType, Object sqlArg, int columnPos) throws SQLException {

        // sqlArg is the string produced by resultToSqlArg.
        String id = (String) sqlArg;

        FolioPart part = null;

        // Article is queried first, so if both tables held the same id, the Article would be
        // returned. An id found in neither table throws an SQLException instead of yielding null.
        part = Article.getDao().queryForId(id);

        if (null != part) {

            return part;

        } else {

            part = OtherFolioPart.getDao().queryForId(id);

            if (null != part) {
                return part;
            }
        }

        throw new SQLException("Could not find FolioPart for id: " + id);
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        try {
            FolioPart part = (FolioPart) javaObject;
            // A null part is stored as NULL. An object that is not a FolioPart fails the cast and
            // is rethrown as an SQLException naming the object.
            return part == null ? null : part.getLocalStorageId();
        } catch (Exception e) {
            throw SqlExceptionUtil.create("Could not serialize FolioPart: " + javaObject, e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String value) throws SQLException {
        throw new SQLException("Default values for FolioPart types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        // The raw id string read here is what sqlArgToJava later resolves into a part.
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field) {
        Class<?> klass = field.getType();
        // This accepts FolioPart and any of its subtypes, such as a field declared as Article.
        return FolioPart.class.isAssignableFrom(klass);
    }

    @Override
    public boolean isComparable() {
        return true;
    }

    @Override
    public boolean isAppropriateId() {
        return false;
    }

    @Override
    public Class<?> getPrimaryClass() {
        return FolioPart.class;
    }

}

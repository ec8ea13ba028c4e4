/*
 * Maps an Operation field in an ORMLite entity to a string column holding the operation's id.
 * Writing stores the id only for operations that implement Persistable; all others become NULL.
 * Reading resolves the string by querying the SectionDownload, SectionUpdate, FolioDownload and
 * FolioUpdate DAOs in that order and returning the first match. Access goes through the shared
 * instance from getSingleton.
 */
package jp.co.sylalio.bepal.android.persistence.datatypes;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.BaseDataType;
import com.j256.ormlite.misc.SqlExceptionUtil;
import com.j256.ormlite.support.DatabaseResults;

import java.lang.reflect.Field;
import java.sql.SQLException;

import jp.co.sylalio.bepal.android.library.operation.FolioDownload;
import jp.co.sylalio.bepal.android.library.operation.FolioUpdate;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.library.operation.SectionDownload;
import jp.co.sylalio.bepal.android.library.operation.SectionUpdate;
import jp.co.sylalio.bepal.android.persistence.Persistable;

@SuppressWarnings("JavaDoc")
public class OperationType extends BaseDataType {

    private final static OperationType _singleton = new OperationType();
    private final static String[] _associatedClassNames = {
            "jp.co.sylalio.bepal.android.utils.operation.Operation"
    };

    private OperationType() {
        this(SqlType.STRING, new Class<?>[]{});
    }

    protected OperationType(SqlType sqlType, Class<?>[] argClasses) {
        super(sqlType, argClasses);
    }

    public static OperationType getSingleton() {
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

        Operation operation = null;

        // The first DAO that holds the id wins, so an id present in several tables resolves to the
        // earliest type in this order.
        operation = SectionDownload.getDao().queryForId(id);

        if (null != operation) {
            return operation;
        }

        operation = SectionUpdate.getDao().queryForId(id);

        if (null != operation) {
            return operation;
        }

        operation = FolioDownload.getDao().queryForId(id);

        if (null != operation) {
            return operation;
        }

        operation = FolioUpdate.getDao().queryForId(id);

        if (null != operation) {
            return operation;
        }

        // When no DAO holds the id, the field reads back as null rather than raising an error.
        return null;
    }

    @Override
    public Object javaToSqlArg(FieldType fieldType, Object javaObject) throws SQLException {
        try {
            Operation operation = (Operation)javaObject;
            // A non-Persistable operation is written as NULL and therefore reads back as null. An
            // object that is not an Operation fails the cast and is rethrown as an SQLException
            // naming the object.
            return operation instanceof Persistable ? operation.getId() : null;
        } catch (Exception e) {
            throw SqlExceptionUtil.create("Could not serialize Operation: " + javaObject, e);
        }
    }

    @Override
    public Object parseDefaultString(FieldType fieldType, String value) throws SQLException {
        throw new SQLException("Default values for Operation types are not supported");
    }

    @Override
    public Object resultToSqlArg(FieldType fieldType, DatabaseResults results, int columnPos) throws SQLException {
        // The raw id string read here is what sqlArgToJava later resolves into an operation.
        return results.getString(columnPos);
    }

    @Override
    public boolean isValidForField(Field field) {
        Class<?> klass = field.getType();
        // This accepts Operation and any of its subtypes, such as a field declared as
        // FolioDownload.
        return Operation.class.isAssignableFrom(klass);
    }

    @Override
    public boolean isComparable() {
        // This type is not comparable, while FolioPartType returns true here.
        return false;
    }

    @Override
    public boolean isAppropriateId() {
        return false;
    }

    @Override
    public Class<?> getPrimaryClass() {
        return Operation.class;
    }

}

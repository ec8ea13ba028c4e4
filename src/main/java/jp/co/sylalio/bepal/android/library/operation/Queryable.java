package jp.co.sylalio.bepal.android.library.operation;

import java.sql.SQLException;

/**
 * This interface is used by {@link PersistenceUtils#readPersistedObjectCollection(java.io.ObjectInputStream, java.util.Collection, Queryable)}.
 * 
 * <p>
 * Using a read method other than simply querying by String ID is not supported.
 * 
 * <p>
 * This is used to read in a persisted object and return it as the instance it was originally.
 */
public interface Queryable<T> {

	/**
	 * Return null when no object has this ID; the readers then log it and skip it. A thrown
	 * SQLException propagates out of the read methods.
	 */
	public T queryForId(String id) throws SQLException;
}

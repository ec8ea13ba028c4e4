package jp.co.sylalio.bepal.android.persistence;

import java.sql.SQLException;

/**
 * This interface defines all of our objects that we will use
 * with ORMLite persistence/retrieval
 */
public interface Persistable {
    void persist() throws SQLException;

    void unpersist() throws SQLException;
}

package jp.co.sylalio.bepal.android.persistence;

/**
 * This interface defines all of our objects that we will use
 * with ORMLite persistence/retrieval
 */
public interface Persistable {

}

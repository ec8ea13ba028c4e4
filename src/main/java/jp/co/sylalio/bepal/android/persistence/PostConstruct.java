package jp.co.sylalio.bepal.android.persistence;

/**
 * When objects are retrieved from persistence the cache
 * needs to check to see if the object needs to be dependency injected
 *
 * Note, this is not really post-construct because we only have access to
 * a field that is present in the object model, not in a POJO implementation
 *
 * This has to be present to kick off preprocessing of content and bindings
 * to dependencies
 */

public interface PostConstruct {

    /**
     * Checked by ModelObjectCache.put() for each newly cached instance; only true leads to
     * injection and postConstruct().
     */
    public boolean shouldPostConstruct();

    /**
     * Runs after injection, so injected fields are already set.
     */
    public void postConstruct();
}

package jp.co.sylalio.bepal.android.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.ObjectGraph;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
 * A {@link com.j256.ormlite.dao.ReferenceObjectCache} that performs dependency injection on objects
 * and calls postConstruct() on objects that are retrieved using ORMLite that implement {@link PostConstruct}.
 * We need this because ORMLite does not call into the application at all during
 * object retrieval (which is fine).
 */
@Singleton
public class ModelObjectCache extends ReferenceObjectCache {
    @Inject
    ObjectGraph applicationGraph;

    @Inject
    public ModelObjectCache() {
        // true makes the cache hold weak references, so entries can vanish once nothing else
        // references them.
        super(true);
    }

    @Override
    public <T, ID> void put(Class<T> clazz, ID id, T data) {
        //check for exact identity, not equality
        if (get(clazz, id) != data) {
            // Stored before injection, so a nested put of the same object during postConstruct()
            // finds it and returns early.
            super.put(clazz, id, data);

            //only call postConstruct() and inject them once
            if (data instanceof PostConstruct && ((PostConstruct) data).shouldPostConstruct()) {
                applicationGraph.inject(data);
                ((PostConstruct) data).postConstruct();
            }
        }
    }

    //Puts into the cache without injecting or running postConstruct()
    public <T, ID> void silentPut(Class<T> clazz, ID id, T data) {
        // A later put() of this same instance then finds it cached and skips injection too.
        super.put(clazz, id, data);
    }
}

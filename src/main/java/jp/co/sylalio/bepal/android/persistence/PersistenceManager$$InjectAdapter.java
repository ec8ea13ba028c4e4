/*
 * Dagger binding that builds PersistenceManager and sets its ModelObjectCache and
 * ApplicationOpenHelper fields from the object graph. Both dependencies are field-injected, since
 * the constructor takes no arguments.
 */
package jp.co.sylalio.bepal.android.persistence;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class PersistenceManager$$InjectAdapter extends Binding<PersistenceManager> implements MembersInjector<PersistenceManager>, Provider<PersistenceManager> {
  private Binding<ModelObjectCache> _modelObjectCache;
  private Binding<ApplicationOpenHelper> _helper;

  public PersistenceManager$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.persistence.PersistenceManager", "members/jp.co.sylalio.bepal.android.persistence.PersistenceManager", true, jp.co.sylalio.bepal.android.persistence.PersistenceManager.class);
  }

  /**
   * Resolves both bindings, and this must happen before get or injectMembers, which would
   * otherwise dereference null bindings.
   */
  @Override public void attach(Linker linker) {
    _modelObjectCache = (Binding<ModelObjectCache>) linker.requestBinding("jp.co.sylalio.bepal.android.persistence.ModelObjectCache", jp.co.sylalio.bepal.android.persistence.PersistenceManager.class);
    _helper = (Binding<ApplicationOpenHelper>) linker.requestBinding("jp.co.sylalio.bepal.android.persistence.ApplicationOpenHelper", jp.co.sylalio.bepal.android.persistence.PersistenceManager.class);
  }

  /**
   * Both are listed only as member-injection dependencies, and getBindings stays empty because
   * construction needs nothing.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_modelObjectCache);
    injectMembersBindings.add(_helper);
  }

  @Override public jp.co.sylalio.bepal.android.persistence.PersistenceManager get() {
    jp.co.sylalio.bepal.android.persistence.PersistenceManager result = new jp.co.sylalio.bepal.android.persistence.PersistenceManager();
    injectMembers(result);
    return result;
  }

  /**
   * The cache and helper bindings were created with the singleton flag, so each call hands back
   * the same instances, and every DAO made by the manager shares one cache and one database
   * helper.
   */
  @Override public void injectMembers(jp.co.sylalio.bepal.android.persistence.PersistenceManager object) {
    object._modelObjectCache = _modelObjectCache.get();
    object._helper = _helper.get();
  }
}

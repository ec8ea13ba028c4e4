/*
 * Dagger binding that creates ModelObjectCache instances and injects the application ObjectGraph
 * into them. The cache then uses that graph to inject the objects it stores. The superclass
 * ReferenceObjectCache is covered by its own members binding, so fields declared higher up are
 * injected as well.
 */
package jp.co.sylalio.bepal.android.persistence;

import com.j256.ormlite.dao.ReferenceObjectCache;

import dagger.MembersInjector;
import dagger.ObjectGraph;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class ModelObjectCache$$InjectAdapter extends Binding<ModelObjectCache> implements MembersInjector<ModelObjectCache>, Provider<ModelObjectCache> {
  private Binding<ObjectGraph> applicationGraph;
  private Binding<ReferenceObjectCache> _referenceObjectCacheBinding;

  public ModelObjectCache$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.persistence.ModelObjectCache", "members/jp.co.sylalio.bepal.android.persistence.ModelObjectCache", true, jp.co.sylalio.bepal.android.persistence.ModelObjectCache.class);
  }

  @Override public void attach(Linker linker) {
    applicationGraph = (Binding<ObjectGraph>) linker.requestBinding("dagger.ObjectGraph", jp.co.sylalio.bepal.android.persistence.ModelObjectCache.class);
    // Requested by its members key as a non-required library binding, so a superclass without
    // injected fields does not fail linking.
    _referenceObjectCacheBinding = (Binding<ReferenceObjectCache>) linker.requestBinding("members/com.j256.ormlite.dao.ReferenceObjectCache", jp.co.sylalio.bepal.android.persistence.ModelObjectCache.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(applicationGraph);
    injectMembersBindings.add(_referenceObjectCacheBinding);
  }

  /**
   * The no-argument constructor runs first, so applicationGraph stays null until injectMembers
   * sets it.
   */
  @Override public jp.co.sylalio.bepal.android.persistence.ModelObjectCache get() {
    jp.co.sylalio.bepal.android.persistence.ModelObjectCache result = new jp.co.sylalio.bepal.android.persistence.ModelObjectCache();
    injectMembers(result);
    return result;
  }

  /**
   * Sets the graph, then lets the superclass binding inject its own fields.
   */
  @Override public void injectMembers(jp.co.sylalio.bepal.android.persistence.ModelObjectCache object) {
    object.applicationGraph = applicationGraph.get();
    _referenceObjectCacheBinding.injectMembers(object);
  }
}

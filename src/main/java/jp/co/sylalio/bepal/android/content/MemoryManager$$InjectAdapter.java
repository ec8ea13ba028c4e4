/*
 * Dagger binding that builds MemoryManager instances and fills their DeviceUtils and ThreadUtils
 * fields. attach resolves all three bindings by key and must run before get or injectMembers.
 * SignalFactory goes under getBindings because it is passed to the constructor, while the other
 * two are member dependencies set after construction.
 */
package jp.co.sylalio.bepal.android.content;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * A binding that provides {@link MemoryManager} instances and injects their members.
 */
public final class MemoryManager$$InjectAdapter extends Binding<MemoryManager> implements Provider<MemoryManager>, MembersInjector<MemoryManager> {
  private Binding<SignalFactory> _signalFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ThreadUtils> _threadUtils;

  public MemoryManager$$InjectAdapter() {
    // The true flag marks this binding as a singleton, which matches the class's @Singleton
    // annotation.
    super("jp.co.sylalio.bepal.android.content.MemoryManager", "members/jp.co.sylalio.bepal.android.content.MemoryManager", true, MemoryManager.class);
  }

  @Override public void attach(Linker linker) {
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", MemoryManager.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", MemoryManager.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", MemoryManager.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(_signalFactory);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_threadUtils);
  }

  /**
   * The constructor already injects itself from the application graph and reads _deviceUtils to
   * size its memory limit, so that field is needed before this call returns. injectMembers
   * afterwards reassigns both fields from this binding.
   */
  @Override public MemoryManager get() {
    MemoryManager result = new MemoryManager(_signalFactory.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(MemoryManager object) {
    object._deviceUtils = _deviceUtils.get();
    object._threadUtils = _threadUtils.get();
  }

}

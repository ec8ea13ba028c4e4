package jp.co.sylalio.bepal.android.image;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.BitmapUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;

/**
 * A binding representing an object's fields. Though this binding is associated with a specific class, it may
 * be used to inject that class's supertypes.
 */
public final class BitmapPool$$InjectAdapter extends Binding<BitmapPool> implements MembersInjector<BitmapPool>, Provider<BitmapPool> {
  /**
   * These are members bindings: BitmapPool receives DeviceUtils and BitmapUtils as fields, not
   * constructor arguments.
   */
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapUtils> _bitmapUtils;

  public BitmapPool$$InjectAdapter() {
    // Dagger 1 keys for providing the type and for member injection. true marks the binding as a
    // singleton, matching @Singleton.
    super("jp.co.sylalio.bepal.android.image.BitmapPool", "members/jp.co.sylalio.bepal.android.image.BitmapPool", true, BitmapPool.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", BitmapPool.class);
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.BitmapUtils", BitmapPool.class);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_bitmapUtils);
  }

  /**
   * Returns the fully provisioned instance satisfying this binding. This
   * may inject the instance's members if necessary.
   */
  @Override
  public BitmapPool get() {
    // The constructor already injects itself through the application graph. injectMembers then
    // assigns the same fields a second time.
    BitmapPool result = new BitmapPool();
    injectMembers(result);
    return result;
  }

  /**
   * Injects dependencies into the fields and methods of {@code t}.
   */
  @Override
  public void injectMembers(BitmapPool t) {
    // attach() must have run first, or these bindings are null.
    t._deviceUtils = _deviceUtils.get();
    t._bitmapUtils = _bitmapUtils.get();
  }
}

/*
 * Supplies ARApp's two injected static fields from the dependency graph: attach requests bindings
 * keyed by the DeviceUtils and BitmapPool class names, and inject copies each binding's value into
 * ARApp.
 */
package com.adobe.reader;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import jp.co.sylalio.bepal.android.image.BitmapPool;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;

/** Injects the static fields of ARApp. */
public final class ARApp$$StaticInjection extends StaticInjection {
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<BitmapPool> _bitmapPool;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", ARApp.class);
    _bitmapPool = (Binding<BitmapPool>) linker.requestBinding("jp.co.sylalio.bepal.android.image.BitmapPool", ARApp.class);
  }

  @Override
  public void inject() {
    // Needs attach to have run first, since both binding fields stay null until then.
    ARApp._deviceUtils = _deviceUtils.get();
    ARApp._bitmapPool = _bitmapPool.get();
  }
}

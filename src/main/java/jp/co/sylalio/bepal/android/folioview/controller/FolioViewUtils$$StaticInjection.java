/*
 * Fills the static _deviceUtils field of FolioViewUtils. attach must run first to get the
 * DeviceUtils binding from the linker, and inject then copies that binding's value into the static
 * field.
 */
package jp.co.sylalio.bepal.android.folioview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

import jp.co.sylalio.bepal.android.utils.DeviceUtils;

public final class FolioViewUtils$$StaticInjection extends StaticInjection
{

  private Binding<DeviceUtils> _deviceUtils;

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", FolioViewUtils.class);
  }

  @Override public void inject() {
    // If inject runs before attach, the binding field is still null and this line throws.
    FolioViewUtils._deviceUtils = _deviceUtils.get();
  }
}

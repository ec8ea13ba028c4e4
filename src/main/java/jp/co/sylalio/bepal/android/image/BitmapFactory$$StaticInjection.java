/*
 * Sets BitmapFactory's static _deviceUtils field from the object graph. attach requests the
 * DeviceUtils binding, and inject, which needs attach to have run first, writes that binding's
 * value into the static field.
 */
package jp.co.sylalio.bepal.android.image;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A per-class {@code StaticInjection} implementation which injects the
 * static fields of BitmapFactory.
 */
public final class BitmapFactory$$StaticInjection
    extends StaticInjection {
  private Binding<jp.co.sylalio.bepal.android.utils.DeviceUtils> _deviceUtils;

  @Override
  public void attach(Linker linker) {
    _deviceUtils = (Binding<jp.co.sylalio.bepal.android.utils.DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", jp.co.sylalio.bepal.android.image.BitmapFactory.class);
  }

  @Override
  public void inject() {
    jp.co.sylalio.bepal.android.image.BitmapFactory._deviceUtils = _deviceUtils.get();
  }
}

package jp.co.sylalio.bepal.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link TimeUtils}
 * and it's related members.
 */
public final class TimeUtils$$InjectAdapter extends Binding<TimeUtils> implements Provider<TimeUtils> {


  public TimeUtils$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.utils.TimeUtils", "members/jp.co.sylalio.bepal.android.utils.TimeUtils", true, TimeUtils.class);
  }

  /**
   * Creates a new {@code TimeUtils}.
   */
  @Override
  public TimeUtils get() {
    // New instance each call; reuse depends on the singleton flag passed to super.
    TimeUtils result = new TimeUtils();
    return result;
  }

}

/*
 * Dagger binding that hands out ThreadUtils, creating it with the no-argument constructor in
 * get().
 */
package jp.co.sylalio.bepal.android.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger adapter for {@link jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils}.
 */
public final class ThreadUtils$$InjectAdapter extends Binding<ThreadUtils> implements Provider<ThreadUtils> {

  public ThreadUtils$$InjectAdapter() {
    // True flags a singleton binding, so one ThreadUtils is reused across the graph.
    super("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", "members/jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", true, ThreadUtils.class);
  }

  @Override
  public ThreadUtils get() {
    return new ThreadUtils();
  }

}

/*
 * Dagger binding that hands out BackgroundExecutor, building it with the no-argument constructor
 * in get().
 */
package jp.co.sylalio.bepal.android.utils.concurrent;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger adapter for {@link jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor}.
 */
public final class BackgroundExecutor$$InjectAdapter extends Binding<BackgroundExecutor> implements Provider<BackgroundExecutor> {

  public BackgroundExecutor$$InjectAdapter() {
    // True flags a singleton binding, so the graph caches one instance instead of calling get()
    // each time.
    super("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", "members/jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", true, BackgroundExecutor.class);
  }

  @Override
  public BackgroundExecutor get() {
    return new BackgroundExecutor();
  }

}

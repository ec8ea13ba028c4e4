/*
 * Dagger binding that hands out ScrollerFactory, built with the no-argument constructor in get().
 */
package jp.co.sylalio.bepal.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger adapter for {@link jp.co.sylalio.bepal.android.utils.factories.ScrollerFactory}.
 */
public final class ScrollerFactory$$InjectAdapter extends Binding<ScrollerFactory> implements Provider<ScrollerFactory> {

  public ScrollerFactory$$InjectAdapter() {
    // True flags a singleton binding, so the graph keeps one factory rather than calling get()
    // again.
    super("jp.co.sylalio.bepal.android.utils.factories.ScrollerFactory", "members/jp.co.sylalio.bepal.android.utils.factories.ScrollerFactory", true, ScrollerFactory.class);
  }

  @Override
  public ScrollerFactory get() {
    return new ScrollerFactory();
  }

}

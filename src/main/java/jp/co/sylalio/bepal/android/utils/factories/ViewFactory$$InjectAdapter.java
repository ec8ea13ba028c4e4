/*
 * Dagger binding that hands out ViewFactory, built with the no-argument constructor in get().
 */
package jp.co.sylalio.bepal.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger adapter for {@link jp.co.sylalio.bepal.android.utils.factories.ViewFactory}.
 */
public final class ViewFactory$$InjectAdapter extends Binding<ViewFactory> implements Provider<ViewFactory> {

  public ViewFactory$$InjectAdapter() {
    // True flags a singleton binding, so one ViewFactory instance is shared across the graph.
    super("jp.co.sylalio.bepal.android.utils.factories.ViewFactory", "members/jp.co.sylalio.bepal.android.utils.factories.ViewFactory", true, ViewFactory.class);
  }

  @Override
  public ViewFactory get() {
    return new ViewFactory();
  }

}

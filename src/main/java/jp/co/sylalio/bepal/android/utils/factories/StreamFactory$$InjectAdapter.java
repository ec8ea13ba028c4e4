/*
 * Dagger binding that hands out StreamFactory, built with the no-argument constructor in get().
 */
package jp.co.sylalio.bepal.android.utils.factories;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A Dagger adapter for {@link jp.co.sylalio.bepal.android.utils.factories.StreamFactory}.
 */
public final class StreamFactory$$InjectAdapter extends Binding<StreamFactory> implements Provider<StreamFactory> {

  public StreamFactory$$InjectAdapter() {
    // True flags a singleton binding, so one StreamFactory instance is shared across the graph.
    super("jp.co.sylalio.bepal.android.utils.factories.StreamFactory", "members/jp.co.sylalio.bepal.android.utils.factories.StreamFactory", true, StreamFactory.class);
  }

  @Override
  public StreamFactory get() {
    return new StreamFactory();
  }

}

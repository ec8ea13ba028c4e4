/*
 * Dagger binding that builds HttpUrlConnectionFactory instances. The factory has no injected
 * members, so no dependencies are linked.
 */
package jp.co.sylalio.bepal.android.net;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class HttpUrlConnectionFactory$$InjectAdapter extends Binding<HttpUrlConnectionFactory> implements Provider<HttpUrlConnectionFactory> {
  public HttpUrlConnectionFactory$$InjectAdapter() {
    // Registers the provider key and the members key for the class, and the true flag marks the
    // binding as a singleton.
    super("jp.co.sylalio.bepal.android.net.HttpUrlConnectionFactory", "members/jp.co.sylalio.bepal.android.net.HttpUrlConnectionFactory", true, jp.co.sylalio.bepal.android.net.HttpUrlConnectionFactory.class);
  }

  @Override public jp.co.sylalio.bepal.android.net.HttpUrlConnectionFactory get() {
    jp.co.sylalio.bepal.android.net.HttpUrlConnectionFactory result = new jp.co.sylalio.bepal.android.net.HttpUrlConnectionFactory();
    return result;
  }
}

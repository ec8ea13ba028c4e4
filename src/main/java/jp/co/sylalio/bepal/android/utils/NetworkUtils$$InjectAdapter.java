/*
 * Tells Dagger how to build NetworkUtils. attach looks up bindings for its three constructor
 * arguments, getDependencies reports them so the graph links them first, and get calls the
 * constructor with their current values. attach must run before get, or the binding fields are
 * still null.
 */
package jp.co.sylalio.bepal.android.utils;

import android.app.Application;
import android.net.ConnectivityManager;

import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.signal.SignalFactory;

public final class NetworkUtils$$InjectAdapter extends Binding<NetworkUtils> implements Provider<NetworkUtils> {
  /**
   * Filled by attach and read by get.
   */
  private Binding<SignalFactory> signalFactory;
  private Binding<ConnectivityManager> connectivityManager;
  private Binding<Application> app;

  public NetworkUtils$$InjectAdapter() {
    // The third argument is Dagger's singleton flag, which matches the @Singleton on NetworkUtils.
    super("jp.co.sylalio.bepal.android.utils.NetworkUtils", "members/jp.co.sylalio.bepal.android.utils.NetworkUtils", true, NetworkUtils.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", NetworkUtils.class);
    connectivityManager = (Binding<ConnectivityManager>) linker.requestBinding("android.net.ConnectivityManager", NetworkUtils.class);
    app = (Binding<Application>) linker.requestBinding("android.app.Application", NetworkUtils.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(signalFactory);
    getBindings.add(connectivityManager);
    getBindings.add(app);
  }

  @Override
  public NetworkUtils get() {
    // Argument order must match the NetworkUtils constructor: signal factory, connectivity
    // manager, then application.
    return new NetworkUtils(signalFactory.get(), connectivityManager.get(), app.get());
  }

}

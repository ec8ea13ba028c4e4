package jp.co.sylalio.bepal.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code javax.inject.Provider}-binding for {@link SharedPreferencesFactory}
 * and it's related members.
 */
public final class SharedPreferencesFactory$$InjectAdapter extends Binding<SharedPreferencesFactory> implements Provider<SharedPreferencesFactory> {


  public SharedPreferencesFactory$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory", "members/jp.co.sylalio.bepal.android.utils.SharedPreferencesFactory", true, SharedPreferencesFactory.class);
  }

  /**
   * Creates a new {@code SharedPreferencesFactory}.
   */
  @Override
  public SharedPreferencesFactory get() {
    // Builds a new instance on every call; reuse comes from the singleton flag passed to super.
    SharedPreferencesFactory result = new SharedPreferencesFactory();
    return result;
  }

}

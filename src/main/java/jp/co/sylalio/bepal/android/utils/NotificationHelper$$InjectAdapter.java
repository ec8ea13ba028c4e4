/*
 * Dagger binding that builds NotificationHelper through its no-argument constructor. It has no
 * dependencies, so it needs no attach step, and the true flag marks it as a singleton.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class NotificationHelper$$InjectAdapter extends Binding<NotificationHelper> implements Provider<NotificationHelper> {

  public NotificationHelper$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.utils.NotificationHelper", "members/jp.co.sylalio.bepal.android.utils.NotificationHelper", true, NotificationHelper.class);
  }

  @Override
  public NotificationHelper get() {
    return new NotificationHelper();
  }

}

package jp.co.sylalio.bepal.android.analytics;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A {@code Binding<AnalyticsOverlayTrackingMonitor>} implementation which satisfies Dagger's
 * compile-time dependency requirements for AnalyticsOverlayTrackingMonitor.
 * AnalyticsOverlayTrackingMonitor has an @Inject constructor without dependencies
 * and no @Inject members.
 *
 * @see AnalyticsOverlayTrackingMonitor
 * @see dagger.ObjectGraph
 */
public final class AnalyticsOverlayTrackingMonitor$$InjectAdapter extends Binding<AnalyticsOverlayTrackingMonitor> implements Provider<AnalyticsOverlayTrackingMonitor> {

  public AnalyticsOverlayTrackingMonitor$$InjectAdapter() {
    // The first key is the provider key and the second is the members key. true makes the binding
    // a singleton, which matches @Singleton on the class.
    super("jp.co.sylalio.bepal.android.analytics.AnalyticsOverlayTrackingMonitor", "members/jp.co.sylalio.bepal.android.analytics.AnalyticsOverlayTrackingMonitor", true, AnalyticsOverlayTrackingMonitor.class);
  }

  @Override
  public AnalyticsOverlayTrackingMonitor get() {
    // There are no injected members, so providing an instance only needs the constructor.
    AnalyticsOverlayTrackingMonitor result = new AnalyticsOverlayTrackingMonitor();
    return result;
  }

}

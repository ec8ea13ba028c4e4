/*
 * Dagger binding that builds WebViewUtils through its no-argument constructor; it has no fields to
 * inject and no dependencies to link.
 */
package jp.co.sylalio.bepal.android.web;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor injection.
 */
public final class WebViewUtils$$InjectAdapter extends Binding<WebViewUtils>
        implements Provider<WebViewUtils> {
  public WebViewUtils$$InjectAdapter() {
    // The true flag marks the binding as a singleton, matching the class's @Singleton annotation.
    super("jp.co.sylalio.bepal.android.web.WebViewUtils", "members/jp.co.sylalio.bepal.android.web.WebViewUtils", true, WebViewUtils.class);
  }

  @Override public WebViewUtils get() {
    return new WebViewUtils();
  }

}

/*
 * Dagger binding that provides ContentLifecycleDelegateFactory by calling its no-argument
 * constructor. The super call passes the provide key, the members key, a singleton flag of true,
 * and the class.
 */
package jp.co.sylalio.bepal.android.content.delegates;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding representing a constructor injection.
 */
public final class ContentLifecycleDelegateFactory$$InjectAdapter extends Binding<ContentLifecycleDelegateFactory>
    implements Provider<ContentLifecycleDelegateFactory> {

  public ContentLifecycleDelegateFactory$$InjectAdapter() {
    super("jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegateFactory", "members/jp.co.sylalio.bepal.android.content.delegates.ContentLifecycleDelegateFactory", true, ContentLifecycleDelegateFactory.class);
  }

  @Override
  public ContentLifecycleDelegateFactory get() {
    // Builds a new instance on each call; a single shared instance depends on the binding's
    // singleton flag.
    return new ContentLifecycleDelegateFactory();
  }
}

/*
 * Lets the Dagger object graph build and inject ExternalIntentHandler. attach resolves the
 * TrackerService binding, getDependencies reports it as a members dependency, and get creates the
 * handler and then fills its field. attach must run before get or injectMembers, because both read
 * _trackerService.
 */
package jp.co.sylalio.bepal.android.utils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.analytics.TrackerService;

public final class ExternalIntentHandler$$InjectAdapter extends Binding<ExternalIntentHandler> implements MembersInjector<ExternalIntentHandler>, Provider<ExternalIntentHandler> {
  private Binding<TrackerService> _trackerService;

  public ExternalIntentHandler$$InjectAdapter() {
    // The adapter is registered under both the provide key and the members/ key, and marked as a
    // singleton so the graph reuses one instance.
    super("jp.co.sylalio.bepal.android.utils.ExternalIntentHandler", "members/jp.co.sylalio.bepal.android.utils.ExternalIntentHandler", true, ExternalIntentHandler.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _trackerService = (Binding<TrackerService>) linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerService", ExternalIntentHandler.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_trackerService);
  }

  @Override
  public ExternalIntentHandler get() {
    ExternalIntentHandler result = new ExternalIntentHandler();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(ExternalIntentHandler object) {
    object._trackerService = _trackerService.get();
  }

}

/*
 * Builds OverlayBindingActionService objects and fills their injected field for a Dagger 1 object
 * graph. The linker first calls attach, which looks up the two dependency bindings by key. After
 * that, get creates the service with the background executor and then sets its lifecycle-service
 * field through injectMembers. For this reason, attach must run before get or injectMembers.
 */
package jp.co.sylalio.bepal.android.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

public final class OverlayBindingActionService$$InjectAdapter extends Binding<OverlayBindingActionService> implements MembersInjector<OverlayBindingActionService>, Provider<OverlayBindingActionService> {
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<ActivityLifecycleService> activityLifecycleServiceBinding;

  public OverlayBindingActionService$$InjectAdapter() {
    // The true argument marks this binding as a singleton, so the graph keeps one shared instance.
    super("jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService", "members/jp.co.sylalio.bepal.android.content.overlays.binding.OverlayBindingActionService", true, OverlayBindingActionService.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", OverlayBindingActionService.class);
    activityLifecycleServiceBinding = (Binding<ActivityLifecycleService>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ActivityLifecycleService", OverlayBindingActionService.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    getBindings.add(executorBinding);
    // The executor goes into the first set because the constructor needs it. The lifecycle service
    // goes into the second set because it is only needed for field injection.
    injectMembersBindings.add(activityLifecycleServiceBinding);
  }

  @Override
  public OverlayBindingActionService get() {
    OverlayBindingActionService result = new OverlayBindingActionService(executorBinding.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverlayBindingActionService object) {
    object._activityLifecycleService = activityLifecycleServiceBinding.get();
  }

}

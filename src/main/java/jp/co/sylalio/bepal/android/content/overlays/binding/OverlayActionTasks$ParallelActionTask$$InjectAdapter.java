/*
 * Fills the single BackgroundExecutor field of ParallelActionTask from a Dagger object graph. It
 * follows the same attach, getDependencies, injectMembers order as other members injectors, so
 * attach must run before a value is read.
 */
package jp.co.sylalio.bepal.android.content.overlays.binding;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * A {@link Binding} implementation which is used to construct
 * and inject dependencies into {@link OverlayActionTasks.ParallelActionTask}.
 */
public final class OverlayActionTasks$ParallelActionTask$$InjectAdapter extends Binding<OverlayActionTasks.ParallelActionTask> implements MembersInjector<OverlayActionTasks.ParallelActionTask> {
  private Binding<BackgroundExecutor> _backgroundExecutor;

  public OverlayActionTasks$ParallelActionTask$$InjectAdapter() {
    super(null, "members/jp.co.sylalio.bepal.android.content.overlays.binding.OverlayActionTasks$ParallelActionTask", false, OverlayActionTasks.ParallelActionTask.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
    // The key is the executor's fully qualified class name, and the task class is passed as the
    // requiring class.
    _backgroundExecutor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", OverlayActionTasks.ParallelActionTask.class); 
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings,
      Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_backgroundExecutor);
  }

  @Override
  public void injectMembers(OverlayActionTasks.ParallelActionTask object) {
    // The task's constructor asks for this injection before it builds its children, so the
    // executor is set before run can submit work.
    object._backgroundExecutor = _backgroundExecutor.get();
  }
}

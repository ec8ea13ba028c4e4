/*
 * Dagger adapter that both creates and injects Operation. get builds an instance with the public
 * no-argument constructor and passes it to injectMembers, which fills the manager, signal factory
 * and executor fields from the bindings attach resolved. Unlike the LoadPreview adapter it has no
 * supertype binding, so these three fields are the whole injection. get does not call
 * postConstruct, so the signals of an instance it returns stay null until that is done.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

public final class Operation$$InjectAdapter extends Binding<Operation> implements MembersInjector<Operation>, Provider<Operation> {
  private Binding<BackgroundExecutor> _executor;
  private Binding<OperationManager> _operationManager;
  private Binding<SignalFactory> _signalFactory;

  public Operation$$InjectAdapter() {
    // Registers under a provide key for the generic type and under a members/ key; the members/
    // key is how subclass adapters such as LoadPreview's reach these field injections.
    super("jp.co.sylalio.bepal.android.library.operation.Operation<T>", "members/jp.co.sylalio.bepal.android.library.operation.Operation", false, jp.co.sylalio.bepal.android.library.operation.Operation.class);
  }

  @Override public void attach(Linker linker) {
    _operationManager = (Binding<OperationManager>) linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.OperationManager", jp.co.sylalio.bepal.android.library.operation.Operation.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", jp.co.sylalio.bepal.android.library.operation.Operation.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", jp.co.sylalio.bepal.android.library.operation.Operation.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_signalFactory);
    // All three are reported as members-injection dependencies, since they are only assigned to
    // fields and never passed to a constructor.
    injectMembersBindings.add(_executor);
  }

  @Override public jp.co.sylalio.bepal.android.library.operation.Operation get() {
    jp.co.sylalio.bepal.android.library.operation.Operation result = new jp.co.sylalio.bepal.android.library.operation.Operation();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(jp.co.sylalio.bepal.android.library.operation.Operation object) {
    object._operationManager = _operationManager.get();
    object._signalFactory = _signalFactory.get();
    object._executor = _executor.get();
  }

}

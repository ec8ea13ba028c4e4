/*
 * Builds LibraryViewModel instances and fills their injected fields for Dagger's object graph.
 * attach resolves one binding per dependency through the Linker, and getDependencies then reports
 * which bindings feed the constructor and which feed field injection. get and injectMembers read
 * those resolved bindings, so attach must have run before either is called. get constructs the
 * view model from two bindings and then hands it to injectMembers, which sets the five annotated
 * fields.
 */
package jp.co.sylalio.bepal.android.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.operation.OperationManager;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.RenditionUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * The dagger Binding for LibraryViewModel. This is the boilerplate code that Dagger uses to
 * provide LibraryViewModel objects and inject their members.
 */
public final class LibraryViewModel$$InjectAdapter extends Binding<LibraryViewModel>
    implements MembersInjector<LibraryViewModel>, Provider<LibraryViewModel> {

  /**
   * Supplies the SignalFactory constructor argument.
   */
  private Binding<SignalFactory> signalFactoryBinding;
  /**
   * Resolves LibraryModel for the constructor argument; libraryModelBinding below uses the same
   * key for the _libraryModel field.
   */
  private Binding<LibraryModel> parameterLibraryModelBinding;
  private Binding<LibraryModel> libraryModelBinding;
  private Binding<BackgroundExecutor> executorBinding;
  private Binding<RenditionUtils> renditionUtilsBinding;
  private Binding<SettingsService> settingsServiceBinding;
  private Binding<OperationManager> operationManagerBinding;

  public LibraryViewModel$$InjectAdapter() {
    // The first key lets the graph provide the type, the "members/" key lets it inject fields into
    // an existing instance, and true registers it as a singleton, matching the class's @Singleton.
    super("jp.co.sylalio.bepal.android.library.model.LibraryViewModel", "members/jp.co.sylalio.bepal.android.library.model.LibraryViewModel", true, LibraryViewModel.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified class name as its key and names
    // LibraryViewModel as the type that needs it.
    signalFactoryBinding = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", LibraryViewModel.class);
    parameterLibraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", LibraryViewModel.class);
    libraryModelBinding = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", LibraryViewModel.class);
    executorBinding = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", LibraryViewModel.class);
    renditionUtilsBinding = (Binding<RenditionUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.RenditionUtils", LibraryViewModel.class);
    settingsServiceBinding = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", LibraryViewModel.class);
    operationManagerBinding = (Binding<OperationManager>) linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.OperationManager", LibraryViewModel.class);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor arguments go into getBindings and field dependencies into injectMembersBindings,
    // so the linker can tell the two groups apart.
    getBindings.add(signalFactoryBinding);
    getBindings.add(parameterLibraryModelBinding);
    injectMembersBindings.add(libraryModelBinding);
    injectMembersBindings.add(executorBinding);
    injectMembersBindings.add(renditionUtilsBinding);
    injectMembersBindings.add(settingsServiceBinding);
    injectMembersBindings.add(operationManagerBinding);
  }

  @Override public LibraryViewModel get() {
    // The constructor runs before injectMembers, so any of these fields it sets itself are
    // overwritten afterwards with the values from these bindings.
    LibraryViewModel result = new LibraryViewModel(signalFactoryBinding.get(), parameterLibraryModelBinding.get());
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(LibraryViewModel object) {
    // Each field receives whatever its binding returns at the moment of injection; the adapter
    // keeps no instance of its own.
    object._libraryModel = libraryModelBinding.get();
    object._executor = executorBinding.get();
    object._renditionUtils = renditionUtilsBinding.get();
    object._settingsService = settingsServiceBinding.get();
    object._operationManager = operationManagerBinding.get();
  }

}

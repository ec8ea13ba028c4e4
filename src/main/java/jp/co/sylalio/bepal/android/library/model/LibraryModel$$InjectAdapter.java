/*
 * Wires LibraryModel into Dagger's object graph. attach looks up one binding per dependency by its
 * key string, and getDependencies reports those bindings to the graph. get first builds a
 * LibraryModel from the two constructor bindings and then fills its seven injected fields through
 * injectMembers. attach must run before get or injectMembers, because until then every binding
 * field is null.
 */
package jp.co.sylalio.bepal.android.library.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.operation.OperationFactory;
import jp.co.sylalio.bepal.android.model.FolioFactory;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.AssetUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

/**
 * A {@code Binding<LibraryModel>} implementation which satisfies
 * Dagger's infrastructure requirements including:
 * <ul>
 * <li>Injecting the LibraryModel members marked {@code Inject}.
 * <li>Scoping to be a singleton.
 * </ul>
 *
 * <p>This file was <strong>automatically generated</strong> by the
 * <a href="http://code.google.com/p/dagger">Dagger</a>
 * compiler.  No modification is necessary or advised.  Relevant
 * class members were found in the {@code LibraryModel}
 * class or one of its superclasses.
 *
 */
public final class LibraryModel$$InjectAdapter extends Binding<LibraryModel> implements MembersInjector<LibraryModel>, Provider<LibraryModel> {
  private Binding<SignalFactory> parameter_signalFactory;
  private Binding<AuthenticationProvider> parameter_authenticationProvider;
  private Binding<PersistenceManager> field__persistenceManager;
  private Binding<OperationFactory> field__operationFactory;
  private Binding<BackgroundExecutor> field__executor;
  /**
   * SignalFactory is requested here a second time, apart from parameter_signalFactory. The
   * constructor uses its own copy to create the changed signal, and this one fills the
   * _signalFactory field.
   */
  private Binding<SignalFactory> field__signalFactory;
  private Binding<FolioFactory> field__folioFactory;
  private Binding<AssetUtils> field__assetUtils;
  private Binding<SettingsService> field__settingsService;

  public LibraryModel$$InjectAdapter() {
    // The arguments are the provide key, the members key, true to scope the binding as a
    // singleton, and the class that requires it.
    super("jp.co.sylalio.bepal.android.library.model.LibraryModel", "members/jp.co.sylalio.bepal.android.library.model.LibraryModel", true, LibraryModel.class);
  }

  @Override
  public void attach(Linker linker) {
    // Each request is made on behalf of LibraryModel.class, so a binding that cannot be resolved
    // is reported against that class. The key strings must match the fully qualified type names
    // exactly.
    parameter_signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", LibraryModel.class);
    parameter_authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("jp.co.sylalio.bepal.android.auth.AuthenticationProvider", LibraryModel.class);
    field__persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("jp.co.sylalio.bepal.android.persistence.PersistenceManager", LibraryModel.class);
    field__operationFactory = (Binding<OperationFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.OperationFactory", LibraryModel.class);
    field__executor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", LibraryModel.class);
    field__signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", LibraryModel.class);
    field__folioFactory = (Binding<FolioFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.model.FolioFactory", LibraryModel.class);
    field__assetUtils = (Binding<AssetUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.AssetUtils", LibraryModel.class);
    field__settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", LibraryModel.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Constructor bindings go into getBindings and field bindings into injectMembersBindings, so
    // the graph can tell construction-time needs from member injection.
    getBindings.add(parameter_signalFactory);
    getBindings.add(parameter_authenticationProvider);
    injectMembersBindings.add(field__persistenceManager);
    injectMembersBindings.add(field__operationFactory);
    injectMembersBindings.add(field__executor);
    injectMembersBindings.add(field__signalFactory);
    injectMembersBindings.add(field__folioFactory);
    injectMembersBindings.add(field__assetUtils);
    injectMembersBindings.add(field__settingsService);
  }

  @Override
  public LibraryModel get() {
    // Fields are injected only after the constructor returns, so the constructor can use only its
    // two parameters and not any @Inject field.
    LibraryModel result = new LibraryModel(parameter_signalFactory.get(), parameter_authenticationProvider.get());
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(LibraryModel object) {
    // Plain field assignment, which is why the target fields in LibraryModel are package-private
    // rather than private.
    object._persistenceManager = field__persistenceManager.get();
    object._operationFactory = field__operationFactory.get();
    object._executor = field__executor.get();
    object._signalFactory = field__signalFactory.get();
    object._folioFactory = field__folioFactory.get();
    object._assetUtils = field__assetUtils.get();
    object._settingsService = field__settingsService.get();
  }

}

/*
 * Dagger binding for SignOut. attach resolves one binding for each injected dependency, plus the
 * members injector of Operation. get builds a SignOut through its no-argument constructor and
 * passes it to injectMembers. injectMembers assigns the six package-visible fields, then lets the
 * Operation injector fill the superclass. attach must run before get or injectMembers, because
 * every Binding field stays null until then. getDependencies reports all seven bindings as
 * members-injection dependencies, so the graph can be checked for cycles.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;

/**
 * Serves both as the Provider that creates new SignOut instances and as the MembersInjector for an
 * instance built elsewhere.
 */
public final class SignOut$$InjectAdapter extends Binding<SignOut> implements javax.inject.Provider<SignOut>, dagger.MembersInjector<SignOut> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<EntitlementService> _entitlementService;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<PersistenceManager> _persistenceManager;
  private Binding<SettingsService> _settingsService;
  /**
   * Injector for the fields Operation itself declares, looked up under its members key rather than
   * as a provided type.
   */
  private Binding<Operation> supertype;

  public SignOut$$InjectAdapter() {
    // The first key names SignOut as a provided type and the second its members injection; false
    // marks it as not a singleton, so each get returns a new instance.
    super("jp.co.sylalio.bepal.android.library.operation.SignOut", "members/jp.co.sylalio.bepal.android.library.operation.SignOut", false, SignOut.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("jp.co.sylalio.bepal.android.auth.AuthenticationProvider", SignOut.class);
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("jp.co.sylalio.bepal.android.entitlement.EntitlementService", SignOut.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", SignOut.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils", SignOut.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("jp.co.sylalio.bepal.android.persistence.PersistenceManager", SignOut.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", SignOut.class);
    // The members/ key asks only for Operation's field injection, not for a way to construct an
    // Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", SignOut.class, false, true);
  }

  /**
   * Used internally obtain dependency information, such as for cyclical
   * graph detection.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public SignOut get() {
    // The constructor is protected and reachable here only because the adapter shares SignOut's
    // package.
    SignOut result = new SignOut();
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated object dependencies.
   */
  @Override
  public void injectMembers(SignOut object) {
    object._authenticationProvider = _authenticationProvider.get();
    object._entitlementService = _entitlementService.get();
    object._libraryModel = _libraryModel.get();
    object._networkUtils = _networkUtils.get();
    object._persistenceManager = _persistenceManager.get();
    object._settingsService = _settingsService.get();
    // Superclass fields are injected after SignOut's own six fields are set.
    supertype.injectMembers(object);
  }
}

/*
 * Binds Subscribe for Dagger members injection. attach looks up bindings for EntitlementService,
 * FolioFactory and the members of Operation through the Linker. getDependencies reports those
 * three, and injectMembers fills the two Subscribe fields and then hands the same object to
 * Operation's members binding. attach has to run before the other two methods, since the binding
 * fields stay null until then.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.entitlement.EntitlementService;
import jp.co.sylalio.bepal.android.model.FolioFactory;

/**
 * A {@code dagger.internal.Binding} implementation for
 * {@code
 * jp.co.sylalio.bepal.android.library.operation.Subscribe}.
 */
public final class Subscribe$$InjectAdapter extends Binding<Subscribe> implements MembersInjector<Subscribe> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<FolioFactory> _folioFactory;
  private Binding<Operation> supertype;

  public Subscribe$$InjectAdapter() {
    // Only a members key is given and the provide key is null, so this binding injects into a
    // Subscribe built elsewhere rather than creating one.
    super(null, "members/jp.co.sylalio.bepal.android.library.operation.Subscribe", NOT_SINGLETON, Subscribe.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("jp.co.sylalio.bepal.android.entitlement.EntitlementService", Subscribe.class);
    _folioFactory = (Binding<FolioFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.model.FolioFactory", Subscribe.class);
    // The members/ key asks for the injections declared on Operation itself, so inherited @Inject
    // fields get filled after the Subscribe ones.
    supertype = (Binding<Operation>) linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", Subscribe.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(_folioFactory);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(Subscribe object) {
    object._entitlementService = _entitlementService.get();
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }

}

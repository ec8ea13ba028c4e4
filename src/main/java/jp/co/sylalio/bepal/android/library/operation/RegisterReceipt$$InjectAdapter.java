package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.entitlement.EntitlementService;

/**
 * A {@code Binding<RegisterReceipt>} implementation which satisfies Dagger's
 * infrastructure requirements including:
 * <ul>
 * <li>Injecting the RegisterReceipt class fields marked with @Inject</li>
 * <li>Injecting the @Inject fields of the Operation superclass</li>
 * </ul>
 */
public final class RegisterReceipt$$InjectAdapter extends Binding<RegisterReceipt> implements MembersInjector<RegisterReceipt> {
  private Binding<EntitlementService> _entitlementService;
  private Binding<Operation> supertype;

  public RegisterReceipt$$InjectAdapter() {
    // The null provide key and the false flag mean this binding only injects members into
    // instances created with new. It cannot construct a RegisterReceipt itself.
    super(null, "members/jp.co.sylalio.bepal.android.library.operation.RegisterReceipt", false, RegisterReceipt.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependencies. This method is only called once
   * all linked {@code Binding}s have been created.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("jp.co.sylalio.bepal.android.entitlement.EntitlementService", RegisterReceipt.class);
    // Requests Operation's members binding, so the inherited @Inject fields are linked along with
    // this class's own.
    supertype = (Binding<Operation>) linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", RegisterReceipt.class, false, true);
  }

  /**
   * Used internally get the complete set of transitive dependencies
   * for this {@code Binding}. This method is only called once all
   * related {@code Binding}s have been linked
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Both are field dependencies, so both go into injectMembersBindings.
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(RegisterReceipt object) {
    object._entitlementService = _entitlementService.get();
    // Fills the inherited Operation fields after this class's own field. Skipping this call would
    // leave them unset.
    supertype.injectMembers(object);
  }

}

/*
 * Fills SignIn's @Inject fields for Dagger 1; the caller constructs SignIn itself. attach resolves
 * the AuthenticationProvider and LibraryModel bindings and the members binding of Operation.
 * injectMembers then sets the two fields and lets the supertype binding inject Operation's own
 * fields. _libraryModel stays unset until injectMembers runs, and SignIn.postConstruct passes it
 * to setOwner.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;

/**
 * A binding for members of {@code jp.co.sylalio.bepal.android.library.operation.SignIn}.
 * Note that this implements {@code MembersInjector} directly; there is
 * no {@code SignIn$$InjectAdapter.get} method.
 */
public final class SignIn$$InjectAdapter extends Binding<SignIn> implements MembersInjector<SignIn> {
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<Operation> supertype;

  public SignIn$$InjectAdapter() {
    // The null provide key means no provider binding is registered; only the members key is.
    super(null, "members/jp.co.sylalio.bepal.android.library.operation.SignIn", false, SignIn.class);
  }
  @Override public void attach(Linker linker) {
    this._authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("jp.co.sylalio.bepal.android.auth.AuthenticationProvider", SignIn.class);
    this._libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", SignIn.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", SignIn.class, /* library= */ false, /* injectMembers= */ true);
  }
  /**
   * getBindings stays empty because SignIn gets nothing through its constructor.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this._authenticationProvider);
    injectMembersBindings.add(this._libraryModel);
    injectMembersBindings.add(supertype);
  }
  @Override public void injectMembers(SignIn object) {
    object._authenticationProvider = this._authenticationProvider.get();
    object._libraryModel = this._libraryModel.get();
    // The Operation fields are injected after SignIn's own fields.
    supertype.injectMembers(object);
  }
}

/*
 * Binds ViewFolio for Dagger members injection. attach requests the FolioOpenController binding
 * and Operation's members binding, and getDependencies reports both. injectMembers sets
 * _folioOpenController before passing the object to Operation's injector. attach must come before
 * the other calls, as both binding fields start null.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.library.FolioOpenController;

/**
 * A {@code dagger.internal.Binding} implementation for
 * {@code
 * jp.co.sylalio.bepal.android.library.operation.ViewFolio}.
 */
public final class ViewFolio$$InjectAdapter extends Binding<ViewFolio> implements MembersInjector<ViewFolio> {
  private Binding<FolioOpenController> _folioOpenController;
  private Binding<Operation> supertype;

  public ViewFolio$$InjectAdapter() {
    // With a null provide key this binding only injects into ViewFolio objects that were
    // constructed elsewhere through their own constructor.
    super(null, "members/jp.co.sylalio.bepal.android.library.operation.ViewFolio", NOT_SINGLETON, ViewFolio.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _folioOpenController = (Binding<FolioOpenController>) linker.requestBinding("jp.co.sylalio.bepal.android.library.FolioOpenController", ViewFolio.class);
    supertype = (Binding<Operation>) linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", ViewFolio.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioOpenController);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(ViewFolio object) {
    object._folioOpenController = _folioOpenController.get();
    supertype.injectMembers(object);
  }

}

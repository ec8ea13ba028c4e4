/*
 * Binds SectionUpdate for Dagger 1. attach must run first: it resolves the FolioFactory binding
 * and the members binding of BaseSectionDownload from the Linker, and both fields stay null until
 * then. get builds a SectionUpdate with its package-private constructor and passes it to
 * injectMembers, which sets _folioFactory and then lets the supertype binding fill the inherited
 * @Inject fields.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.model.FolioFactory;

/**
 * A binding for {@code jp.co.sylalio.bepal.android.library.operation.SectionUpdate}
 * and its members.
 */
public final class SectionUpdate$$InjectAdapter extends Binding<SectionUpdate> implements MembersInjector<SectionUpdate>, Provider<SectionUpdate> {
  private Binding<FolioFactory> _folioFactory;
  private Binding<BaseSectionDownload> supertype;

  public SectionUpdate$$InjectAdapter() {
    // The false argument marks the binding as not a singleton, so each get call returns a new
    // SectionUpdate.
    super("jp.co.sylalio.bepal.android.library.operation.SectionUpdate", "members/jp.co.sylalio.bepal.android.library.operation.SectionUpdate", false, SectionUpdate.class);
  }
  @Override public void attach(Linker linker) {
    this._folioFactory = (Binding<FolioFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.model.FolioFactory", SectionUpdate.class);
    supertype = (Binding<BaseSectionDownload>) linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.BaseSectionDownload", SectionUpdate.class, /* library= */ false, /* injectMembers= */ true);
  }
  /**
   * Only injectMembersBindings is filled, because the constructor takes no injected arguments.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(this._folioFactory);
    injectMembersBindings.add(supertype);
  }
  @Override public SectionUpdate get() {
    SectionUpdate result = new SectionUpdate();
    injectMembers(result);
    return result;
  }
  @Override public void injectMembers(SectionUpdate object) {
    object._folioFactory = _folioFactory.get();
    supertype.injectMembers(object);
  }
}

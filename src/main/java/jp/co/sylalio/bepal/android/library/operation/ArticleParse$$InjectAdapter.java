/*
 * Injects the fields of ArticleParse objects but cannot create them, because no provide key is
 * registered. attach resolves the four field bindings plus a members binding for the Operation
 * superclass, and getDependencies lists all five as field dependencies. injectMembers sets the
 * four fields and then delegates to the superclass binding, so Operation's own injected fields are
 * filled as well.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.persistence.PersistenceManager;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

/**
 * The dagger Binding for ArticleParse. This is the boilerplate code that Dagger uses to
 * inject the members of ArticleParse objects.
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse>
    implements MembersInjector<ArticleParse> {
  /**
   * Injects the members declared on Operation, the superclass of ArticleParse.
   */
  private Binding<Operation> supertype;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<PersistenceManager> _persistenceManager;

  public ArticleParse$$InjectAdapter() {
    // The null provide key means the graph can only inject into instances created elsewhere, for
    // example by new ArticleParse(...); false marks the binding as not a singleton.
    super(null, "members/jp.co.sylalio.bepal.android.library.operation.ArticleParse", false, ArticleParse.class);
  }

  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader", ArticleParse.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.factories.StreamFactory", ArticleParse.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.FileUtils", ArticleParse.class);
    _persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("jp.co.sylalio.bepal.android.persistence.PersistenceManager", ArticleParse.class);
    // Requested by the "members/" key, so this binding supplies field injection rather than
    // instances of Operation.
    supertype = (Binding<Operation>) linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", ArticleParse.class, false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_persistenceManager);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(ArticleParse object) {
    object._folioXmlReader = _folioXmlReader.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._persistenceManager = _persistenceManager.get();
    // Without this call the fields declared on Operation would stay unset.
    supertype.injectMembers(object);
  }

}

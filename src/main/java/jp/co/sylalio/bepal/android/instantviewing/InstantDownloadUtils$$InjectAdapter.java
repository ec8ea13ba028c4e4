/*
 * Dagger adapter that creates InstantDownloadUtils and fills its five injected fields. attach
 * resolves one binding per dependency, and getDependencies reports them as member-injection
 * bindings. get builds the object with its no-argument constructor, then injectMembers assigns
 * each field from its binding. attach must run before get or injectMembers, because both read the
 * binding fields that attach sets.
 */
package jp.co.sylalio.bepal.android.instantviewing;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

/**
 * Dagger injection adapter for InstantDownloadUtils.
 */
public final class InstantDownloadUtils$$InjectAdapter extends Binding<InstantDownloadUtils> implements Provider<InstantDownloadUtils>, MembersInjector<InstantDownloadUtils> {
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<SignalFactory> _signalFactory;

  public InstantDownloadUtils$$InjectAdapter() {
    // The arguments are the provider key, the members-injection key, false as the singleton flag
    // (so each get builds a new instance), and the class.
    super("jp.co.sylalio.bepal.android.instantviewing.InstantDownloadUtils", "members/jp.co.sylalio.bepal.android.instantviewing.InstantDownloadUtils", false, InstantDownloadUtils.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  public void attach(Linker linker) {
    // Each key is the dependency's fully qualified class name, and InstantDownloadUtils is passed
    // as the requester. The unchecked casts rely on the linker returning a binding of the matching
    // type.
    _instantViewingUtils = (Binding<InstantViewingUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils", InstantDownloadUtils.class);
    _streamFactory = (Binding<StreamFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.factories.StreamFactory", InstantDownloadUtils.class);
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.FileUtils", InstantDownloadUtils.class);
    _folioXmlReader = (Binding<FolioXmlReader>) linker.requestBinding("jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader", InstantDownloadUtils.class);
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.signal.SignalFactory", InstantDownloadUtils.class);
  }

  /**
   * Returns the binding's member-injected dependencies.
   */
  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All five go into the members set and none into getBindings, because they are injected into
    // fields, not passed to a constructor.
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_signalFactory);
  }

  /**
   * Returns the fully injected instance.
   */
  @Override
  public InstantDownloadUtils get() {
    InstantDownloadUtils result = new InstantDownloadUtils();
    // Fields are filled only after construction, so the constructor cannot use them.
    injectMembers(result);
    return result;
  }

  /**
   * Injects bindings into the given instance.
   */
  @Override
  public void injectMembers(InstantDownloadUtils object) {
    // The target fields are package-private, which works because this adapter is in the same
    // package.
    object._instantViewingUtils = _instantViewingUtils.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._signalFactory = _signalFactory.get();
  }
}

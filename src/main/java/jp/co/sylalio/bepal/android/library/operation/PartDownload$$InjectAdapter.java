/*
 * Fills the injected fields of an existing PartDownload from the Dagger 1 object graph. attach
 * looks up one binding per injected service, plus the members binding of the superclass Operation.
 * getDependencies reports all of these bindings to the graph. injectMembers copies each binding's
 * instance into the matching PartDownload field and then hands the object to the Operation binding
 * for the superclass members. attach must run before the other two methods, because every binding
 * field stays null until it does.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.folioview.cache.ArticleCacheUtilities;
import jp.co.sylalio.bepal.android.folioview.controller.NavigationController;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

/**
 * ObjectGraph injection adapter for 'PartDownload'.
 *
 */
public final class PartDownload$$InjectAdapter extends Binding<PartDownload>
   implements MembersInjector<PartDownload>
{
  // <-- MEMBERS ----------------------
  private Binding<NavigationController> _navigationController;
  private Binding<BackgroundExecutor> _executor;
  private Binding<DistributionService> _distributionService;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<ArticleCacheUtilities> _articleCacheUtilities;
  private Binding<FolioXmlReader> _folioXmlReader;
  /**
   * Members binding of the superclass, so the fields Operation declares for injection are filled
   * by its own adapter rather than here.
   */
  private Binding<Operation> supertype;
  // ---------------------- MEMBERS -->


  /**
   * Main InjectAdapter constructor.
   */
  public PartDownload$$InjectAdapter()
  {
    // The null provide key means this adapter only injects members into a PartDownload that
    // already exists and never constructs one. That fits PartDownload, whose only constructor
    // needs a part. The binding is not a singleton.
    super(null, "members/jp.co.sylalio.bepal.android.library.operation.PartDownload", false, PartDownload.class);
  } // PartDownload$$InjectAdapter()

  @Override public void attach(Linker linker)
  {
    // Each lookup passes PartDownload.class as the requester, so an unresolved binding is reported
    // against PartDownload.
    _navigationController = (Binding<NavigationController>)linker.requestBinding("jp.co.sylalio.bepal.android.folioview.controller.NavigationController", PartDownload.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", PartDownload.class);
    _distributionService = (Binding<DistributionService>)linker.requestBinding("jp.co.sylalio.bepal.android.distribution.DistributionService", PartDownload.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils", PartDownload.class);
    _streamFactory = (Binding<StreamFactory>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.factories.StreamFactory", PartDownload.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.FileUtils", PartDownload.class);
    _articleCacheUtilities = (Binding<ArticleCacheUtilities>)linker.requestBinding("jp.co.sylalio.bepal.android.folioview.cache.ArticleCacheUtilities", PartDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader", PartDownload.class);
    // Looked up by its members key instead of a type key, so it resolves to Operation's members
    // injector rather than to a provider of Operation instances.
    supertype = (Binding<Operation>)linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", PartDownload.class, false, true);
  } // attach()

  @Override public void getDependencies(Set<Binding<?>> injectedBindings, Set<Binding<?>> submoduleBindings)
  {
    // Every binding goes into the submodule set and the injected set is left untouched.
    submoduleBindings.add(_navigationController);
    submoduleBindings.add(_executor);
    submoduleBindings.add(_distributionService);
    submoduleBindings.add(_instantViewingUtils);
    submoduleBindings.add(_streamFactory);
    submoduleBindings.add(_fileUtils);
    submoduleBindings.add(_articleCacheUtilities);
    submoduleBindings.add(_folioXmlReader);
    submoduleBindings.add(supertype);
  } // getDependencies()

  @Override public void injectMembers(PartDownload object)
  {
    // Direct assignment works because PartDownload declares these fields package-private and this
    // adapter sits in the same package.
    object._navigationController = _navigationController.get();
    object._executor = _executor.get();
    object._distributionService = _distributionService.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._streamFactory = _streamFactory.get();
    object._fileUtils = _fileUtils.get();
    object._articleCacheUtilities = _articleCacheUtilities.get();
    object._folioXmlReader = _folioXmlReader.get();
    // Runs after all eight subclass fields have been assigned.
    supertype.injectMembers(object);
  } // injectMembers()
} // class PartDownload$$InjectAdapter

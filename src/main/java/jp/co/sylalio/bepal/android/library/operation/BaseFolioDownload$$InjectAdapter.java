/*
 * Fills the injected instance fields of a BaseFolioDownload for Dagger's runtime graph. attach
 * asks the linker for one binding per dependency type and for a members-only binding of the
 * Operation supertype. getDependencies reports all of them as members-injection dependencies so
 * the graph can link and check them. injectMembers copies each binding's value into the matching
 * field and then injects the supertype's fields. attach must run before the other two methods,
 * because until then every binding field is null.
 */
package jp.co.sylalio.bepal.android.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import jp.co.sylalio.bepal.android.analytics.TrackerService;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.distribution.DistributionService;
import jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.instantviewing.InstantDownloadUtils;
import jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;
import jp.co.sylalio.bepal.android.utils.AlertUtils;
import jp.co.sylalio.bepal.android.utils.FileUtils;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.NotificationHelper;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.factories.StreamFactory;

/**
 * A {@code Binding<BaseFolioDownload>} which injects the dependencies of {@code BaseFolioDownload}'s
 * instance fields and then those of its supertype {@code Operation}.
 */
public final class BaseFolioDownload$$InjectAdapter extends Binding<BaseFolioDownload> implements MembersInjector<BaseFolioDownload> {
  /**
   * Each of these fields holds the binding for the same-named field of BaseFolioDownload; all stay
   * null until attach assigns them, and injectMembers reads them on every call.
   */
  private Binding<PersistenceUtils> _persistenceUtils;
  private Binding<OperationFactory> _operationFactory;
  private Binding<DownloadManager> _downloadManager;
  private Binding<DistributionService> _distributionService;
  private Binding<NotificationHelper> _notificationHelper;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<TrackerService> _trackerService;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<AlertUtils> _alertUtils;
  private Binding<FileUtils> _fileUtils;
  private Binding<InstantViewingUtils> _instantViewingUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<InstantDownloadUtils> _instantDownloadUtils;
  private Binding<StreamFactory> _streamFactory;
  private Binding<FolioXmlReader> _folioXmlReader;
  private Binding<FolioPreviewProvider> _folioPreviewProvider;
  /**
   * Members-only binding for Operation, used only to inject Operation's own fields into the same
   * object; it never provides a separate instance.
   */
  private Binding<Operation> supertype;

  public BaseFolioDownload$$InjectAdapter() {
    // The null provide key makes this a members-injection-only binding: it can fill an existing
    // BaseFolioDownload but cannot construct one. The "members/" key names it in the graph, and
    // false marks it as not a singleton.
    super(null, "members/jp.co.sylalio.bepal.android.library.operation.BaseFolioDownload", false, BaseFolioDownload.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker) {
    // Each request uses the dependency's fully qualified type name as its key and passes
    // BaseFolioDownload.class as the class that requires it.
    _persistenceUtils = (Binding<PersistenceUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.PersistenceUtils", BaseFolioDownload.class);
    _operationFactory = (Binding<OperationFactory>)linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.OperationFactory", BaseFolioDownload.class);
    _downloadManager = (Binding<DownloadManager>)linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.DownloadManager", BaseFolioDownload.class);
    _distributionService = (Binding<DistributionService>)linker.requestBinding("jp.co.sylalio.bepal.android.distribution.DistributionService", BaseFolioDownload.class);
    _notificationHelper = (Binding<NotificationHelper>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.NotificationHelper", BaseFolioDownload.class);
    _bitmapFactory = (Binding<BitmapFactory>)linker.requestBinding("jp.co.sylalio.bepal.android.image.BitmapFactory", BaseFolioDownload.class);
    _trackerService = (Binding<TrackerService>)linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerService", BaseFolioDownload.class);
    _executor = (Binding<BackgroundExecutor>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", BaseFolioDownload.class);
    _networkUtils = (Binding<NetworkUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils", BaseFolioDownload.class);
    _alertUtils = (Binding<AlertUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.AlertUtils", BaseFolioDownload.class);
    _fileUtils = (Binding<FileUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.FileUtils", BaseFolioDownload.class);
    _instantViewingUtils = (Binding<InstantViewingUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.instantviewing.InstantViewingUtils", BaseFolioDownload.class);
    _settingsService = (Binding<SettingsService>)linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", BaseFolioDownload.class);
    _instantDownloadUtils = (Binding<InstantDownloadUtils>)linker.requestBinding("jp.co.sylalio.bepal.android.instantviewing.InstantDownloadUtils", BaseFolioDownload.class);
    _streamFactory = (Binding<StreamFactory>)linker.requestBinding("jp.co.sylalio.bepal.android.utils.factories.StreamFactory", BaseFolioDownload.class);
    _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("jp.co.sylalio.bepal.android.foliomodel.parser.FolioXmlReader", BaseFolioDownload.class);
    _folioPreviewProvider = (Binding<FolioPreviewProvider>)linker.requestBinding("jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider", BaseFolioDownload.class);
    // The supertype is requested under its "members/" key; the flags say it need not have
    // injectable members and may be treated as a library binding, so linking does not fail if
    // Operation has nothing of its own to inject.
    supertype = (Binding<Operation>)linker.requestBinding("members/jp.co.sylalio.bepal.android.library.operation.Operation", BaseFolioDownload.class, false, true);
  }

  /**
   * Only the members set is filled, since this binding never provides instances and so has nothing
   * to add to getBindings; including the supertype makes Operation's dependencies part of the same
   * link step.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_persistenceUtils);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_downloadManager);
    injectMembersBindings.add(_distributionService);
    injectMembersBindings.add(_notificationHelper);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_trackerService);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_alertUtils);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_instantViewingUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_instantDownloadUtils);
    injectMembersBindings.add(_streamFactory);
    injectMembersBindings.add(_folioXmlReader);
    injectMembersBindings.add(_folioPreviewProvider);
    injectMembersBindings.add(supertype);
  }

  /**
   * Each get() returns whatever its binding supplies, which may be a shared or a new instance
   * depending on that binding's scope. Calling this before attach fails with a
   * NullPointerException on the first binding.
   */
  @Override public void injectMembers(BaseFolioDownload object) {
    object._persistenceUtils = _persistenceUtils.get();
    object._operationFactory = _operationFactory.get();
    object._downloadManager = _downloadManager.get();
    object._distributionService = _distributionService.get();
    object._notificationHelper = _notificationHelper.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._trackerService = _trackerService.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._alertUtils = _alertUtils.get();
    object._fileUtils = _fileUtils.get();
    object._instantViewingUtils = _instantViewingUtils.get();
    object._settingsService = _settingsService.get();
    object._instantDownloadUtils = _instantDownloadUtils.get();
    object._streamFactory = _streamFactory.get();
    object._folioXmlReader = _folioXmlReader.get();
    object._folioPreviewProvider = _folioPreviewProvider.get();
    // Runs after the subclass fields, so one call injects the whole Operation hierarchy of the
    // object.
    supertype.injectMembers(object);
  }

}

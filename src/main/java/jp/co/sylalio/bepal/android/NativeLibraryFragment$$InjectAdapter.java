/*
 * Supplies NativeLibraryFragment instances to the dependency graph and fills their sixteen
 * injected fields. The linker calls attach first, which looks up one binding per field by the
 * fully qualified name of its type. getDependencies then reports those bindings so the graph can
 * link and check them. get creates a fragment with its no-argument constructor and hands it to
 * injectMembers, which copies each binding's current value into the matching fragment field.
 * attach must run before get or injectMembers, because until then every binding field is null and
 * the first get() call on it would throw.
 */
package jp.co.sylalio.bepal.android;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.analytics.TrackerServiceUtils;
import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.library.PreviewCachingStrategyFactory;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.model.LibraryViewModel;
import jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider;
import jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory;
import jp.co.sylalio.bepal.android.utils.AlertUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.PreferencesService;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;
import jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils;

/**
 * One object serves as binding, members injector and provider for the fragment type, so the graph
 * can either build a new fragment or fill the fields of one it did not create.
 */
public final class NativeLibraryFragment$$InjectAdapter extends Binding<NativeLibraryFragment> implements MembersInjector<NativeLibraryFragment>, Provider<NativeLibraryFragment> {
  /**
   * Each binding field matches the fragment field of the same name. attach assigns it and
   * injectMembers reads it.
   */
  private Binding<PreviewCachingStrategyFactory> _cachingStrategyFactory;
  private Binding<LibraryModel> _libraryModel;
  private Binding<LibraryViewModel> _libraryViewModel;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SettingsService> _settingsService;
  private Binding<PurchasingServiceFactory> _purchasingServiceFactory;
  private Binding<FolioPreviewProvider> _previewProvider;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<BackgroundExecutor> _executor;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PreferencesService> _preferencesService;
  private Binding<TrackerServiceUtils> _trackerServiceUtils;
  private Binding<AlertUtils> _alertUtils;

  public NativeLibraryFragment$$InjectAdapter() {
    // The first key lets the graph provide the fragment itself. The members/ key lets it inject an
    // existing instance. false marks the binding as not a singleton, so each get builds a new
    // fragment.
    super("jp.co.sylalio.bepal.android.NativeLibraryFragment", "members/jp.co.sylalio.bepal.android.NativeLibraryFragment", false, NativeLibraryFragment.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each key is a bare, unqualified type name. Passing the fragment class as the second argument
    // records it as the class that requires the binding, so an unresolved key is reported against
    // it. The cast is unchecked because requestBinding returns an untyped Binding.
    _cachingStrategyFactory = (Binding<PreviewCachingStrategyFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.library.PreviewCachingStrategyFactory", NativeLibraryFragment.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", NativeLibraryFragment.class);
    _libraryViewModel = (Binding<LibraryViewModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryViewModel", NativeLibraryFragment.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ExternalIntentHandler", NativeLibraryFragment.class);
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", NativeLibraryFragment.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", NativeLibraryFragment.class);
    _purchasingServiceFactory = (Binding<PurchasingServiceFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.purchasing.PurchasingServiceFactory", NativeLibraryFragment.class);
    _previewProvider = (Binding<FolioPreviewProvider>) linker.requestBinding("jp.co.sylalio.bepal.android.library.preview.FolioPreviewProvider", NativeLibraryFragment.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("jp.co.sylalio.bepal.android.auth.AuthenticationProvider", NativeLibraryFragment.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", NativeLibraryFragment.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils", NativeLibraryFragment.class);
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.image.BitmapFactory", NativeLibraryFragment.class);
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.ThreadUtils", NativeLibraryFragment.class);
    _preferencesService = (Binding<PreferencesService>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.PreferencesService", NativeLibraryFragment.class);
    _trackerServiceUtils = (Binding<TrackerServiceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.analytics.TrackerServiceUtils", NativeLibraryFragment.class);
    _alertUtils = (Binding<AlertUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.AlertUtils", NativeLibraryFragment.class);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All sixteen bindings go into injectMembersBindings and none into getBindings. The fragment
    // has a plain constructor with no parameters and receives its dependencies only through
    // fields.
    injectMembersBindings.add(_cachingStrategyFactory);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_libraryViewModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_purchasingServiceFactory);
    injectMembersBindings.add(_previewProvider);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_preferencesService);
    injectMembersBindings.add(_trackerServiceUtils);
    injectMembersBindings.add(_alertUtils);
  }

  @Override
  public NativeLibraryFragment get() {
    // Nothing is passed to the constructor. Every dependency arrives in the injectMembers call
    // that follows.
    NativeLibraryFragment result = new NativeLibraryFragment();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(NativeLibraryFragment object) {
    // Each value is fetched from its binding at injection time; whether it is shared or new
    // depends on how the graph binds that type. The assignments write the fields directly, so
    // those fields cannot be private in the fragment.
    object._cachingStrategyFactory = _cachingStrategyFactory.get();
    object._libraryModel = _libraryModel.get();
    object._libraryViewModel = _libraryViewModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._deviceUtils = _deviceUtils.get();
    object._settingsService = _settingsService.get();
    object._purchasingServiceFactory = _purchasingServiceFactory.get();
    object._previewProvider = _previewProvider.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._executor = _executor.get();
    object._networkUtils = _networkUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._preferencesService = _preferencesService.get();
    object._trackerServiceUtils = _trackerServiceUtils.get();
    object._alertUtils = _alertUtils.get();
  }
}

/*
 * Supplies Dagger with the member injection for LibraryApiMediator. attach requests a binding for
 * each of the eight service fields plus the members binding of JsApiMediator. getDependencies
 * lists all of these as members dependencies, and injectMembers fills the service fields before
 * delegating to the supertype for _threadUtils.
 */
package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class LibraryApiMediator$$InjectAdapter extends Binding<LibraryApiMediator> implements MembersInjector<LibraryApiMediator> {
  private Binding<AuthenticationApi> _authenticationApi;
  private Binding<LibraryApi> _libraryApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<DeviceApi> _deviceApi;
  private Binding<SettingsApi> _settingsApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<JsApiMediator> supertype;

  public LibraryApiMediator$$InjectAdapter() {
    // There is no provide key: the mediator needs a WebView and is built by code, so the graph can
    // only inject it, not create it.
    super(null, "members/jp.co.sylalio.bepal.android.jsapi.LibraryApiMediator", false, jp.co.sylalio.bepal.android.jsapi.LibraryApiMediator.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _authenticationApi = (Binding<AuthenticationApi>) linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.AuthenticationApi", LibraryApiMediator.class);
    _libraryApi = (Binding<LibraryApi>) linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.LibraryApi", LibraryApiMediator.class);
    _transactionApi = (Binding<TransactionApi>) linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.TransactionApi", LibraryApiMediator.class);
    _dialogApi = (Binding<DialogApi>) linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.DialogApi", LibraryApiMediator.class);
    _deviceApi = (Binding<DeviceApi>) linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.DeviceApi", LibraryApiMediator.class);
    _settingsApi = (Binding<SettingsApi>) linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.SettingsApi", LibraryApiMediator.class);
    _configurationApi = (Binding<ConfigurationApi>) linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.ConfigurationApi", LibraryApiMediator.class);
    _analyticsApi = (Binding<AnalyticsApi>) linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.AnalyticsApi", LibraryApiMediator.class);
    supertype = (Binding<JsApiMediator>) linker.requestBinding("members/jp.co.sylalio.bepal.android.jsapi.JsApiMediator", LibraryApiMediator.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // This is field injection only, so nothing is added to getBindings.
    injectMembersBindings.add(_authenticationApi);
    injectMembersBindings.add(_libraryApi);
    injectMembersBindings.add(_transactionApi);
    injectMembersBindings.add(_dialogApi);
    injectMembersBindings.add(_deviceApi);
    injectMembersBindings.add(_settingsApi);
    injectMembersBindings.add(_configurationApi);
    injectMembersBindings.add(_analyticsApi);
    injectMembersBindings.add(supertype);
  }

  @Override
  public void injectMembers(LibraryApiMediator object) {
    // Where a service class is @Singleton, as LibraryApi is, get returns the shared instance. This
    // mediator and any other therefore share service state such as _active and the mediator set.
    object._authenticationApi = _authenticationApi.get();
    object._libraryApi = _libraryApi.get();
    object._transactionApi = _transactionApi.get();
    object._dialogApi = _dialogApi.get();
    object._deviceApi = _deviceApi.get();
    object._settingsApi = _settingsApi.get();
    object._configurationApi = _configurationApi.get();
    object._analyticsApi = _analyticsApi.get();
    // Sets _threadUtils in the JsApiMediator part. Subclass and superclass fields are all assigned
    // within the single inject call made by the JsApiMediator constructor.
    supertype.injectMembers(object);
  }
}

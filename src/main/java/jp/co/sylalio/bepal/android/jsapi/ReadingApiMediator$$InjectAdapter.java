/*
 * Dagger binding that injects the fields of an existing ReadingApiMediator; it cannot create one,
 * because it has no provider key. attach resolves one binding for each of the seven API types,
 * plus the JsApiMediator members binding. getDependencies reports all of them as members-injection
 * dependencies. injectMembers copies each binding's value into the matching field and then hands
 * the object to the supertype binding. attach must run before the other two methods, since the
 * binding fields stay null until it does.
 */
package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@code jp.co.sylalio.bepal.android.jsapi.ReadingApiMediator}.
 */
public final class ReadingApiMediator$$InjectAdapter extends Binding<ReadingApiMediator>
  implements MembersInjector<ReadingApiMediator> {
  private Binding<AnalyticsApi> _analyticsApi;
  private Binding<ReadingApi> _readingApi;
  private Binding<ConfigurationApi> _configurationApi;
  private Binding<FolioDataApi> _folioDataApi;
  private Binding<DialogApi> _dialogApi;
  private Binding<TransactionApi> _transactionApi;
  private Binding<DeviceApi> _deviceApi;
  /**
   * Members binding of the superclass, which fills the fields JsApiMediator declares.
   */
  private Binding<JsApiMediator> supertype;

  public ReadingApiMediator$$InjectAdapter() {
	  // The null provide key makes this a members-only binding, registered only under the
	  // "members/" key.
	  super(null, "members/jp.co.sylalio.bepal.android.jsapi.ReadingApiMediator", false, ReadingApiMediator.class);
  }

  /**
   * Used internally to link bindings/providers together at run time
   * according to their dependency graph.
   */
  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
	  _transactionApi = (Binding<TransactionApi>)linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.TransactionApi", ReadingApiMediator.class);
	  _dialogApi = (Binding<DialogApi>)linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.DialogApi", ReadingApiMediator.class);
	  _deviceApi = (Binding<DeviceApi>)linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.DeviceApi", ReadingApiMediator.class);
	  _configurationApi = (Binding<ConfigurationApi>)linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.ConfigurationApi", ReadingApiMediator.class);
	  _analyticsApi = (Binding<AnalyticsApi>)linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.AnalyticsApi", ReadingApiMediator.class);
	  _readingApi = (Binding<ReadingApi>)linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.ReadingApi", ReadingApiMediator.class);
	  _folioDataApi = (Binding<FolioDataApi>)linker.requestBinding("jp.co.sylalio.bepal.android.jsapi.FolioDataApi", ReadingApiMediator.class);
	  // The superclass binding is requested with mustHaveInjections false and library true, so
	  // linking still succeeds when JsApiMediator has no injectable fields.
	  supertype = (Binding<JsApiMediator>)linker.requestBinding("members/jp.co.sylalio.bepal.android.jsapi.JsApiMediator", ReadingApiMediator.class, /* mustHaveInjections=*/ false, /* library=*/ true);
  }

  /**
   * Returns the binding's dependencies, such as {@code @Inject Foo foo}.
   */
  @Override
  public void getDependencies(Set<Binding<?>> bindings, Set<Binding<?>> injectMembersBindings) {
	  // All eight bindings go into injectMembersBindings and none into bindings, because no
	  // constructor arguments are injected here.
	  injectMembersBindings.add(_transactionApi);
	  injectMembersBindings.add(_dialogApi);
	  injectMembersBindings.add(_deviceApi);
	  injectMembersBindings.add(_configurationApi);
	  injectMembersBindings.add(_analyticsApi);
	  injectMembersBindings.add(_readingApi);
	  injectMembersBindings.add(_folioDataApi);
	  injectMembersBindings.add(supertype);
  }

  /**
   * Injects any {@code @Inject}ed fields in {@code object}, and its supertypes.
   */
  @Override
  public void injectMembers(ReadingApiMediator object) {
	  object._transactionApi = _transactionApi.get();
	  object._dialogApi = _dialogApi.get();
	  object._deviceApi = _deviceApi.get();
	  object._configurationApi = _configurationApi.get();
	  object._analyticsApi = _analyticsApi.get();
	  object._readingApi = _readingApi.get();
	  object._folioDataApi = _folioDataApi.get();
	  // Superclass fields are filled after the subclass fields, using the same object.
	  supertype.injectMembers(object);
  }
}

/*
 * Dagger binding that builds LibraryActivity and fills its eight injected fields, then hands the
 * same object to the binding for PurchasingActivity members so inherited fields are filled too.
 * attach looks up every binding from the linker and must run before get or injectMembers;
 * getDependencies lists all nine, including the parent, as member dependencies. get constructs
 * with the no-argument constructor, which itself injects from the application graph, and then
 * injects again.
 */
package jp.co.sylalio.bepal.android;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.auth.AuthProgressDialogFactory;
import jp.co.sylalio.bepal.android.auth.AuthenticationHandlerFactory;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.purchasing.PurchasingActivity;
import jp.co.sylalio.bepal.android.utils.AssetUtils;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;

public final class LibraryActivity$$InjectAdapter extends Binding<LibraryActivity> implements Provider<LibraryActivity>, MembersInjector<LibraryActivity> {
  private Binding<AssetUtils> _assetUtils;
  private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
  private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<ExternalIntentHandler> _externalIntentHandler;
  private Binding<LibraryModel> _libraryModel;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<SettingsService> _settingsService;
  /**
   * Member injector for the parent class, requested by its members/ key rather than by the plain
   * class name.
   */
  private Binding<PurchasingActivity> supertype;

  public LibraryActivity$$InjectAdapter() {
    // false marks the binding as not a singleton, so each get builds a new activity.
    super("jp.co.sylalio.bepal.android.LibraryActivity", "members/jp.co.sylalio.bepal.android.LibraryActivity", false, LibraryActivity.class);
  }

  @Override 
  public void attach(Linker linker) {
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.DeviceUtils", LibraryActivity.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", LibraryActivity.class);
    _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ExternalIntentHandler", LibraryActivity.class);
    _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.auth.AuthenticationHandlerFactory", LibraryActivity.class);
    _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.auth.AuthProgressDialogFactory", LibraryActivity.class);
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils", LibraryActivity.class);
    _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService", LibraryActivity.class);
    _assetUtils = (Binding<AssetUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.AssetUtils", LibraryActivity.class);
    // The members/ prefix asks for PurchasingActivity's member injector, which fills fields
    // declared on the parent.
    supertype = (Binding<PurchasingActivity>) linker.requestBinding("members/jp.co.sylalio.bepal.android.purchasing.PurchasingActivity", LibraryActivity.class, false, true);
  }

  @Override 
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // getBindings stays empty because construction needs no injected arguments; the parent binding
    // counts as a member dependency since it is used only in injectMembers.
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_externalIntentHandler);
    injectMembersBindings.add(_authenticationHandlerFactory);
    injectMembersBindings.add(_authProgressDialogFactory);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_settingsService);
    injectMembersBindings.add(_assetUtils);
    injectMembersBindings.add(supertype);
  }

  @Override 
  public LibraryActivity get() {
    LibraryActivity result = new LibraryActivity();
    injectMembers(result);
    return result;
  }

  @Override 
  public void injectMembers(LibraryActivity object) {
    // Each binding must already have been set by attach, or these get calls would hit null.
    object._deviceUtils = _deviceUtils.get();
    object._libraryModel = _libraryModel.get();
    object._externalIntentHandler = _externalIntentHandler.get();
    object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
    object._authProgressDialogFactory = _authProgressDialogFactory.get();
    object._networkUtils = _networkUtils.get();
    object._settingsService = _settingsService.get();
    object._assetUtils = _assetUtils.get();
    // The parent's fields are filled after this class's own fields, on the same object.
    supertype.injectMembers(object);
  }

}

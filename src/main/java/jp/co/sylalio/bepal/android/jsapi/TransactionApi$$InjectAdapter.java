/*
 * Binds TransactionApi into the Dagger object graph. attach asks the linker for the five
 * collaborators the class receives as fields, plus the members binding of JsApiService.
 * getDependencies reports all six to the graph. get builds an instance and fills it through
 * injectMembers. attach must run before get or injectMembers, because the binding fields stay null
 * until then.
 */
package jp.co.sylalio.bepal.android.jsapi;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.OperationFactory;
import jp.co.sylalio.bepal.android.library.operation.OperationManager;
import jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor;

public final class TransactionApi$$InjectAdapter extends Binding<TransactionApi>
    implements Provider<TransactionApi>, MembersInjector<TransactionApi> {
  private Binding<OperationFactory> _libraryOperationFactory;
  private Binding<AuthenticationProvider> _authenticationProvider;
  private Binding<LibraryModel> _libraryModel;
  private Binding<OperationManager> _operationManager;
  private Binding<BackgroundExecutor> _executor;
  private Binding<JsApiService> supertype;

  public TransactionApi$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, true for a singleton binding,
    // and the class that requires the binding.
    super("jp.co.sylalio.bepal.android.jsapi.TransactionApi", "members/jp.co.sylalio.bepal.android.jsapi.TransactionApi", true, TransactionApi.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _libraryOperationFactory = (Binding<OperationFactory>) linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.OperationFactory", TransactionApi.class);
    _authenticationProvider = (Binding<AuthenticationProvider>) linker.requestBinding("jp.co.sylalio.bepal.android.auth.AuthenticationProvider", TransactionApi.class);
    _libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel", TransactionApi.class);
    _operationManager = (Binding<OperationManager>) linker.requestBinding("jp.co.sylalio.bepal.android.library.operation.OperationManager", TransactionApi.class);
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.concurrent.BackgroundExecutor", TransactionApi.class);
    // This uses the members key of JsApiService, so the binding only injects the inherited fields
    // of an existing object and never provides a new instance.
    supertype = (Binding<JsApiService>) linker.requestBinding("members/jp.co.sylalio.bepal.android.jsapi.JsApiService", TransactionApi.class, false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set because all of them are assigned to fields rather
    // than passed to the constructor.
    injectMembersBindings.add(_libraryOperationFactory);
    injectMembersBindings.add(_authenticationProvider);
    injectMembersBindings.add(_libraryModel);
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(supertype);
  }

  @Override
  public TransactionApi get() {
    // The object is built with the no-argument constructor and then field injection, so objects
    // from get and objects passed to injectMembers end up filled the same way.
    TransactionApi result = new TransactionApi();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(TransactionApi object) {
    object._libraryOperationFactory = _libraryOperationFactory.get();
    object._authenticationProvider = _authenticationProvider.get();
    object._libraryModel = _libraryModel.get();
    object._operationManager = _operationManager.get();
    object._executor = _executor.get();
    // Fields declared in JsApiService are injected last, after this class's own five fields.
    supertype.injectMembers(object);
  }
}

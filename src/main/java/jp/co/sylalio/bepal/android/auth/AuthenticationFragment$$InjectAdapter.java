/*
 * Supplies AuthenticationFragment instances and fills their six injected fields from the object
 * graph. attach looks up one binding per field by its type-name key, and getDependencies reports
 * those bindings as member-injection dependencies. injectMembers copies each binding's value into
 * the matching field, and get builds a fragment with the no-argument constructor and then injects
 * it. attach must run before get or injectMembers, since the binding fields start out null.
 */
package jp.co.sylalio.bepal.android.auth;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;

/**
 * A binding representing injection of the fields of a jp.co.sylalio.bepal.android.auth.AuthenticationFragment.
 */
public final class AuthenticationFragment$$InjectAdapter extends Binding<AuthenticationFragment>
        implements MembersInjector<AuthenticationFragment>, Provider<AuthenticationFragment> {
    /**
     * One binding per injected field of the fragment; each stays null until attach runs.
     */
    private Binding<LibraryModel> _libraryModel;
    private Binding<AuthenticationHandlerFactory> _authenticationHandlerFactory;
    private Binding<AuthProgressDialogFactory> _authProgressDialogFactory;
    private Binding<NetworkUtils> _networkUtils;
    private Binding<SettingsService> _settingsService;
    private Binding<ExternalIntentHandler> _externalIntentHandler;

    /**
     * Creates a new binding
     */
    public AuthenticationFragment$$InjectAdapter() {
        // The flag is false here, while the factory's adapter passes true, in line with
        // AuthProgressDialogFactory being marked @Singleton and the fragment not.
        super("jp.co.sylalio.bepal.android.auth.AuthenticationFragment", "members/jp.co.sylalio.bepal.android.auth.AuthenticationFragment", false,
                AuthenticationFragment.class);
    }

    /**
     * Keys are the fully qualified type names, so renaming or moving any injected type means
     * changing its key here; the fragment class is passed as the requester.
     */
    @Override
    public void attach(Linker linker) {
        _libraryModel = (Binding<LibraryModel>) linker.requestBinding("jp.co.sylalio.bepal.android.library.model.LibraryModel",
                AuthenticationFragment.class);
        _authenticationHandlerFactory = (Binding<AuthenticationHandlerFactory>) linker.requestBinding(
                "jp.co.sylalio.bepal.android.auth.AuthenticationHandlerFactory", AuthenticationFragment.class);
        _authProgressDialogFactory = (Binding<AuthProgressDialogFactory>) linker.requestBinding(
                "jp.co.sylalio.bepal.android.auth.AuthProgressDialogFactory", AuthenticationFragment.class);
        _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.NetworkUtils",
                AuthenticationFragment.class);
        _settingsService = (Binding<SettingsService>) linker.requestBinding("jp.co.sylalio.bepal.android.configuration.SettingsService",
                AuthenticationFragment.class);
        _externalIntentHandler = (Binding<ExternalIntentHandler>) linker.requestBinding("jp.co.sylalio.bepal.android.utils.ExternalIntentHandler",
                AuthenticationFragment.class);
    }

    /**
     * All six go to the member-injection set and none to getBindings, because the fragment is
     * built with a no-argument constructor and takes nothing through it.
     */
    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_libraryModel);
        injectMembersBindings.add(_authenticationHandlerFactory);
        injectMembersBindings.add(_authProgressDialogFactory);
        injectMembersBindings.add(_networkUtils);
        injectMembersBindings.add(_settingsService);
        injectMembersBindings.add(_externalIntentHandler);
    }

    @Override
    public AuthenticationFragment get() {
        AuthenticationFragment result = new AuthenticationFragment();
        injectMembers(result);
        return result;
    }

    /**
     * Writes straight into the fragment's package-private fields, which is why those fields cannot
     * be made private while this class sets them.
     */
    @Override
    public void injectMembers(AuthenticationFragment object) {
        object._libraryModel = _libraryModel.get();
        object._authenticationHandlerFactory = _authenticationHandlerFactory.get();
        object._authProgressDialogFactory = _authProgressDialogFactory.get();
        object._networkUtils = _networkUtils.get();
        object._settingsService = _settingsService.get();
        object._externalIntentHandler = _externalIntentHandler.get();
    }
}

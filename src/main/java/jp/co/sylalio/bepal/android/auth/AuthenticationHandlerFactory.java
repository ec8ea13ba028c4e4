package jp.co.sylalio.bepal.android.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.library.model.LibraryModel;

/**
 * A factory class used to create an AuthenticationHandler.
 */
@Singleton
public class AuthenticationHandlerFactory {
    /**
     * Model responsible for retrieving information relative to the library.
     */
    @Inject
    LibraryModel _libraryModel;

    /**
     * Constructor.
     */
    @Inject
    public AuthenticationHandlerFactory() {}

    /**
     * Creates a new AuthenticationHandler.
     *
     * @param fragment The UI fragment being used for the sign-in process.
     * @param signInHandler Helper object for signing the user in.
     * @return A class for handling the sign-in process.
     */
    public AuthenticationHandler createAuthenticationHandler(AuthenticationFragment fragment, ISignInHandler signInHandler) {
        // The factory passes its injected model to each handler, so it must be obtained through
        // injection; built with plain new, it would pass a null model.
        return new AuthenticationHandler(fragment, _libraryModel, signInHandler);
    }
}

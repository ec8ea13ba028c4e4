package jp.co.sylalio.bepal.android.auth;

import jp.co.sylalio.bepal.android.library.operation.SignIn;

/**
 * An interface for an object capable of handling the signing in of a user.
 */
public interface ISignInHandler {
    /**
     * Signs the user in.
     *
     * @param username The username of the user to be signed-in.
     * @param password The password of the user to be signed-in.
     * @return A SignIn operation that can be used to sign-in the user.
     */
    SignIn signIn(String username, String password);
}

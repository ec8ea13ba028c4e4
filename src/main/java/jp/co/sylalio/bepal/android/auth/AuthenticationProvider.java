/*
 * Contract for signing in, checking and clearing the signed-in state, and signalling
 * authentication changes.
 */
package jp.co.sylalio.bepal.android.auth;

import jp.co.sylalio.bepal.android.signal.Signal;

public interface AuthenticationProvider {
    public boolean authenticate(String username, String password, String accessToken)
        throws Exception;
    public boolean isAuthenticated();
    public void logout();
    public Signal<Boolean> getAuthenticationChangedSignal();
}

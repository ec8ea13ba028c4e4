/*
 * Singleton factory that returns a new AuthProgressDialog on each call, so callers can have it
 * injected.
 */
package jp.co.sylalio.bepal.android.auth;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class AuthProgressDialogFactory {
    @Inject
    public AuthProgressDialogFactory() {
    }

    public AuthProgressDialog createAuthProgressDialog() {
        return new AuthProgressDialog();
    }
}

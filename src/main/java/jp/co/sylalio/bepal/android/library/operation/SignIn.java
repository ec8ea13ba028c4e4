/*
 * Cancelable operation that signs in by passing the stored username, password and token to the
 * injected AuthenticationProvider. postConstruct makes the library model the owner of this
 * operation.
 */
package jp.co.sylalio.bepal.android.library.operation;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.auth.AuthenticationProvider;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;

public class SignIn extends Operation<Void> {
    @Inject AuthenticationProvider _authenticationProvider;
    @Inject LibraryModel _libraryModel;
    private String _username, _password, _token;

    protected SignIn(String username, String password, String token) {
        super(true);
        _username = username;
        _password = password;
        _token = token;
        // Marks this operation as cancelable.
        _isCancelable = true;
    }

    @Override
    public void postConstruct() {
        super.postConstruct();
        setOwner(_libraryModel);
    }

    @Override
    protected void doWork() throws Throwable {
        // Any exception from authenticate propagates out of doWork.
        _authenticationProvider.authenticate(_username, _password, _token);
    }
}

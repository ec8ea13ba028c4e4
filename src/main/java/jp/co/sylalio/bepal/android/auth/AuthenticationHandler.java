/*
 * Carries out one sign-in on behalf of an AuthenticationFragment. handleAuthentication validates
 * through the fragment, shows the spinner, subscribes to the library model's change signal and
 * asks the ISignInHandler to sign in. When the model's current operation becomes a SignIn, a done
 * listener waits for it to finish. Then respondToAuthentication runs on the UI thread to close the
 * dialog or show an error. attach and detach add and remove these subscriptions and are driven by
 * the fragment's lifecycle.
 */
package jp.co.sylalio.bepal.android.auth;

import java.util.List;

import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.library.operation.SignIn;
import jp.co.sylalio.bepal.android.model.PropertyChange;
import jp.co.sylalio.bepal.android.signal.Signal;

public class AuthenticationHandler {

    private final AuthenticationFragment _authFragment;
    private final LibraryModel _libraryModel;
    private final ISignInHandler _signInHandler;

    protected AuthenticationHandler(AuthenticationFragment fragment, LibraryModel libraryModel,
                                    ISignInHandler signInHandler) {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now creating new handler.");
        // Only the fragment is checked; the model and the sign-in handler are stored as given.
        if (fragment == null) {
            throw new IllegalArgumentException("AuthenticationHandler must be created with a non-null " +
                    "AuthenticationFragment");
        }
        _authFragment = fragment;
        _libraryModel = libraryModel;
        _signInHandler = signInHandler;
    }

    public void handleAuthentication() {
        // Clears any shown error first, since showError refuses while one is displayed.
        _authFragment.clearError();

        // Short-circuits: when offline, the ID and password are not checked, so only the network
        // error shows.
        if (_authFragment.validateNetwork()
                && _authFragment.validateAuthIdInput()
                && _authFragment.validatePasswordInput()) {
            _authFragment.showProgressDialog();

            // Subscribing before signIn means the change of current operation that the call leads
            // to is not missed.
            attach();

            _signInHandler.signIn(_authFragment.getAuthId(), _authFragment.getPassword());
        }
    }

    public void attach() {
        _libraryModel.getChangedSignal().add(_changeHandler);
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "just attached handler");
    }

    public void detach() {
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "now detaching handler");
        _libraryModel.getChangedSignal().remove(_changeHandler);
        // The done listener is removed only while the current operation is still a SignIn.
        Operation currentStateChangingOperation = _libraryModel.getCurrentStateChangingOperation();
        if (currentStateChangingOperation instanceof SignIn) {
            ((SignIn)currentStateChangingOperation).getWorkDoneSignal().remove(_signInDoneHandler);
        }
    }

    public void respondToAuthentication(Throwable throwable) {
        _authFragment.dismissDialog();
        // Worked cases: being signed in closes the sign-in dialog. A ViewerException flagged
        // temporary shows the unable-to-sign-in error. Any other throwable, null included, shows
        // the invalid ID or password error.
        if (_libraryModel.isSignedIn()) {
            _authFragment.dismiss();
        } else if (throwable instanceof ViewerException && ((ViewerException)throwable).temporary) {
            String temporaryErrorText = _authFragment.getResources().getString(R.string
                    .unable_to_sign_in_error_text);
            _authFragment.showTransientError(temporaryErrorText);
        } else {
            String invalidIdPassErrorText = _authFragment.getResources().getString(R.string
                    .invalid_id_pass_error_text);
            _authFragment.showTransientError(invalidIdPassErrorText);
        }
        // Detaching last stops later model changes from re-entering this path.
        detach();
    }

    private final Signal.Handler<Operation<Void>> _signInDoneHandler = new Signal.Handler<Operation<Void>>() {
        @Override
        public void onDispatch(final Operation<Void> operation) {
            // The throwable is read on the dispatching thread, and the response is posted to the
            // UI thread because it changes views.
            final Throwable throwable = operation.getThrowable();
            _authFragment.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    respondToAuthentication(throwable);
                }
            });
        }
    };

    private final Signal.Handler<List<PropertyChange<LibraryModel>>> _changeHandler =
            new Signal.Handler<List<PropertyChange<LibraryModel>>>() {
                @Override
                public void onDispatch(List<PropertyChange<LibraryModel>> work) {
                    for (PropertyChange<LibraryModel> change : work) {
                        // Only a change of the current operation matters here; when it is a
                        // SignIn, the done listener is registered on it through addOnce.
                        if (change.getPropertyName().equals("currentStateChangingOperation")) {
                            Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
                            if (currentOperation instanceof SignIn) {
                                SignIn signIn = (SignIn) currentOperation;
                                signIn.getWorkDoneSignal().addOnce(_signInDoneHandler);
                            }
                        }
                    }
                }
            };

}

/*
 * Runs the sign-in dialog: it builds the form, checks the ID, password and network, shows one
 * error at a time, and keeps a please-wait dialog up while the AuthenticationHandler it creates
 * carries out the sign-in. Errors that should vanish once the user types are backed by text
 * watchers kept in a map keyed by field id. Those error texts, plus whether the spinner was up,
 * are saved in the instance state so a recreated fragment can restore them. onAttach must inject
 * the fields before onCreateDialog uses them, and onResume and onPause attach and detach the
 * handler's model listeners.
 */
package jp.co.sylalio.bepal.android.auth;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.common.base.Strings;

import java.net.URI;
import java.net.URISyntaxException;

import javax.inject.Inject;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.R;
import jp.co.sylalio.bepal.android.configuration.SettingsService;
import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.parser.OverlayType;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.library.operation.Operation;
import jp.co.sylalio.bepal.android.library.operation.OperationState;
import jp.co.sylalio.bepal.android.library.operation.SignIn;
import jp.co.sylalio.bepal.android.utils.ExternalIntentHandler;
import jp.co.sylalio.bepal.android.utils.NetworkUtils;
import jp.co.sylalio.bepal.android.utils.UriUtils;

public class AuthenticationFragment extends DialogFragment {

    /**
     * Filled by the application graph in onAttach; null before that.
     */
    @Inject LibraryModel _libraryModel;
    @Inject AuthenticationHandlerFactory _authenticationHandlerFactory;
    @Inject AuthProgressDialogFactory _authProgressDialogFactory;
    @Inject NetworkUtils _networkUtils;
    @Inject SettingsService _settingsService;
    @Inject ExternalIntentHandler _externalIntentHandler;

    private View _view = null;

    /**
     * Maps an edit field's view id to the one watcher that clears that field's current error; the
     * capacity is one entry per field.
     */
    private SparseArray<ErrorClearingTextWatcher> _viewsWithTextWatchers =
            new SparseArray<ErrorClearingTextWatcher>(MAX_TEXT_WATCHERS);

    /**
     * True while the please-wait dialog is meant to be up; it is saved and restored so onResume
     * can reconnect to the dialog after recreation.
     */
    private boolean progressDialogShowing = false;
    /**
     * Built in onCreateDialog for this fragment instance and driven by onResume, onPause and the
     * sign-in controls.
     */
    private AuthenticationHandler _handler = null;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The application context must be a MainApplication or the cast below throws. Injecting
        // here runs before onCreateDialog needs the handler factory and the settings.
        Context applicationContext = activity.getApplicationContext();
        MainApplication mainApplication = (MainApplication) applicationContext;
        mainApplication.getApplicationGraph().inject(this);
    }

    /**
     * Builds the sign-in dialog
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity());
        alertBuilder.setTitle(getResources().getString(R.string.sign_in_title_text));
        alertBuilder.setIcon(R.drawable.sign_in_icon);

        // Left null when the foreground activity does not implement ISignInHandler.
        ISignInHandler signInHandler = null;
        if (MainApplication.getCurrentActivity() instanceof ISignInHandler) {
            signInHandler = (ISignInHandler) MainApplication.getCurrentActivity();
        }
        _handler = _authenticationHandlerFactory.createAuthenticationHandler(
                this, signInHandler);

        // Inflated without a parent because the AlertDialog takes it through setView below.
        _view = getActivity().getLayoutInflater().inflate(R.layout.sign_in_fragment, null);
        Button signInButton = (Button) _view.findViewById(R.id.sign_in_button);
        signInButton.setOnClickListener(_signInButtonClickListener);
        EditText passwordText = (EditText) _view.findViewById(R.id.auth_password);
        passwordText.setOnEditorActionListener(_doneButtonHandler);

        // Each link is hidden unless its setting holds a URI with a scheme.
        connectWebLink(R.id.forgot_password_text,"SignInUi/ForgotPasswordUrl",_forgotPasswordListener);

        connectWebLink(R.id.new_account_text,"SignInUi/CreateAccountUrl",_createAccountListener);

        // Restores one watcher per field whose error text was saved, plus the spinner flag that
        // onResume acts on.
        if (savedInstanceState != null) {
            restoreTextWatchers(savedInstanceState);
            if (savedInstanceState.getBoolean("progressDialogShowing")) {
                progressDialogShowing = true;
            }
        }

        alertBuilder.setView(_view);
        AlertDialog alertDialog = alertBuilder.create();
        // Pans the window instead of resizing it when the soft keyboard opens.
        alertDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        alertDialog.setCanceledOnTouchOutside(true);

        return alertDialog;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Shows the network error when offline, and clears only that same error when back online.
        validateNetwork();

        EditText userNameText = (EditText)_view.findViewById(R.id.auth_id);
        // Set on every resume, replacing the previous listener; leaving a field empty shows its
        // required-input error.
        userNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validateAuthIdInput();
                }
            }
        });
        EditText passwordText = (EditText)_view.findViewById(R.id.auth_password);
        passwordText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    validatePasswordInput();
                }
            }
        });

        // After recreation the old spinner fragment is still in the fragment manager, so it is
        // pointed at this new instance so that cancelling reaches it.
        if (progressDialogShowing) {
            AuthProgressDialog progressDialog = (AuthProgressDialog)
                    getFragmentManager().findFragmentByTag("AuthProgressDialog");
            progressDialog.setAuthFragment(this);

            final Operation currentOperation = _libraryModel.getCurrentStateChangingOperation();
            // A SignIn that is still running means reattaching is enough for its result to arrive.
            // Otherwise it finished while the fragment was away, so the result is applied now with
            // a null throwable. That either closes the dialog when signed in or shows the invalid
            // ID or password error.
            if (currentOperation instanceof SignIn
                    && currentOperation.getState() != OperationState.FAILED) {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth In Progress.");
                _handler.attach();
            } else {
                DpsLog.d(DpsLogCategory.AUTH_VIEW, "Auth Complete.");
                dismissDialog();
                _handler.respondToAuthentication(null);
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves each watched field's error text under its view id written as a string; for
        // example, an id of 42 becomes the key "42", which restoreTextWatcher reads back.
        for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
            int editTextId = _viewsWithTextWatchers.keyAt(i);
            ErrorClearingTextWatcher textWatcher = _viewsWithTextWatchers.get(editTextId);
            String watcherText = textWatcher.getErrorText();
            outState.putString(Integer.toString(editTextId), watcherText);
        }

        if (progressDialogShowing) {
            outState.putBoolean("progressDialogShowing", true);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stops model callbacks while paused; onResume reattaches only when a sign-in is still in
        // progress.
        _handler.detach();
    }

    public String getAuthId() {
        return ((EditText) _view.findViewById(R.id.auth_id)).getText().toString();
    }

    public String getPassword() {
        return ((EditText) _view.findViewById(R.id.auth_password)).getText().toString();
    }

    /**
     * Shows the given error.  If one is already on the screen, nothing is done
     *
     * @return true if the error was actually shown.  false if an additional
     * error could not be shown
     */
    public boolean showError(String errorToShow) {
        TextView errorText = (TextView)_view.findViewById(R.id.error_text);
        // Only one error is shown at a time: any non-empty text already displayed makes this
        // refuse.
        if (errorText.getText() != null && errorText.getText().length() >= 1) {
            return false;
        }

        errorText.setText(errorToShow);
        return true;
    }

    /**
     * Clears the error from the display, but only if the displayed error is
     * the given one
     * @return true if this function actually did something
     */
    public boolean clearError(String errorToClear) {
        TextView errorText = (TextView)_view.findViewById(R.id.error_text);
        // Compares against the exact text given, so a different error that has replaced it is left
        // alone.
        if (errorText.getText() != null && errorText.getText().equals(errorToClear)) {
            errorText.setText("");
            return true;
        }
        return false;
    }

    /**
     * Clears any displayed error and removes all clearing text watchers
     *
     * @return true if this function actually did something
     */
    public boolean clearError() {
        TextView errorText = (TextView)_view.findViewById(R.id.error_text);
        if (errorText.getText() != null && errorText.getText().length() > 0) {
            errorText.setText("");

            // Each listener removal is posted, see removeTextWatcher, so it takes effect after
            // this returns.
            for (int i = 0; i < _viewsWithTextWatchers.size(); i++) {
                int editTextId = _viewsWithTextWatchers.keyAt(i);
                ErrorClearingTextWatcher textWatcher = _viewsWithTextWatchers.get(editTextId);
                removeTextWatcher(editTextId, textWatcher);
            }
            return true;
        }
        return false;
    }

    /**
     * Shows the error, and watches both input fields so that when input is detected,
     * the error is cleared
     */
    public void showTransientError(String errorToShow) {
        // Watchers are added only when the error was actually shown, so a refused error never
        // clears another message.
        if (showError(errorToShow)) {
            addClearingTextWatcher(R.id.auth_id, errorToShow);
            addClearingTextWatcher(R.id.auth_password, errorToShow);
        }
    }


    /**
     * Shows the error, and watches TextView with editTextId so that when input
     * is detected, the error is cleared
     */
    public void showTransientError(String errorToShow, int editTextId) {
        if (showError(errorToShow)) {
            addClearingTextWatcher(editTextId, errorToShow);
        }
    }

    /**
     * Drops the field's watcher only when its error is still the one displayed; a watcher left
     * from an earlier, replaced error does nothing.
     */
    public void clearTransientError(int editTextId, ErrorClearingTextWatcher textWatcher, String errorText) {
        if (clearError(errorText)) {
            _viewsWithTextWatchers.delete(editTextId);
            removeTextWatcher(editTextId, textWatcher);
        }
    }

    public boolean validateAuthIdInput() {
        boolean valid = true;
        String authId = ((EditText) _view.findViewById(R.id.auth_id)).getText().toString();
        // Guava's check treats both null and empty text as missing; text made only of spaces
        // passes.
        if (Strings.isNullOrEmpty(authId)) {
            valid = false;
        }

        if (!valid) {
            String requiredInputErrorText = getResources().getString(R.string.required_input_error_text);
            showTransientError(requiredInputErrorText, R.id.auth_id);
        }

        return valid;
    }

    public boolean validatePasswordInput() {
        boolean valid = true;
        String password = getPassword();
        if (password == null || password.length() <= 0) {
            valid = false;
        }

        if (!valid) {
            String requiredPasswordErrorText = getResources().getString(R.string.required_password_error_text);
            showTransientError(requiredPasswordErrorText, R.id.auth_password);
        }

        return valid;
    }

    public boolean validateNetwork() {
        // The network error gets no watcher, so typing does not clear it; only a later call here
        // while online does.
        String unableToReachServerErrorText = getResources().getString(R.string.unable_to_reach_server_error_text);
        boolean valid = _networkUtils.isOnline();
        if (!valid) {
            showError(unableToReachServerErrorText);
        } else {
            clearError(unableToReachServerErrorText);
        }
        return valid;
    }

    public void showProgressDialog() {
        AuthProgressDialog progress = _authProgressDialogFactory.createAuthProgressDialog();
        progress.setAuthFragment(this);
        // The tag must match the lookups in onResume and dismissDialog.
        progress.show(getFragmentManager(), "AuthProgressDialog");
        progressDialogShowing = true;
        DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now we have a dialog of: [%s]", progress.toString());
    }

    public void dismissDialog() {
        AuthProgressDialog progress = (AuthProgressDialog)
                getFragmentManager().findFragmentByTag("AuthProgressDialog");
        if (progress != null) {
            progress.dismiss();
        } else {
            DpsLog.i(DpsLogCategory.AUTH_VIEW,
                    "dismissDialog was requested, but no dialog was found to dismiss.");
        }
        // Runs even when no dialog was found, so the handler is detached and the flag cleared in
        // every case.
        cleanupAfterDialog();
    }

    /**
     * Also called from AuthProgressDialog.onCancel, so cancelling the spinner stops listening for
     * the sign-in result.
     */
    public void cleanupAfterDialog() {
        _handler.detach();
        progressDialogShowing = false;
    }


    private View.OnClickListener _signInButtonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            _handler.handleAuthentication();
        }
    };

    private void restoreTextWatchers(Bundle savedInstanceState) {
        restoreTextWatcher(savedInstanceState, R.id.auth_id);
        restoreTextWatcher(savedInstanceState, R.id.auth_password);
    }

    private void restoreTextWatcher(Bundle savedInstanceState, int editTextId) {
        // Null when no watcher was saved for this field, in which case nothing is added.
        String watchedErrorText = savedInstanceState.getString(Integer.toString(editTextId));
        if (watchedErrorText != null) {
            addClearingTextWatcher(editTextId, watchedErrorText);
        }
    }

    private void addClearingTextWatcher(int editTextId, String errorText) {
        EditText gridText = (EditText) _view.findViewById(editTextId);
        addClearingTextWatcherToView(gridText, errorText);
    }

    private void addClearingTextWatcherToView(EditText editText, String errorText) {
        // The new watcher is added before the old one is removed, and that removal is posted, so
        // for a moment both may be registered; the map keeps only the newest watcher per field.
        ErrorClearingTextWatcher textWatcher = new ErrorClearingTextWatcher(this, editText.getId(), errorText);
        editText.addTextChangedListener(textWatcher);

        // If this view already has an ECTW mapped to it, remove it; the new
        // one replaces it.
        ErrorClearingTextWatcher oldTextWatcher = _viewsWithTextWatchers.get(editText.getId());
        if (oldTextWatcher != null) {
            removeTextWatcher(editText.getId(), oldTextWatcher);
            DpsLog.d(DpsLogCategory.AUTH_VIEW, "Now actually removing TW for view ID [%d] with message [%s].", editText.getId(), errorText);
        }
        _viewsWithTextWatchers.put(editText.getId(), textWatcher);
    }

    private void removeTextWatcher(final int editTextId, final ErrorClearingTextWatcher textWatcher) {
        EditText gridText = (EditText) _view.findViewById(editTextId);
        final EditText foundView = gridText;
        // Posting defers the removal to a later pass of the UI thread's queue, so the listener
        // list is not changed while a text-change callback that led here may still be running.
        foundView.post(new Runnable() {
            @Override
            public void run() {
                foundView.removeTextChangedListener(textWatcher);
                DpsLog.d(DpsLogCategory.AUTH_VIEW,
                        "Now actually removing TW for view ID [%d] with message [%s].",
                        editTextId,
                        textWatcher.getErrorText());
            }
        });
    }

    /**
     * Worked cases: a missing setting hides the view. A value that fails to parse, or parses
     * without a scheme such as a bare host name, also hides it. A value with a scheme gets the
     * click listener.
     */
    private void connectWebLink(int viewIdToConnect, String uriSettingName, View.OnClickListener technicalSupportListener) {
        TextView linkTextView = (TextView) _view.findViewById(viewIdToConnect);

        String linkText = _settingsService.getString(uriSettingName);
        if(linkText != null){
            URI theUri = null;
            try {
                theUri = UriUtils.stringToJavaUri(linkText);
            } catch (URISyntaxException s) {
                DpsLog.w(DpsLogCategory.AUTHENTICATION, s, "unable to parse a valid URL from the text in the configuration file: %s", linkText);
            }

            if(theUri != null && theUri.getScheme() != null){
                linkTextView.setOnClickListener(technicalSupportListener);
            }else{
                linkTextView.setVisibility(View.GONE);
            }
        }else{
            linkTextView.setVisibility(View.GONE);
        }
    }

    private View.OnClickListener _forgotPasswordListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The setting is read again at click time; connectWebLink attached this listener only
            // after the value parsed with a scheme.
            Uri externalUri = Uri.parse(_settingsService.getString("SignInUi/ForgotPasswordUrl"));
           _externalIntentHandler.handleUriWithAnalytics(externalUri, null, OverlayType.APPLICATION);
        }
    };

    private View.OnClickListener _createAccountListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Uri externalUri = Uri.parse(_settingsService.getString("SignInUi/CreateAccountUrl"));
            _externalIntentHandler.handleUriWithAnalytics(externalUri, null, OverlayType.APPLICATION);
        }
    };

    /**
     * A TextView.OnEditorAction listener for a 'Done' button that will
     * call handleAuthentication() if the user hits done.
     */
    private TextView.OnEditorActionListener _doneButtonHandler = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean pressedDone = actionId == EditorInfo.IME_ACTION_DONE;
            // The event can be null, which is why it is checked before its key code is read.
            boolean pressedHardwareButton = event != null &&
                    (event.getKeyCode() == KeyEvent.KEYCODE_ENTER);

            if (pressedDone || pressedHardwareButton) {
                _handler.handleAuthentication();
            }

            // Returning false leaves the action unconsumed, so the editor's default handling still
            // runs.
            return false;
        }
    };

    /**
     * Initial capacity of the watcher map: one for each field, ID and password.
     */
    private static final int MAX_TEXT_WATCHERS = 2;
}

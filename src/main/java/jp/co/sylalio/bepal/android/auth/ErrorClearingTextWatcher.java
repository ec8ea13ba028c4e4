package jp.co.sylalio.bepal.android.auth;

import android.text.Editable;
import android.text.TextWatcher;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;

/**
 * ErrorClearingTextWatcher implements a text watcher that is designed to clear an error
 * message from the authentication form after the user has changed the information they
 * have entered into the corresponding form field.
 */
public class ErrorClearingTextWatcher implements TextWatcher {
    /** The text to display with the error icon. */
    private String _errorText = null;

    /** The ID of the TextView that we are watching for changes. */
    private int _myViewId = -1;

    /** The authentication fragment that instantiated this text-watcher. */
    private AuthenticationFragment _authFragment = null;

    /**
     * Constructor.
     *
     * @param authFragment The authentication fragment that instantiated this text-watcher.
     *
     * @param myViewId The ID of the TextView that we are watching for changes.
     *
     * @param errorText The error text that will be displaying next to the field.
     */
    public ErrorClearingTextWatcher(AuthenticationFragment authFragment, int myViewId, String errorText) {
        // Stores references only. The view ID and message reach the fragment unchanged on every
        // edit.
        _authFragment = authFragment;
        _myViewId = myViewId;
        _errorText = errorText;

        DpsLog.d(
            DpsLogCategory.AUTH_VIEW,
            "Now creating TW for view ID [%d] with message [%s].",
            _myViewId,
            _errorText
        );
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after every change, including deletions. It hands the fragment this watcher along
        // with the view ID and message.
        _authFragment.clearTransientError(_myViewId, this, _errorText);

        DpsLog.d(
            DpsLogCategory.AUTH_VIEW,
            "Calling to remove TW for view ID [%d] with message [%s].",
            _myViewId,
            _errorText
        );
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        //  Method intentionally left blank.
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        //  Method intentionally left blank.
    }

    /**
     * Gets the error text of this TextWatcher.
     *
     * @return The error text of this TextWatcher.
     */
    public String getErrorText() {
        // Returns the message given at construction, which is null if null was passed.
        return _errorText;
    }
}

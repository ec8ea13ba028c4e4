/*
 * Shows an indeterminate, cancelable please-wait spinner while sign-in runs. When the user cancels
 * it, it tells the AuthenticationFragment given through setAuthFragment to stop listening for the
 * result. A fragment must therefore be set before the dialog can be cancelled, and set again on a
 * recreated fragment.
 */
package jp.co.sylalio.bepal.android.auth;

import android.app.Dialog;
import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import jp.co.sylalio.bepal.android.R;

public class AuthProgressDialog extends DialogFragment {
    private AuthenticationFragment _fragment = null;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog pleaseWaitDialog = new ProgressDialog(getActivity());
        pleaseWaitDialog.setMessage(getResources().getString(R.string.please_wait_message));
        pleaseWaitDialog.setIndeterminate(true);
        pleaseWaitDialog.setCancelable(true);
        return pleaseWaitDialog;
    }

    /**
     * Cleanup is performed when the dialog is cancelled.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        _fragment.cleanupAfterDialog();
    }

    public void setAuthFragment(AuthenticationFragment authFragment) {
        _fragment = authFragment;
    }
}

/*
 * Exception type for entitlement failures that carries a ViewerExceptionCode. Each constructor
 * passes its arguments straight to ViewerException, including the reporting flag where one is
 * given. Its one override maps the error code to a message for the user.
 */
package jp.co.sylalio.bepal.android.entitlement.exceptions;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerException;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class EntitlementException extends ViewerException {
    private static final long serialVersionUID = 1L;

    public EntitlementException(ViewerExceptionCode code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public EntitlementException(ViewerExceptionCode code, String message, Throwable cause, boolean reportHockeyApp) {
        super(code, message, cause, reportHockeyApp);
    }

    public EntitlementException(ViewerExceptionCode code, String message) {
        super(code, message);
    }

    public EntitlementException(ViewerExceptionCode code, String message, boolean reportHockeyApp) {
        super(code, message, reportHockeyApp);
    }

    /**
     * Only INVALID_CREDENTIALS yields text, read from a string resource by its id. Every other
     * code returns null, so callers must cope with having no message.
     */
    @Override
    public String getUserFacingErrorMessage() {
        return (getErrorCode() == ViewerExceptionCode.INVALID_CREDENTIALS) ?
                MainApplication.getResourceString(2131296319) :
                null;
    }
}

/*
 * Entitlement exception for receipt registration failures. It is built only from a code and a
 * message, with an optional reporting flag, and never from a cause. It extends the parent's
 * user-facing message lookup with two more codes.
 */
package jp.co.sylalio.bepal.android.entitlement.exceptions;

import jp.co.sylalio.bepal.android.MainApplication;
import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class ReceiptRegistrationException extends EntitlementException {
    private static final long serialVersionUID = 1L;

    public ReceiptRegistrationException(ViewerExceptionCode code, String message) {
        super(code, message);
    }

    public ReceiptRegistrationException(ViewerExceptionCode code, String message, boolean reportHockeyApp) {
        super(code, message, reportHockeyApp);
    }

    /**
     * INVALID_PURCHASE and PUBLICATION_CONFIGURATION each map to their own string resource. Other
     * codes fall through to the parent, which returns text for INVALID_CREDENTIALS and null for
     * the rest.
     */
    @Override
    public String getUserFacingErrorMessage() {
        switch (getErrorCode()) {
            case INVALID_PURCHASE:
                return MainApplication.getResourceString(2131296341);
            case PUBLICATION_CONFIGURATION:
                return MainApplication.getResourceString(2131296344);
            default:
                return super.getUserFacingErrorMessage();
        }
    }
}

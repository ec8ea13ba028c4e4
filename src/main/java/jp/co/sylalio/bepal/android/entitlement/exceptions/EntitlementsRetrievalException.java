/*
 * Entitlement exception for failures while retrieving entitlements. It adds no behavior, so its
 * user-facing message follows the parent's rule: text for INVALID_CREDENTIALS and null otherwise.
 * None of its constructors takes both a cause and a reporting flag.
 */
package jp.co.sylalio.bepal.android.entitlement.exceptions;

import jp.co.sylalio.bepal.android.ViewerExceptionCode;

public class EntitlementsRetrievalException extends EntitlementException {
    private static final long serialVersionUID = 1L;

    public EntitlementsRetrievalException(ViewerExceptionCode code, String message, Throwable cause) {
        super(code, message, cause);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode code, String message) {
        super(code, message);
    }

    public EntitlementsRetrievalException(ViewerExceptionCode code, String message, boolean reportHockeyApp) {
        super(code, message, reportHockeyApp);
    }
}

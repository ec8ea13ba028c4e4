/*
 * Action that carries a link Uri together with a confirmation flag and an in-app flag.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.net.Uri;

final public class OpenLinkAction extends OverlayAction {
    public Uri uri;
    public boolean requestConfirmation;
    public boolean openInApp;

    public OpenLinkAction(Uri uri, boolean requestConfirmation, boolean openInApp) {
        // Fields are first reset and then set from the arguments, so the final values are exactly
        // what the caller passed in.
        this.uri = null;
        this.requestConfirmation = false;
        this.openInApp = false;
        this.uri = uri;
        this.requestConfirmation = requestConfirmation;
        this.openInApp = openInApp;
    }
}

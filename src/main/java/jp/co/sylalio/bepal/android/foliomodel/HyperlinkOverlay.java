/*
 * Overlay for a link, with a description, confirmation and in-app options, and up-state and
 * down-state images.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.net.Uri;

public class HyperlinkOverlay extends Overlay {
    public Uri uri;
    public String uriDescription;
    public boolean requestNavigationConfirmation;
    public boolean openInApplication;
    public Uri upStateAssetUri;
    public Uri downStateAssetUri;

    public HyperlinkOverlay(String id) {
        super(id);

        // Both flags default to false. The Uri fields stay null until they are assigned.
        requestNavigationConfirmation = false;
        openInApplication = false;
    }
}

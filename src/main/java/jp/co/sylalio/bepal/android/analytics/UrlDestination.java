package jp.co.sylalio.bepal.android.analytics;

/**
 * Enum representing the destination types for the viewer
 * for when a URL is clicked
 */
public enum UrlDestination {

    /**
     * The url is displayed in full screen in the viewer
     */

    IN_APP_VIEWER("InAppViewer"),

    /**
     * The url launches the default OS browser
     */
    IN_DEVICE_BROWSER("InDeviceBrowser"),

    /**
     * The url is shown in app but is contained in a web-page in a smaller, scrollable, view
     */
    IN_WEB_VIEWER("InWebViewer");

    /**
     * Internal value presented to metrics provider
     */
    private String _destination;

    UrlDestination(String destination){
        _destination = destination;
    }

    /**
     * Returns the metrics value, such as "InAppViewer", not the constant name; use name() for
     * "IN_APP_VIEWER".
     */
    @Override public String toString(){
        return _destination;
    }
}

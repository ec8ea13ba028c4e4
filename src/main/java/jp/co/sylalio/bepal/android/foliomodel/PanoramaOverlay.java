/*
 * Overlay for a panorama viewer, with asset slots for each orientation, view limits, an initial
 * rotation and field-of-view settings.
 */
package jp.co.sylalio.bepal.android.foliomodel;

public class PanoramaOverlay extends Overlay {
    public Asset[] portraitAssets;
    public Asset[] landscapeAssets;
    public float upLimit;
    public float downLimit;
    public float leftLimit;
    public float rightLimit;
    public float rotX;
    public float rotY;
    public float initialFieldOfView;
    public float minFieldOfView;
    public float maxFieldOfView;
    public boolean useRectilinearFieldOfView;

    public PanoramaOverlay(String id) {
        super(id);

        // Limits and rotation start at 0. The initial field of view of 55 lies inside the default
        // minimum of 0 and maximum of 100.
        upLimit = 0;
        downLimit = 0;
        leftLimit = 0;
        rightLimit = 0;
        rotX = 0;
        rotY = 0;
        initialFieldOfView = 55;
        minFieldOfView = 0;
        maxFieldOfView = 100;
        useRectilinearFieldOfView = false;

        // Each orientation gets exactly six asset slots, all null until they are filled.
        portraitAssets = new Asset[6];
        landscapeAssets = new Asset[6];
    }
}

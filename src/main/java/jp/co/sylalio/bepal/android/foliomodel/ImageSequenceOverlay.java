/*
 * Overlay for a sequence of frames in each orientation, with interaction flags and playback
 * settings.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import java.util.List;

public class ImageSequenceOverlay extends Overlay {

    public List<Asset> portraitAssets;
    public List<Asset> landscapeAssets;
    public boolean circularViewEnabled;
    public boolean swipeEnabled;
    public boolean tapEnabled;
    public float framesPerSecond;
    public boolean autoStart;
    public int autoStartDelay;
    public int loopCount;
    public boolean autoPlayStopAtLast;
    public boolean reverseImageOrder;

    public ImageSequenceOverlay(String id) {
        super(id);

        // Interaction is fully enabled, and playback runs at 16 frames per second without
        // autostart. Here loopCount defaults to 0, unlike the 1 in BaseOverlayAction, and the
        // asset lists stay null.
        circularViewEnabled = true;
        swipeEnabled = true;
        tapEnabled = true;
        framesPerSecond = 16f;
        autoStart = false;
        autoStartDelay = 0;
        loopCount = 0;
        autoPlayStopAtLast = false;
        reverseImageOrder = false;
    }
}

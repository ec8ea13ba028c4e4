/*
 * Overlay for an audio clip, with separate play and pause asset lists for each orientation plus
 * autostart and background-play settings.
 */
package jp.co.sylalio.bepal.android.foliomodel;

import android.net.Uri;

import java.util.List;

public class AudioOverlay extends Overlay {
    public Uri uri;
    public List<Asset> portraitPlayAssets;
    public List<Asset> portraitPauseAssets;
    public List<Asset> landscapePlayAssets;
    public List<Asset> landscapePauseAssets;
    public boolean autoStart;
    public int autoStartDelay;
    public boolean continuePlayingInBackground;

    public AudioOverlay(String id) {
        super(id);

        // Autostart is off with zero delay by default. The uri and all four asset lists stay null
        // until they are assigned.
        autoStart = false;
        autoStartDelay = 0;
        continuePlayingInBackground = false;
    }
}

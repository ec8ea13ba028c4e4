/*
 * Pairs a bitmap's size with its pixel config so BitmapPool can group reusable bitmaps by both in
 * a HashMap; two keys match only when their configs are the same constant and their dimensions are
 * equal by Dimension.equals.
 */
package jp.co.sylalio.bepal.android.image;

import android.graphics.Bitmap;

import jp.co.sylalio.bepal.android.foliomodel.Dimension;

public class BitmapPoolKey {
    
    private final Dimension _dimension;
    private final Bitmap.Config _config;
    
    public BitmapPoolKey (Dimension dimension, Bitmap.Config config) {
        _dimension = dimension;
        _config = config;
    }
    
    
    public Dimension getDimension () {
        return _dimension;
    }
    
    public Bitmap.Config getConfig() {
        return _config;
    }
    
    @Override
    public boolean equals (Object obj) {
      
        boolean bEquals = false;
        
        if (obj instanceof BitmapPoolKey) {
            BitmapPoolKey otherKey = (BitmapPoolKey) obj;
            if ( otherKey == this ) {
                bEquals = true;
            } else {
                if ( _config == otherKey._config && _dimension.equals(otherKey._dimension) )
                    bEquals = true;
            }
        }
        return bEquals;
    }
    
    @Override
    public int hashCode () {
        // Every ARGB_8888 key hashes to one value, and other configs hash from the dimension;
        // equal keys share config and equal dimensions, so their hashes match as long as
        // Dimension's hash agrees with its equals.
        int hashValue = 1;
        if ( _config == Bitmap.Config.ARGB_8888 )
            hashValue *= 5476;
        else
            hashValue *= _dimension.hashCode() + 2738;
        
        return hashValue;
    }
}

/*
 * Builds BitmapFactory options that decode into an existing bitmap, and estimates bitmap memory as
 * width times height times the bytes per pixel of a config.
 */
package jp.co.sylalio.bepal.android.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class BitmapUtils {
    /**
     * Public methods
     */

    @Inject
    public BitmapUtils() {

    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public BitmapFactory.Options createOptionsToRecycle(Bitmap bitmapToReuse, int sampleSize) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inBitmap = bitmapToReuse;
        options.inSampleSize = sampleSize;
        // Decoding into inBitmap needs a mutable result, so this flag is set together with the
        // reused bitmap.
        options.inMutable = true;
        return options;
    }

    public int getEstimatedBitmapSizeInBytes(int width, int height) {
        return getEstimatedBitmapSizeInBytes(width, height, Bitmap.Config.ARGB_8888);
    }

    @SuppressLint("NewApi")
    public int getEstimatedBitmapSizeInBytes(int width, int height, Bitmap.Config config) {
        // For example, 100 by 50 in ARGB_8888 gives 100 * 50 * 4 = 20000 bytes. The int product
        // can overflow for very large sizes.
        return width * height * getBytesPerPixel(config);
    }

    @SuppressLint("NewApi")
    public int getBytesPerPixel(Bitmap.Config config) {
        int bytesPerPixel;

        switch (config) {
            case ALPHA_8:
                bytesPerPixel = 1;
                break;
            case RGB_565:
            case ARGB_4444:
                bytesPerPixel = 2;
                break;
            case ARGB_8888:
                bytesPerPixel = 4;
                break;
            default:
                // Any config other than the four listed is rejected rather than estimated.
                throw new IllegalArgumentException("Unsupported config: " + config);
        }

        // From API 19 on, ARGB_4444 is counted like ARGB_8888, at 4 bytes per pixel.
        if (config == Bitmap.Config.ARGB_4444 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            bytesPerPixel = 4;
        }

        return bytesPerPixel;
    }
}

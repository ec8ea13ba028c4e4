/*
 * Wraps a bitmap with a reference count that starts at 1 for its creator; retain adds one, release
 * removes one, and the release that reaches zero either gives the bitmap back to the owning
 * BitmapPool or recycles it.
 */
package jp.co.sylalio.bepal.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;

// Should we consider making this thread-safe by making this class immutable then making every method synchronized?
public class RefCountedBitmap {
    private final BitmapPool _pool;
    private Bitmap _bitmap;
    private BitmapFactory.Options _options;
    private int _referenceCount = 1;
    private Rect _viewport = null;
    private float _scalingFactor = 1.0f;
    
    public RefCountedBitmap(Bitmap bitmap, BitmapFactory.Options bmOptions, BitmapPool pool) {
        if (bitmap == null)
            throw new NullPointerException("Must pass in a non-null bitmap!");
        
        _bitmap = bitmap;
        _options = bmOptions;
        _pool = pool;
    }
    
    
    public synchronized Bitmap getBitmap() {
        return _bitmap;
    }

    
    public synchronized  void retain () {
        _referenceCount++;
    }
    
    
    public synchronized void release() {
        
        // A release after the count has hit zero throws rather than letting the count go negative.
        if (_referenceCount == 0) {
            throw new IllegalStateException("Cannot release a bitmap that has already reached a reference count of 0!");
        }
        _referenceCount--;

        // The pool's returnBitmap keeps the bitmap only when the options say sample size 1; when
        // there is no pool or it returns false, the bitmap is recycled here. The field is then
        // cleared, so getBitmap returns null afterwards.
        if (_referenceCount == 0) {
            
            boolean bRecycle = true;
            if (_pool != null && _pool.returnBitmap(_bitmap, _options)) {
                bRecycle = false;
            }

            if (bRecycle)
                _bitmap.recycle();
            
            _bitmap = null;
        }
        
    }


    public void setOptions(BitmapFactory.Options options) {
        this._options = options;
    }

    public void setViewport (Rect viewport) {
        _viewport = viewport;
    }
    
    public Rect getViewport () {
        return _viewport;
    }
    
    public void setScalingFactor (float scalingFactor) {
        _scalingFactor = scalingFactor;
    }
    
    public float getScalingFactor () {
        return _scalingFactor;
    }
}

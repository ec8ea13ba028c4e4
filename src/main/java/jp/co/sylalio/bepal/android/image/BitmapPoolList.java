/*
 * Holds the spare bitmaps of one size and config as a stack: returned bitmaps are pushed at index
 * 0 and handed out from index 0, so the most recently returned one is reused first. The access
 * time is refreshed on each successful hand-out or return, and BitmapPool compares it across lists
 * to trim the least recently used one.
 */
package jp.co.sylalio.bepal.android.image;

import android.graphics.Bitmap;
import android.text.format.Time;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BitmapPoolList {

    private Time _lastAccessTime = new Time();
    private List<Bitmap> _bitmaps = new ArrayList<Bitmap>();
    
    public BitmapPoolList() {
        _lastAccessTime.setToNow();
    }
    
    public synchronized Bitmap getBitmap() {
        Bitmap bitmap = null;
        if (_bitmaps.size() > 0) {
            bitmap = _bitmaps.remove(0);
        }
        
        if (bitmap != null)
            _lastAccessTime.setToNow();

        return bitmap;
    }
    
    public synchronized boolean returnBitmap(Bitmap bitmap) {
        
        boolean bBtmReturned = false;
        if (bitmap != null) {
            if (bitmap.isMutable()) {
                // Clears the pixels to transparent so the next user starts from a blank bitmap,
                // not the old image.
                bitmap.eraseColor(0);
                _bitmaps.add(0, bitmap);
                _lastAccessTime.setToNow();
                bBtmReturned = true;
            } else {
                throw new IllegalArgumentException("Bitmap must be mutable!");
            }
        }
        return bBtmReturned;
    }
    
    public Time getLastAccessTime() {
        return _lastAccessTime;
    }
    
    public synchronized int drain () {
        int byteDrained = 0;
        Iterator<Bitmap> iter = _bitmaps.iterator();
        while (iter.hasNext()) {
            Bitmap btm = iter.next();
            byteDrained += btm.getByteCount();
            btm.recycle();
            iter.remove();
        }
        _bitmaps.clear();
        return byteDrained;
    }
    
    /**
     * Recycles bitmaps from the front until the freed total reaches the target, so it can
     * overshoot: with 4 MB bitmaps and a 5 MB target it frees two and returns 8 MB. The check runs
     * only after a removal, so a target of zero or less still frees one bitmap; an empty list
     * returns 0.
     */
    public synchronized int trim (int targetByteTrim) {
        int byteHasTrimmed = 0;
        Iterator<Bitmap> iter = _bitmaps.iterator();
        while (iter.hasNext()) {
            Bitmap btm = iter.next();
            byteHasTrimmed += btm.getByteCount();
            btm.recycle();
            iter.remove();
            
            if (byteHasTrimmed >= targetByteTrim) {
                break;
            }
        }
        return byteHasTrimmed;
    }
    
    
    public synchronized int getByteCount () {
        
        int totalByte = 0;
        
        for (Bitmap btm : _bitmaps)
            totalByte += btm.getByteCount();
        
        return totalByte;
    }
    
    
    public synchronized boolean isEmpty () {
        return _bitmaps.isEmpty();
    }

    
    
}

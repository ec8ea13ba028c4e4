/*
 * Supplies a reference-counted preview bitmap for a descriptor; the lookup may be interrupted.
 */
package jp.co.sylalio.bepal.android.library.preview;

import jp.co.sylalio.bepal.android.image.RefCountedBitmap;

interface PreviewProvider {
    RefCountedBitmap getPreview(PreviewDescriptor descriptor) throws InterruptedException;
}

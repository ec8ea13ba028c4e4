/*
 * Renders a raster image asset by decoding its file into a ref-counted bitmap through the injected
 * BitmapFactory; it keeps no scaling or viewport state, so every render decodes the whole file
 * again.
 */
package jp.co.sylalio.bepal.android.content;

import jp.co.sylalio.bepal.android.foliomodel.RasterAsset;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.image.RefCountedBitmap;
import jp.co.sylalio.bepal.android.utils.concurrent.PrioritizedTaskScheduler;

public class RasterAssetRenderer extends AbstractRenderer {
  private final RasterAsset _asset;
  private final BitmapFactory _bitmapFactory;

  public RasterAssetRenderer(
      RasterAsset asset,
      PrioritizedTaskScheduler<LoadPriority> scheduler,
      BitmapFactory bitmapFactory) {
    super(scheduler);
    _asset = asset;
    _bitmapFactory = bitmapFactory;
  }

  @Override
  public RefCountedBitmap render() {
    // Reads the file path from the asset's URI on each call.
    return _bitmapFactory.decodeFile(_asset.uri.getPath());
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + ", uri:"+_asset.uri;
  }

}

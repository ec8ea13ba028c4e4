/*
 * Turns a folio tile into a displayable content view, choosing by the runtime type of the tile's
 * content asset. Raster and PDF content become a CrossfadeView that layers the tile's raster
 * thumbnail under the full-resolution content. HTML content becomes an HtmlAssetView. The injected
 * RendererFactory supplies a renderer for each asset, and the same SignalFactory is handed to
 * every view built. Fields are filled by injection after the constructor runs, so no method may be
 * called before injection is done.
 */
package jp.co.sylalio.bepal.android.content;

import android.content.Context;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.debug.log.DpsLog;
import jp.co.sylalio.bepal.android.debug.log.DpsLogCategory;
import jp.co.sylalio.bepal.android.foliomodel.HtmlAsset;
import jp.co.sylalio.bepal.android.foliomodel.PdfAsset;
import jp.co.sylalio.bepal.android.foliomodel.RasterAsset;
import jp.co.sylalio.bepal.android.foliomodel.Tile;
import jp.co.sylalio.bepal.android.folioview.controller.FolioViewUtils;
import jp.co.sylalio.bepal.android.folioview.model.FolioViewModel;
import jp.co.sylalio.bepal.android.image.BitmapFactory;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.pdf.PdfManager;
import jp.co.sylalio.bepal.android.signal.SignalFactory;
import jp.co.sylalio.bepal.android.utils.ActivityLifecycleService;

@Singleton
public class ContentFactory {
    @Inject
    RendererFactory _rendererFactory;
    @Inject
    FolioViewUtils _folioViewUtils;

    @Inject
    public ContentFactory() {
        super();
    }

    @Inject
    BitmapFactory _bitmapFactory;
    @Inject
    PdfManager _pdfManager;
    @Inject
    FolioViewModel _folioViewModel;
    @Inject
    SignalFactory _signalFactory;
    @Inject
    ActivityLifecycleService _activityLifecycleService;

    /**
     * Returns null when the tile is null or when its content is none of the three handled asset
     * types. A thumbnail is kept only if it is a RasterAsset; otherwise it becomes null and the
     * background layer is dropped. For example, a tile with PdfAsset content and a non-raster
     * thumbnail yields a CrossfadeView with a null background plus the foreground and viewport PDF
     * views.
     */
    public IContent contentForTile(Article article, Tile tile, Context context) {
        IContent view = null;
        if (tile != null) {
            // Fetch tile browse thumbnail image
            RasterAsset contentThumbnail = (tile.browseThumbnail instanceof RasterAsset) ? (RasterAsset) tile.browseThumbnail : null;

            // Only the content asset's type picks the branch; the thumbnail's type never changes
            // which builder runs.
            if (tile.content instanceof RasterAsset) {
                // If we have a raster asset then use that
                view = contentForRasterAsset(article, (RasterAsset) tile.content, contentThumbnail, context);
            } else if (tile.content instanceof PdfAsset) {
                // If we have a PDF asset then use that
                view = contentForPdfAsset(article, (PdfAsset) tile.content, contentThumbnail, context);
            } else if (tile.content instanceof HtmlAsset) {
                // The HTML builder receives the thumbnail but does not use it.
                view = contentForHtmlAsset(article, (HtmlAsset) tile.content, contentThumbnail, context);
            }
        }

        return view;
    }

    /**
     * The background view is optional, and the CrossfadeView is given a null viewport. The
     * foreground is built with TILE_FOREGROUND priority while the crossfade itself carries
     * TILE_BACKGROUND, the same type as its thumbnail layer.
     */
    private CrossfadeView contentForRasterAsset(Article article, RasterAsset rasterAsset, RasterAsset backgroundAsset, Context context) {
        // Background rasterAsset view
        AssetView backgroundView = null;
        if (backgroundAsset != null) {
            backgroundView = new AssetView(context, backgroundAsset, _rendererFactory.rendererForAsset(article, backgroundAsset), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);
        }

        // Foreground rasterAsset view
        AssetView foregroundView = new AssetView(context, rasterAsset, _rendererFactory.rendererForAsset(article, rasterAsset), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

        // Content view contains both the background and foreground asset view, it fades between them loading the higher resolution foreground when available
        CrossfadeView contentView = new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, backgroundView, foregroundView, null, _signalFactory, -1);
        return contentView;
    }

    private CrossfadeView contentForPdfAsset(Article article, PdfAsset pdfAsset, RasterAsset backgroundAsset, Context context) {
        // The log line guards backgroundAsset against null but dereferences pdfAsset.uri, so
        // pdfAsset and its uri must be non-null.
        DpsLog.d(DpsLogCategory.FOLIO_VIEW, "%s -- %s", pdfAsset.uri.toString(), backgroundAsset == null ? null : backgroundAsset.uri.toString());
        // The background layer is built the same way as in the raster path. The two PDF views that
        // follow share one asset and differ only in the fourth argument to rendererForPdfAsset
        // (false for the foreground, true for the viewport) and in their load priority.
        AssetView backgroundView = backgroundAsset == null ? null : new AssetView(context, backgroundAsset, _rendererFactory.rendererForAsset(article, backgroundAsset), LoadPriority.ContentType.TILE_BACKGROUND, _signalFactory);

        // Foreground PDF view
        AssetView foregroundView = new AssetView(context, pdfAsset, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, false), LoadPriority.ContentType.TILE_FOREGROUND, _signalFactory);

        // Viewport PDF view
        AssetView viewportView = new AssetView(context, pdfAsset, _rendererFactory.rendererForPdfAsset(article, pdfAsset, false, true), LoadPriority.ContentType.TILE_VIEWPORT, _signalFactory);

        // Content view contains both the background, viewport, and foreground asset view, it fades between them loading the higher resolution foreground and viewport as required
        CrossfadeView contentView = new CrossfadeView(context, LoadPriority.ContentType.TILE_BACKGROUND, backgroundView, foregroundView, viewportView, _signalFactory, -1);

        // Unlike the raster path, this CrossfadeView gets all three layers, with the viewport as
        // its fifth argument.
        return contentView;
    }

    /**
     * The backgroundAsset is ignored here, so HTML tiles get no thumbnail layer and no crossfade
     * wrapper.
     */
    private IContent contentForHtmlAsset(Article article, HtmlAsset htmlAsset, RasterAsset backgroundAsset, Context context) {
        DpsLog.v(DpsLogCategory.HTML, "contentForHtmlAsset");

        // The article is dereferenced here, so it must be non-null on the HTML path. The raster
        // and PDF paths only pass it on to the renderer factory.
        HtmlAssetView htmlView = new HtmlAssetView(context, htmlAsset, LoadPriority.ContentType.TILE_FOREGROUND, article.getAndResetNamedAnchor(), article.isTrustedContent(), _signalFactory, _activityLifecycleService);

        return htmlView;
    }

}

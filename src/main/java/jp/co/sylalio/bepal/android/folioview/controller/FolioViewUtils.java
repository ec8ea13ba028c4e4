/*
 * Works out which orientation a folio or article is shown in and picks the matching portrait or
 * landscape data: overlay bounds, tiles, page counts, layout policy, smooth scrolling and
 * dimensions. The article methods all go through getArticleOrientation and then
 * getCurrentFolioOrientation. So the static _deviceUtils must be injected before any folio that
 * supports both orientations is queried. Methods that take an ArticleDescriptor use its values
 * only while the article manifest is not loaded and a descriptor is given. Otherwise they read the
 * Article itself.
 */
package jp.co.sylalio.bepal.android.folioview.controller;

import android.graphics.Rect;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.foliomodel.Dimension;
import jp.co.sylalio.bepal.android.foliomodel.HtmlAsset;
import jp.co.sylalio.bepal.android.foliomodel.LayoutType;
import jp.co.sylalio.bepal.android.foliomodel.Overlay;
import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.foliomodel.TargetDimension;
import jp.co.sylalio.bepal.android.foliomodel.Tile;
import jp.co.sylalio.bepal.android.model.Article;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.Orientation;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.utils.DeviceUtils;

@Singleton
public class FolioViewUtils
{
    @Inject
    public FolioViewUtils() {}

    public Orientation getCurrentFolioOrientation(final Folio folio)
    {
        // Portrait is the default, so any supported-orientations value other than BOTH or
        // LANDSCAPE_ONLY resolves to portrait.
        Orientation result = Orientation.PORTRAIT;

        // Only BOTH asks the device, so only this branch depends on the injected _deviceUtils.
        if(folio.getSupportedOrientations() == SupportedOrientations.BOTH)
            result = _deviceUtils.getCurrentOrientation();
        else if(folio.getSupportedOrientations() == SupportedOrientations.LANDSCAPE_ONLY)
            result = Orientation.LANDSCAPE;

        return result;
    }

    public Rect getCurrentOverlayBounds(final Overlay ol, final Orientation orientation)
    {
        // Any orientation other than PORTRAIT, null included, selects the landscape bounds.
        return (orientation == Orientation.PORTRAIT ? ol.portraitBounds : ol.landscapeBounds);
    }

    public Rect getCurrentOverlayBounds(final Overlay ol, final Article a)
    {
        return getCurrentOverlayBounds(ol, getArticleOrientation(a));
    }

    public Orientation getArticleOrientation(final Article a)
    {
        return getCurrentFolioOrientation(a.getFolio());
    }

    public boolean articleIsPortrait(final Article a)
    {
        return (getArticleOrientation(a) == Orientation.PORTRAIT);
    }

    public Dimension getCurrentFolioDimensions(final Folio f)
    {
        final TargetDimension d = f.getTargetDimensions();
        // Portrait puts the narrow side first. For example, narrow 768 and wide 1024 give
        // Dimension(768, 1024) in portrait and Dimension(1024, 768) in landscape.
        return (getCurrentFolioOrientation(f) == Orientation.PORTRAIT ? new Dimension(d.narrowDimension, d.wideDimension) : new Dimension(d.wideDimension, d.narrowDimension));
    }

    public List<Tile> getCurrentArticleTiles(final Article a, final ArticleDescriptor articleDescriptor)
    {
        // Orientation is chosen first. Within each orientation, the descriptor's tiles win only
        // when the manifest is unloaded and a descriptor exists.
        return (articleIsPortrait(a) ? !a.isArticleManifestLoaded() && articleDescriptor != null ? articleDescriptor.portraitTiles : a.getPortraitTiles() : !a.isArticleManifestLoaded() && articleDescriptor != null ? articleDescriptor.landscapeTiles : a.getLandscapeTiles());
    }

    public int getCurrentArticleNumberOfPages(final Article a, final ArticleDescriptor articleDescriptor)
    {
        int result;
        if(articleIsPortrait(a))
        {
            // A descriptor's page count is returned as it is, without the -1 fallback applied
            // below.
            if(!a.isArticleManifestLoaded() && articleDescriptor != null)
                result = articleDescriptor.portraitPages;
            else
            {
                result = a.getPortraitPages();
                // -1 means the article has no page count. The tile count is used instead, so five
                // portrait tiles give 5. When the tiles are null, -1 is returned.
                if(result == -1)
                {
                    final List<Tile> tiles = a.getPortraitTiles();
                    if(tiles != null)
                        result = tiles.size();
                }
            }
        }
        else
        {
            if(!a.isArticleManifestLoaded() && articleDescriptor != null)
                result = articleDescriptor.landscapePages;
            else
            {
                result = a.getLandscapePages();
                if(result == -1)
                {
                    final List<Tile> tiles = a.getLandscapeTiles();
                    if(tiles != null)
                        result = tiles.size();
                }
            }
        }

        return result;
    }

    public LayoutType getCurrentArticleLayoutPolicy(final Article a, final ArticleDescriptor articleDescriptor)
    {
        return (articleIsPortrait(a) ? !a.isArticleManifestLoaded() && articleDescriptor != null ? articleDescriptor.portraitLayoutPolicy : a.getPortraitLayoutPolicy() : !a.isArticleManifestLoaded() && articleDescriptor != null ? articleDescriptor.landscapeLayoutPolicy : a.getLandscapeLayoutPolicy());
    }

    public boolean isCurrentArticleSmoothscrolling(final Article a)
    {
        return (articleIsPortrait(a) ? a.isPortraitSmoothscrolling() : a.isLandscapeSmoothscrolling());
    }

    public Dimension getCurrentArticleDimensions(final Article a, final ArticleDescriptor articleDescriptor)
    {
        TargetDimension d;

        // The source of the dimensions is chosen without regard to orientation. The swap by
        // orientation happens afterwards, in the same way as for folios.
        if(!a.isArticleManifestLoaded() && articleDescriptor != null)
            d = articleDescriptor.targetDimensions;
        else
            d = a.getTargetDimensions();

        return (articleIsPortrait(a) ? new Dimension(d.narrowDimension, d.wideDimension) : new Dimension(d.wideDimension, d.narrowDimension));
    }

    public boolean isCurrentArticleHTML(final Article a)
    {
        boolean result = false;
        // Passing null always reads the article's own tiles, even when its manifest is not loaded.
        final List<Tile> tiles = getCurrentArticleTiles(a, null);
        if(tiles != null)
        {
            for(Tile t : tiles)
            {
                // Returns true as soon as one tile holds an HtmlAsset. A null or empty tile list
                // gives false.
                result = t.content instanceof HtmlAsset;
                if(result)
                    break;
            }
        }

        return result;
    }

    /**
     * Static, so every instance shares the one DeviceUtils set by the static injection.
     */
    @Inject
    static DeviceUtils _deviceUtils;
}

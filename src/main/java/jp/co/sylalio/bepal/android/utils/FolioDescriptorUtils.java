/*
 * Answers three questions about a folio descriptor: which orientations all its articles share,
 * whether the library holds a viewable folio with its id, and whether it names a subpath.
 */
package jp.co.sylalio.bepal.android.utils;

import com.google.common.base.Strings;

import javax.inject.Inject;
import javax.inject.Singleton;

import jp.co.sylalio.bepal.android.foliomodel.SupportedOrientations;
import jp.co.sylalio.bepal.android.library.model.LibraryModel;
import jp.co.sylalio.bepal.android.model.Folio;
import jp.co.sylalio.bepal.android.model.vo.ArticleDescriptor;
import jp.co.sylalio.bepal.android.model.vo.FolioDescriptor;

@Singleton
public class FolioDescriptorUtils
{
    @Inject
    LibraryModel _libraryModel;

    @Inject
    public FolioDescriptorUtils()
    {}

    public SupportedOrientations evaluateSupportedOrientations(FolioDescriptor folioDescriptor)
    {
        // The result stays null when the descriptor lists no articles.
        SupportedOrientations result = null;

        if (!folioDescriptor.articleDescriptors.isEmpty())
        {
            result = folioDescriptor.articleDescriptors.get(0).orientations;
            // The first article is folded in a second time here. Articles with null orientations
            // are skipped, and the loop stops as soon as the combined value is NONE.
            for (ArticleDescriptor articleDescriptor : folioDescriptor.articleDescriptors)
            {
                if (articleDescriptor.orientations != null)
                {
                    result = SupportedOrientations.lowestCommonSupportedOrientation(result, articleDescriptor.orientations);
                    if (result == SupportedOrientations.NONE)
                    {
                        break;
                    }
                }
            }
        }

        return result;
    }

    public boolean isViewable(FolioDescriptor folioDescriptor)
    {
        boolean result = false;
        // An id that the library model does not know yields null, and the method then returns
        // false.
        Folio folio = _libraryModel.getFolios().get(folioDescriptor.id);
        if (folio != null)
        {
            result = folio.isViewable();
        }
        return result;
    }

    public boolean isStage(FolioDescriptor folioDescriptor)
    {
        // A null or empty subpath, such as "", means the descriptor is not a stage.
        return !Strings.isNullOrEmpty(folioDescriptor.subpath);
    }
}

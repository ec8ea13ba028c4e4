package jp.co.sylalio.bepal.android.model.vo;

import java.util.ArrayList;
import java.util.List;

/**
 * This class represents a folio in both a manifest and the installation descriptor. It extends the
 * manifest {@link jp.co.sylalio.bepal.android.model.vo.FolioDescriptor} and adds a few fields only
 * found in the installation descriptor (isInstalled, installedVersion and localStorageId), as well
 * as the version of  {@link jp.co.sylalio.bepal.android.model.vo.ArticleInstallationDescriptor} and
 * {@link jp.co.sylalio.bepal.android.model.vo.SectionInstallationDescriptor} that add similar
 * fields to the base article and section descriptors.
 */
public class FolioInstallationDescriptor extends FolioDescriptor {
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
    /**
     * These lists are separate from the inherited articleDescriptors and sectionDescriptors;
     * adding to one does not fill the other. Both start empty.
     */
    public List<ArticleInstallationDescriptor> articleInstallationDescriptors = new ArrayList<ArticleInstallationDescriptor>();
    public List<SectionInstallationDescriptor> sectionInstallationDescriptors = new ArrayList<SectionInstallationDescriptor>();
}

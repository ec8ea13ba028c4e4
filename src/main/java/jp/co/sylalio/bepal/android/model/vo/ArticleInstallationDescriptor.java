package jp.co.sylalio.bepal.android.model.vo;

/**
 * This class is a data transfer object representation of an article element in both a manifest and
 * the installation descriptor. It extends the manifest {@link ArticleDescriptor} and adds a few
 * fields only found in the installation descriptor (isInstalled, installedVersion and localStorageId).
 */
public class ArticleInstallationDescriptor extends ArticleDescriptor {
    /**
     * These start null like the inherited fields; null means the installation state was never
     * recorded.
     */
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}

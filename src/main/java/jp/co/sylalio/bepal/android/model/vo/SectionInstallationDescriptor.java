package jp.co.sylalio.bepal.android.model.vo;

/**
 * This class is a data transfer object representation of a section element in both a manifest and
 * the installation descriptor. It extends the manifest {@link SectionDescriptor} and adds a
 * few fields only found in the installation descriptor (isInstalled, installedVersion and localStorageId).
 */
public class SectionInstallationDescriptor extends SectionDescriptor {
    /**
     * Null until set; unboxing an unset isInstalled throws NullPointerException.
     */
    public Boolean isInstalled = null;
    public Integer installedVersion = null;
    public String localStorageId = null;
}

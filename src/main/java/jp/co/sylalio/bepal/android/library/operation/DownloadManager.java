package jp.co.sylalio.bepal.android.library.operation;

import jp.co.sylalio.bepal.android.model.Folio;

/**
 * An object which acts as a Download Manager is responsible for managing the queueing of folio downloads.
 */
public interface DownloadManager
{
    /**
     * Informs the download manager that a folio has been archived.
     * @param folio
     */
    public void informOfArchive(Folio folio);

    /**
     * Hands the given folio download to the download manager.
     * @param folioDownload
     */
    public void monitor(BaseFolioDownload<?> folioDownload);

    /**
     * Instructs the download manager to drop all queued downloads except the one at the top.
     */
    public void clearDownloadQueueExceptTop();
}
